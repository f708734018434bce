-- AverbacaoJob: two averbação configurations of the insurer (webserver.averba.com.br): 1 (ATM) for CT-e, 2
-- (ATMMDFE) for MDF-e, their filters in PostgreSQL SQL (company 1). CT-e 101 and 102 are authorised
-- (STATUSCTE A, operation type 1300 marked AVERBAR) with their XML and authorisation protocol (TGFNCTE) and an
-- insurance row without averbação number (TGFSEG); CT-e 103 was averbado by an earlier run (history 1/1)
-- and is now cancelled (TGFCAN, with the cancellation event sent, XMLENVCLICANC). Trip 1's MDF-e is
-- authorised (STATUSMDFE 3); trip 2's MDF-e, averbado when issued, is closed (event 110112 with its
-- protocol). The run sends each of them to the provider stand-in (see standin.provedor.Averbacao) and
-- records the answers: 5 history rows (TMSAVERBHIST, SUCESSO S with the protocol), AVERBADOTMS S on the
-- CT-e, the MDF-e and the event, the averbação number on TGFSEG, PROTOCCANAVERBA on TGFCAN, PROTOCOLO on
-- TGFMDFE and TGFEMDF. A second run finds nothing left to send.
--   stubs/run sql stubs/exemplos/averbacao.sql
--   stubs/run job AverbacaoJob
--   stubs/run job AverbacaoJob
INSERT INTO TMSCONFAVERB (CODIGO, ATIVO, TIPO, USUARIO, SENHA, CODIGOCLIENTE, AMBIENTE, GRAVAXMLENVIO, EMAILERROS,
    FILTRO, FILTROCAN, FILTROMDFE, FILTROENCMDFE)
VALUES (1, 'S', 'ATM', 'transportes.exemplo', 'senha-atm', '1122233', 'HOM', 'S', 'seguros@exemplo.com.br; frota@exemplo.com.br',
        'this.CODEMP = 1', 'this.CODEMP = 1', NULL, NULL),
       (2, 'S', 'ATMMDFE', 'transportes.exemplo', 'senha-atm', '1122233', 'HOM', 'N', 'seguros@exemplo.com.br',
        NULL, NULL, 'this.CODEMP = 1', 'EXISTS (SELECT 1 FROM TGFVIA V WHERE V.NUVIAG = this.NUVIAG AND V.CODEMP = 1)');
INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, CGC) VALUES (1, 'TRANSPORTES EXEMPLO LTDA', '11222333000181');
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, AVERBAR) VALUES (1300, '2025-01-01', 'CT-E', 'V', 'S');
INSERT INTO TGFCAB (NUNOTA, CODEMP, NUMNOTA, SERIENOTA, CODTIPOPER, DHTIPOPER, DTNEG, CODUSU, STATUSCTE, CHAVECTE, VLRNOTA)
VALUES (101, 1, 101, '1', 1300, '2025-01-01', '2025-03-10', 0, 'A', '35250311222333000181570010000001011000007073', 1500.00),
       (102, 1, 102, '1', 1300, '2025-01-01', '2025-03-11', 0, 'A', '35250311222333000181570010000001021000007143', 980.00);
INSERT INTO TGFSEG (NUNOTA, SEQSEG, CODPARCSEG, RESPSEG, NOMESEG, NUMAPO, VLRCARGA)
VALUES (101, 1, NULL, '4', 'SEGURADORA EXEMPLO', '1122233', 45000.00),
       (102, 1, NULL, '4', 'SEGURADORA EXEMPLO', '1122233', 18250.50);
INSERT INTO TGFNCTE (NUNOTA, XML, XMLPROTAUTCTE, XMLENVCLICANC)
VALUES (101,
'<CTe xmlns="http://www.portalfiscal.inf.br/cte"><infCte Id="CTe35250311222333000181570010000001011000007073" versao="3.00"><ide><cUF>35</cUF><mod>57</mod><serie>1</serie><nCT>101</nCT><dhEmi>2025-03-10T09:00:00-03:00</dhEmi><tpAmb>2</tpAmb><tpCTe>0</tpCTe></ide><emit><CNPJ>11222333000181</CNPJ><xNome>TRANSPORTES EXEMPLO LTDA</xNome></emit><vPrest><vTPrest>1500.00</vTPrest></vPrest><infCTeNorm><infCarga><vCarga>45000.00</vCarga><proPred>AUTOPEÇAS</proPred></infCarga></infCTeNorm></infCte><infCTeSupl><qrCodCTe>https://nfe.fazenda.sp.gov.br/CTeConsulta/qrCode?chCTe=35250311222333000181570010000001011000007073</qrCodCTe></infCTeSupl></CTe>',
'<infProt><tpAmb>2</tpAmb><chCTe>35250311222333000181570010000001011000007073</chCTe><dhRecbto>2025-03-10T09:01:00-03:00</dhRecbto><nProt>135250000000101</nProt><cStat>100</cStat><xMotivo>Autorizado o uso do CT-e</xMotivo></infProt>',
NULL),
       (102,
'<CTe xmlns="http://www.portalfiscal.inf.br/cte"><infCte Id="CTe35250311222333000181570010000001021000007143" versao="3.00"><ide><cUF>35</cUF><mod>57</mod><serie>1</serie><nCT>102</nCT><dhEmi>2025-03-11T10:30:00-03:00</dhEmi><tpAmb>2</tpAmb><tpCTe>0</tpCTe></ide><emit><CNPJ>11222333000181</CNPJ><xNome>TRANSPORTES EXEMPLO LTDA</xNome></emit><vPrest><vTPrest>980.00</vTPrest></vPrest><infCTeNorm><infCarga><vCarga>18250.50</vCarga><proPred>TECIDOS</proPred></infCarga></infCTeNorm></infCte></CTe>',
'<infProt><tpAmb>2</tpAmb><chCTe>35250311222333000181570010000001021000007143</chCTe><dhRecbto>2025-03-11T10:31:00-03:00</dhRecbto><nProt>135250000000102</nProt><cStat>100</cStat><xMotivo>Autorizado o uso do CT-e</xMotivo></infProt>',
NULL),
       (103, NULL, NULL,
'<eventoCTe xmlns="http://www.portalfiscal.inf.br/cte" versao="3.00"><infEvento Id="ID1101113525031122233300018157001000000103100000721301"><cOrgao>35</cOrgao><tpAmb>2</tpAmb><CNPJ>11222333000181</CNPJ><chCTe>35250311222333000181570010000001031000007213</chCTe><dhEvento>2025-03-12T08:00:00-03:00</dhEvento><tpEvento>110111</tpEvento><nSeqEvento>1</nSeqEvento><detEvento versaoEvento="3.00"><evCancCTe><descEvento>Cancelamento</descEvento><nProt>135250000000103</nProt><xJust>Valor do frete informado errado</xJust></evCancCTe></detEvento></infEvento></eventoCTe>');
INSERT INTO TGFCAN (NUNOTA, CODEMP, NUMNOTA, DTNEG, CHAVECTE)
VALUES (103, 1, 103, '2025-03-09', '35250311222333000181570010000001031000007213');
INSERT INTO TGFCABEXC (NUNOTA, CODUSU) VALUES (103, 0);
INSERT INTO TMSAVERBHIST (CODIGO, SEQUENCIA, NUNOTA, CODEMP, TIPO, CHAVECTE, DHENVIO, DHRETORNO, SUCESSO, NUMAVE, PROTOCOLO, DHPROTOCOLO)
VALUES (1, 1, 103, 1, 'CTE', '35250311222333000181570010000001031000007213', '2025-03-09 10:00:00', '2025-03-09 10:00:01', 'S',
        '57001000000103', '3525031122233300018157001000000103100000721301', '2025-03-09 10:00:01');
INSERT INTO TGFVIA (NUVIAG, CODEMP, SERIE) VALUES (1, 1, '1'), (2, 1, '1');
INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, CODEMP, CODUSU, NUMMDFE, CHAVEMDFE, STATUSMDFE, DHEMISS, AVERBADOTMS, PROTOCOLO, XMLENVCLI)
VALUES (1, 1, 1, 0, 201, '35250311222333000181580010000002011000014079', '3', '2025-03-11 11:00:00', NULL, NULL,
'<MDFe xmlns="http://www.portalfiscal.inf.br/mdfe"><infMDFe Id="MDFe35250311222333000181580010000002011000014079" versao="3.00"><ide><cUF>35</cUF><tpAmb>2</tpAmb><mod>58</mod><serie>1</serie><nMDF>201</nMDF><modal>1</modal><dhEmi>2025-03-11T11:00:00-03:00</dhEmi><UFIni>SP</UFIni><UFFim>MG</UFFim></ide><emit><CNPJ>11222333000181</CNPJ><xNome>TRANSPORTES EXEMPLO LTDA</xNome></emit><infDoc><infMunDescarga><cMunDescarga>3106200</cMunDescarga><xMunDescarga>Belo Horizonte</xMunDescarga><infCTe><chCTe>35250311222333000181570010000001011000007073</chCTe></infCTe><infCTe><chCTe>35250311222333000181570010000001021000007143</chCTe></infCTe></infMunDescarga></infDoc><tot><qCTe>2</qCTe><vCarga>63250.50</vCarga><cUnid>01</cUnid><qCarga>12000.0000</qCarga></tot></infMDFe></MDFe>'),
       (2, 1, 1, 0, 202, '35250311222333000181580010000002021000014149', '3', '2025-03-05 08:00:00', 'S',
        '3525031122233300018158001000000202100001414901', NULL);
INSERT INTO TGFEMDF (NUVIAG, SEQMDFE, SEQEVE, CODEVE, CHAVEMDFE, NUMMDFE, CODUSU, DHRECIBO, XML, XMLPROT)
VALUES (2, 1, 1, '110112', '35250311222333000181580010000002021000014149', 202, 0, '2025-03-07 17:00:00',
'<eventoMDFe xmlns="http://www.portalfiscal.inf.br/mdfe" versao="3.00"><infEvento Id="ID1101123525031122233300018158001000000202100001414901"><cOrgao>35</cOrgao><tpAmb>2</tpAmb><CNPJ>11222333000181</CNPJ><chMDFe>35250311222333000181580010000002021000014149</chMDFe><dhEvento>2025-03-07T16:59:00-03:00</dhEvento><tpEvento>110112</tpEvento><nSeqEvento>1</nSeqEvento><detEvento versaoEvento="3.00"><evEncMDFe><descEvento>Encerramento</descEvento><nProt>935250000000202</nProt><dtEnc>2025-03-07</dtEnc><cUF>31</cUF><cMun>3106200</cMun></evEncMDFe></detEvento></infEvento></eventoMDFe>',
'<retEventoMDFe xmlns="http://www.portalfiscal.inf.br/mdfe" versao="3.00"><infEvento><tpAmb>2</tpAmb><cOrgao>35</cOrgao><cStat>135</cStat><xMotivo>Evento registrado e vinculado ao MDF-e</xMotivo><chMDFe>35250311222333000181580010000002021000014149</chMDFe><tpEvento>110112</tpEvento><nSeqEvento>1</nSeqEvento><dhRegEvento>2025-03-07T17:00:00-03:00</dhRegEvento><nProt>935250000000299</nProt></infEvento></retEventoMDFe>');
