-- InicializacaoSopLogisticaJob: the run-once parameter, tyres with KM per life, the purchase item and
-- tread KM their lives read, vehicles with odometer history, and an internal gadget of an earlier
-- version (upserted by the job).
--   stubs/run sql stubs/exemplos/inicializacao.sql
--   stubs/run job InicializacaoSopLogisticaJob
-- After the job: gadgets 1000000001 and 1000000002 (the latter re-titled) and dashboard 1000000001;
-- TMSTIPRD and TMSTIPCAR filled from the CSVs (when they were empty); tyre 1 gets lives 1 and 2,
-- tyre 2 life 2; vehicle 501 KMATUAL 120490 (vehicle 502 has no history and stays empty);
-- parameter EXECINISOPLOGIS removed, so a second run does nothing.
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, LOGICO)
VALUES ('EXECINISOPLOGIS', 0, 'Executar a inicialização do SOP Logística', 'L', 'S');

-- Purchase invoice item of tyre 1: (3000.00 - 200.00) / 2 = 1400.00 a tyre.
INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC)
VALUES (500, 1, 2001, 2, 1500, 3000, 200);

-- KM expected of treads 7 and 8 per life.
INSERT INTO TCFBANDAVIDAPNEU (CODBANDAROD, CODVIDA, KMPREVISTO) VALUES (7, 1, 60000);
INSERT INTO TCFBANDAVIDAPNEU (CODBANDAROD, CODVIDA, KMPREVISTO) VALUES (8, 2, 40000);

INSERT INTO TCFPNU (NUPNEU, NUMEROFOGO, CODPROD, NUNOTACPA, ITEMNFCPA, CODBANDARODORIG, KMORIG, CODBANDAROD1, KMR1)
VALUES (1, '0001', 2001, 500, 1, 7, 70000, 8, 35000);
INSERT INTO TCFPNU (NUPNEU, NUMEROFOGO, CODPROD, KMORIG, CODBANDAROD1, KMR1)
VALUES (2, '0002', 2001, 0, 8, 30000);
-- No KM at all: left alone.
INSERT INTO TCFPNU (NUPNEU, NUMEROFOGO, CODPROD) VALUES (3, '0003', 2001);

INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO) VALUES (501, 'BRA2E19', 'VOLVO FH 540', 'S');
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO) VALUES (502, 'QWE4R56', 'MERCEDES ACTROS', 'S');
-- Latest reading day of vehicle 501 is 02/03; its highest KM that day is 120490.
INSERT INTO TMSVEIHKM (CODVEICULO, SEQUENCIA, DHREFERENCIA, KM) VALUES (501, 1, TIMESTAMP '2024-03-01 08:00:00', 120000);
INSERT INTO TMSVEIHKM (CODVEICULO, SEQUENCIA, DHREFERENCIA, KM) VALUES (501, 2, TIMESTAMP '2024-03-02 00:00:00', 120480);
INSERT INTO TMSVEIHKM (CODVEICULO, SEQUENCIA, DHREFERENCIA, KM) VALUES (501, 3, TIMESTAMP '2024-03-02 00:00:00', 120490);

INSERT INTO TSIGDG (NUGDG, TITULO, DESCRICAO, ATIVO, CONFIG, CODUSUINC, CODUSU, DHALTER)
VALUES (1000000002, 'Título de uma versão anterior', NULL, 'N', '<gadget/>', 0, 0, TIMESTAMP '2023-06-01 00:00:00');
