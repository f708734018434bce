-- CallCenterSP: two approved CT-e of company 1 (5001 with two invoices, 5002 with one) on load order 1,
-- vehicle 600 (type 1, ANTT owner 240, driver 230 on the load order), sender 200, destination 210, payer
-- 220 (followed by users 3 and 7); CT-e 5003 was rejected. Occurrence type 1 (the default, delivery) creates
-- a revenue title charged to the sender and an expense charged to the driver; type 2 creates none; type 3
-- is meant to create a revenue title but names no operation type.
--   stubs/run sql stubs/exemplos/callcenter.sql
--   stubs/run service CallCenterSP.incluirCte stubs/exemplos/callcenter-incluir-cte.xml
--   stubs/run save TcfOcorrenciasCallCenter SEQ=1 ID=1 VLRADIANTAMENTO=350 OBSERVACAO="Descarga paga pelo motorista"
--   stubs/run service CallCenterSP.gerarAdiantamento stubs/exemplos/callcenter-ocorrencia.xml
--   stubs/run service CallCenterSP.gerarDescontoCliente stubs/exemplos/callcenter-ocorrencia.xml
--   stubs/run service CallCenterSP.gerarFinanceiro stubs/exemplos/callcenter-financeiro.xml
--   stubs/run service CallCenterSP.incluirCte stubs/exemplos/callcenter-incluir-cte.xml
-- Erro: O Nro.Único informado já existe na rotina do Call Center.
--   stubs/run service CallCenterSP.incluirCte stubs/exemplos/callcenter-incluir-cte-rejeitado.xml
-- Erro: O Nro.Único informado, não é de um CT-e Aprovado ou não é um CT-e.
--   stubs/run save TcfOcorrenciasCallCenter SEQ=1 ID=2 CODOCORRENCIA=2 CODVEICULO=600 VLRADIANTAMENTO=80
--   stubs/run service CallCenterSP.gerarFinanceiro stubs/exemplos/callcenter-financeiro-ocorrencia-2.xml
-- Erro: Não foi possível gerar o financeiro, verifique se em Ocorrências do CTe, está marcado Gerar, e se possui a Top configurada.
--   stubs/run save TcfOcorrenciasCallCenter SEQ=1 ID=2 CODOCORRENCIA=3
--   stubs/run service CallCenterSP.gerarFinanceiro stubs/exemplos/callcenter-financeiro-ocorrencia-2.xml
-- Erro: Ocorrências do CT-e marcado para gerar financeiro de Receita, mas não foi informado nenhuma TOP de Receita.
-- The rows also serve proceda.sql and protocolo.sql (load them after this one).
INSERT INTO TMSCONF (CODCONF, TIPOUNDCTE, TIPOCALLCENTER, CODPRODSERVFRETE, CODPRODSERVPEDAGIO)
VALUES (1, 'PB', 'CTE', 900, 901);
INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (35, 'SP', 'São Paulo'), (41, 'PR', 'Paraná');
INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (3509502, 'Campinas', 35), (4106902, 'Curitiba', 41);
INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CGC, CODCID)
VALUES (1, 'TRANSPORTADORA EXEMPLO LTDA', 'EXEMPLO CPS', '11222333000181', 3509502);
INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, TIPPESSOA, CGC_CPF, CODCID) VALUES
    (200, 'Indústria Remetente', 'Indústria Remetente S.A.', 'J', '60701190000104', 3509502),
    (210, 'Comércio Destino', 'Comércio Destino Ltda', 'J', '33000167000101', 4106902),
    (220, 'Pagadora do Frete', 'Pagadora do Frete Ltda', 'J', '04252011000110', 3509502),
    (230, 'João Motorista', 'João Motorista', 'F', '12345678909', 3509502),
    (240, 'Transportes Agregado', 'Transportes Agregado Ltda', 'J', '07526557000100', 3509502);
INSERT INTO TCFPARCVINC (ID, CODPARC) VALUES (1, 220);
INSERT INTO TCFVINCPARC (ID, CODUSU) VALUES (1, 7), (1, 3);
INSERT INTO TGFVEI (CODVEICULO, PLACA, CODTIPVEI, CODPARCPROPANTT, CODCENCUS, CODVEI1) VALUES
    (600, 'ABC1D23', 1, 240, 10, 601);
INSERT INTO TGFVEI (CODVEICULO, PLACA) VALUES (601, 'XYZ9K87');
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODVEICULO, CODPARCMOTORISTA, CODPARCPROPANTT, DHSAIDA, STATUS)
VALUES (1, 1, 600, 230, 240, '2025-03-10 09:00:00', 'CONFIRMADO');
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, TIPOCTE) VALUES
    (1400, '2025-01-01 00:00:00', 'CT-E', 'V', '0'),
    (1410, '2025-01-01 00:00:00', 'RECEITA DE OCORRÊNCIA', 'F', NULL),
    (1420, '2025-01-01 00:00:00', 'DESPESA DE OCORRÊNCIA', 'F', NULL);
INSERT INTO TGFCAB (NUNOTA, NUMNOTA, SERIENOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, STATUSCTE,
    CHAVECTE, DTNEG, DTMOV, DTPREVENT, CODPARC, CODPARCREMETENTE, CODPARCDEST, CODVEICULO, ORDEMCARGA,
    VLRNOTA, BASEICMS, VLRICMS) VALUES
    (5001, 1234, '1', 1, 1400, '2025-01-01 00:00:00', 'V', 'L', 'A', '35250311222333000181570010000012341000012345',
     '2025-03-10 08:00:00', '2025-03-10 08:00:00', '2025-03-12 08:00:00', 220, 200, 210, 600, 1, 3150, 3150, 378),
    (5002, 1235, '1', 1, 1400, '2025-01-01 00:00:00', 'V', 'L', 'A', '35250311222333000181570010000012351000012356',
     '2025-03-10 08:30:00', '2025-03-10 08:30:00', '2025-03-11 08:30:00', 220, 200, 210, 600, 1, 1200, 1200, 144),
    (5003, 1236, '1', 1, 1400, '2025-01-01 00:00:00', 'V', 'L', 'R', '35250311222333000181570010000012361000012367',
     '2025-03-10 09:00:00', '2025-03-10 09:00:00', NULL, 220, 200, 210, 600, 1, 800, 800, 96);
INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT) VALUES
    (5001, 1, 900, 1, 3000, 3000), (5001, 2, 901, 1, 150, 150), (5002, 1, 900, 1, 1200, 1200);
INSERT INTO TGFNCT (NUNOTA, NROUNICO, NUMERO, SERIE, CHAVENFE, DTEMISSAO, CODPARCREM, CODPARCDEST, PESO, QTDVOL,
    VLRNOTA, CFOP) VALUES
    (5001, '1', 45001, '1', '35250360701190000104550010000450011000450010', '2025-03-09 10:00:00', 200, 210, 12000, 20, 90000, 5101),
    (5001, '2', 45002, '1', '35250360701190000104550010000450021000450025', '2025-03-09 10:05:00', 200, 210, 8000, 12, 60000, 5101),
    (5002, '3', 45003, '1', '35250360701190000104550010000450031000450030', '2025-03-09 11:00:00', 200, 210, 5000, 8, 40000, 5101);
INSERT INTO TMSOCO (NUOCOR, PADRAO, ATUALIZADTCHEGADA, CODOCOPROCEDA, GERFINREC, CODTIPOPERREC, CODNATREC, TIPPARCREC,
    GERFINDESP, CODTIPOPERDESP, CODNATDESP, TIPPARCDESP) VALUES
    (1, 'S', 'S', '1', 'S', 1410, 1010100, 'R', 'S', 1420, 2010100, 'M'),
    (2, 'N', 'N', '2', 'N', NULL, NULL, 'R', 'N', NULL, NULL, 'M'),
    (3, 'N', 'N', '3', 'S', NULL, NULL, 'R', 'N', NULL, NULL, 'M');
