-- AverbacaoJob, the insurer's refusal: after averbacao.sql and a first run, CT-e 104 is authorised, a
-- complementary CT-e (tpCTe 1) whose XML carries no cargo (infCarga). The provider stand-in answers with
-- its error (003-Campo obrigatório não informado no XML: infCarga.); the job records the reply in the history
-- (row 1/5, no SUCESSO nor protocol), marks the CT-e AVERBADOTMS S as it does for any reply, queues the
-- e-mail to EMAILERROS (MSDFilaMensagem to the first address, MSDDestFilaMensagem for the other) and leaves
-- a notice (AvisoSistema) to the CT-e's user.
--   stubs/run sql stubs/exemplos/averbacao.sql
--   stubs/run job AverbacaoJob
--   stubs/run sql stubs/exemplos/averbacao-recusada.sql
--   stubs/run job AverbacaoJob
INSERT INTO TGFCAB (NUNOTA, CODEMP, NUMNOTA, SERIENOTA, CODTIPOPER, DHTIPOPER, DTNEG, CODUSU, STATUSCTE, CHAVECTE, VLRNOTA)
VALUES (104, 1, 104, '1', 1300, '2025-01-01', '2025-03-12', 0, 'A', '35250311222333000181570010000001041000007288', 120.00);
INSERT INTO TGFNCTE (NUNOTA, XML, XMLPROTAUTCTE)
VALUES (104,
'<CTe xmlns="http://www.portalfiscal.inf.br/cte"><infCte Id="CTe35250311222333000181570010000001041000007288" versao="3.00"><ide><cUF>35</cUF><mod>57</mod><serie>1</serie><nCT>104</nCT><dhEmi>2025-03-12T14:00:00-03:00</dhEmi><tpAmb>2</tpAmb><tpCTe>1</tpCTe></ide><emit><CNPJ>11222333000181</CNPJ><xNome>TRANSPORTES EXEMPLO LTDA</xNome></emit><vPrest><vTPrest>120.00</vTPrest></vPrest><infCteComp><chCTe>35250311222333000181570010000001011000007073</chCTe></infCteComp></infCte></CTe>',
'<infProt><tpAmb>2</tpAmb><chCTe>35250311222333000181570010000001041000007288</chCTe><dhRecbto>2025-03-12T14:01:00-03:00</dhRecbto><nProt>135250000000104</nProt><cStat>100</cStat><xMotivo>Autorizado o uso do CT-e</xMotivo></infProt>');
