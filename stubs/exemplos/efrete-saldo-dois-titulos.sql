-- Closing 1 of efrete.sql with two pending titles (run after it): an unloading title 1313 ("Descarga",
-- 150.00) beside the balance 1312 (2400.00) of load order 2. Paying the balance first gathers both into
-- one title of 2550.00 by renegotiation, then settles that title (not the balance item's own 1312).
--   stubs/run service IntegracaoSP.emiteContratoGratuitoEfrete stubs/exemplos/efrete-viagem2.xml
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTEfrete stubs/exemplos/efrete-fechamento-pagar.xml
INSERT INTO TMSTIPCOBAFT (CODTIPCOB, DESCRICAO, TIPOPER, TIPVALOR) VALUES (9, 'Descarga', 'SOMAR', 'MANUAL');
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, VALOR, NUFIN, TIPOPER, TIPOVALOR)
VALUES (1, 2, 1, 3, 9, 150, 1313, 'SOMAR', 'MANUAL');
INSERT INTO TGFFIN (NUFIN, CODEMP, ORDEMCARGA, CODPARC, RECDESP, VLRDESDOB, DTNEG, DTVENC, CODTIPTIT, HISTORICO)
VALUES (1313, 1, 2, 1201, -1, 150, '2026-03-04', '2026-03-12', 1, 'Descarga do afretamento 1/2/1');
