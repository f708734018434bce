-- TmsComposicaoListener, TmsComposicaoCteListener and CabecalhoNotaListener (insert: the driver of the
-- vehicle's composition). Tractor 700 and trailers 701, 702; tractor 710 already has composition with
-- driver 310. Load order 1/1; CT-e 5001 (company 1) and 5002 (company 2) with their notes.
--   stubs/run sql stubs/exemplos/listeners-tms-composicao.sql
--   stubs/run save TmsComposicao CODVEICULO=700 CODMOTPRINC=310
-- Erro: Não será possível alterar o 'Cód. Motorista Principal' pois o valor usado já está associado ao veículo com a placa: CMP1A10
--   stubs/run save TmsComposicao CODVEICULO=700 CODMOTPRINC=300 CARRETA1=701 KMALTER1=150000
-- The composition; TMSCMPHIST rows (TIPO V) for the driver and for trailer 1 (KM1 150000); vehicle 700 gets
-- CODMOTORISTA 300 and CODVEI1 701.
--   stubs/run save TmsComposicao CODVEICULO=700 CARRETA1=702 KMALTER1=151200
-- History D (701) and V (702, KM1 151200); trailer 701's KM history gets the 1200 km it ran with the tractor
-- (ORIGEM C, CODORIGEM 700); KMALTER1 is cleared.
--   stubs/run save TmsComposicao CODVEICULO=700 CARRETA1=701
-- Erro: Para realizar a alteração da Carreta 1 é necessário informar o 'KM Alteração 1'.
--   stubs/run save CabecalhoNota CODEMP=1 CODVEICULO=702 CODTIPOPER=10
-- A new note whose CODMOTORISTA is 300, the driver of the composition trailer 702 belongs to.
--   stubs/run save TmsComposicaoCte CODEMP=1 ORDEMCARGA=1 NUNOTA=5001
-- CT-e 5001 gets ORDEMCARGA 1; load order 1/1 gets PESOTOTAL 12000 and VLRMERCADORIA 60000 (its CT-e's notes).
--   stubs/run save TmsComposicaoCte CODEMP=1 ORDEMCARGA=1 NUNOTA=5002
-- CT-e 5002 is of company 2: a child load order 2/1 (CODEMPPAI 1, ORDEMCARGAPAI 1) is created and the CT-e
-- points to it.
--   stubs/run delete CabecalhoNota 5001
-- Erro: Não será possível cancelar/remover o documento pois ele esta vinculado na aba Composição da Viagem 1 da empresa 1.
--   stubs/run delete TmsComposicaoCte 1 1 5001
-- CT-e 5001 loses its ORDEMCARGA and load order 1/1's totals are recomputed (0).
INSERT INTO TCFCONF (CODCONF, USAVEICULOTERC, PERCMAXDIFKM) VALUES (1, 'S', 50);
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, CAVALO) VALUES
    (700, 'CMP1A00', 'SCANIA R450', 'S', 'S'),
    (701, 'CMP1A01', 'RANDON SR', 'S', 'N'),
    (702, 'CMP1A02', 'RANDON SR', 'S', 'N'),
    (710, 'CMP1A10', 'VOLVO FH 540', 'S', 'S');
INSERT INTO TMSCMP (CODVEICULO, CODMOTPRINC) VALUES (710, 310);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA) VALUES (1, 1);
INSERT INTO TGFCAB (NUNOTA, CODEMP, NUMNOTA, TIPMOV) VALUES (5001, 1, 1234, 'V'), (5002, 2, 1235, 'V');
INSERT INTO TGFNCT (NUNOTA, NROUNICO, NUMERO, PESO, VLRNOTA) VALUES
    (5001, '1', 4501, 8000, 40000),
    (5001, '2', 4502, 4000, 20000),
    (5002, '1', 4503, 8000, 40000);
