-- IntegracaoSP.consultarValorPedagioRepom: route 9001 of repom-roteiro.sql linked to Repom route 950206902,
-- path 1 (as consultarRoteiroRepom lists it); three hired trips (afretamentos) of company 1 on it:
-- load order 9301 with the 3-axle vehicle 9201 and toll 99.06, 9302 with vehicle 9202 (no axles given)
-- and 9303 with vehicle 9201 and toll 80.00. Needs repom-operacoes.sql and repom-roteiro.sql first.
--   stubs/run sql stubs/exemplos/repom-roteiro-pedagio.sql
--   stubs/run service IntegracaoSP.consultarValorPedagioRepom stubs/exemplos/repom-roteiro-pedagio.xml
-- answers nothing: Repom's toll for 3 axles (3 x 33.02) is the trip's 99.06.
--   stubs/run service IntegracaoSP.consultarValorPedagioRepom stubs/exemplos/repom-roteiro-pedagio-sem-eixos.xml
-- Repom refuses 0 axles: "Retorno Repom: 3-Número de eixos não informado."
--   stubs/run service IntegracaoSP.consultarValorPedagioRepom stubs/exemplos/repom-roteiro-pedagio-divergente.xml
-- "O valor do pedágio para esta Rota na Repom (99,06) é diferente do valor do pedágio configurado para este
-- afretamento(80,00). ..."
UPDATE TGFROT SET CODROTAREPOM = 950206902, CODPERCURSOREPOM = 1 WHERE CODROTA = 9001;
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, NUMEIXOS) VALUES (9201, 'RPM1A23', 'Cavalo 3 eixos', 3);
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, NUMEIXOS) VALUES (9202, 'RPM2B34', 'Sem eixos informados', NULL);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODROTA, CODVEICULO) VALUES (1, 9301, 9001, 9201);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODROTA, CODVEICULO) VALUES (1, 9302, 9001, 9202);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODROTA, CODVEICULO) VALUES (1, 9303, 9001, 9201);
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS, VLRPEDAGIO) VALUES (1, 9301, 1, 'CALCULADO', 99.06);
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS, VLRPEDAGIO) VALUES (1, 9302, 1, 'CALCULADO', 99.06);
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS, VLRPEDAGIO) VALUES (1, 9303, 1, 'CALCULADO', 80.00);
