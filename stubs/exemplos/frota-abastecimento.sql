-- AppAbastecimentoSP (the fuelling app, JSON): two fuellings of vehicle 621 sent by device app-0001, then
-- the same again; and the app's login, which stops at the licence check.
--   stubs/run sql stubs/exemplos/frota-abastecimento.sql
--   stubs/run service AppAbastecimentoSP.incluirAbastecimento stubs/exemplos/frota-abastecimento.json
-- Fuellings 1 and 2 (STATUS N, station 811's company stock location 101 on the items) with their average
-- consumption: the first over the whole odometer (no earlier fuelling: 200000 km / 200 l = 1000.00), the
-- second 900 km / 300 l = 3.00; each writes the vehicle's KM history (ORIGEM A, CODORIGEM the IDABT; dhAbt
-- at -03:00 stored in the JVM's zone) and the vehicle ends at KMATUAL 200900.
--   stubs/run service AppAbastecimentoSP.incluirAbastecimento stubs/exemplos/frota-abastecimento.json
-- Each comes back with the error "Abastecimento já cadastrado!" and nothing is written.
--   stubs/run save TcfAbastecimento IDABT=2 KM=201000
-- The fuelling's item gets MEDIA 1000 km / 300 l = 3.33 and its KM history row KM 201000.
--   stubs/run service AppAbastecimentoSP.incluirAbastecimento stubs/exemplos/frota-abastecimento-invalido.json
-- Refused one by one: a partner that is no station ("Posto inválido!"), a partner that is no driver.
--   stubs/run service AppAbastecimentoSP.loginApp stubs/exemplos/frota-login-app.json
-- Erro: Modulo não autorizado! (the licence server stand-in licenses nothing).
INSERT INTO TCFCONF (CODCONF, ATUALIZAKMVEIABAST, PERCMAXDIFKM) VALUES (1, 'S', 50);
INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CODLOCEST) VALUES (1, 'Transportes Exemplo Ltda', 'Transportes Exemplo', 101);
INSERT INTO TGFPAR (CODPARC, NOMEPARC, POSTO, CODEMP) VALUES (811, 'Posto Exemplo da Rodovia', 'S', 1);
INSERT INTO TGFPAR (CODPARC, NOMEPARC, MOTORISTA) VALUES (812, 'João Motorista', 'S');
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, CAVALO, CODMOTORISTA)
VALUES (621, 'ABT1A23', 'SCANIA R450', 'S', 'S', 812);
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (9201, 'ÓLEO DIESEL S10', 'LT');
INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODPARC, CPF, APP_PERFILACESSO) VALUES (21, 'JOAO', 1, 812, '12345678909', 'M');
