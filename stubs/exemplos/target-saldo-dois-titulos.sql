-- Closing 1 of target.sql with two pending titles (run after it): an unloading title 5203 ("Descarga",
-- 120.00) beside the balance 5202 (1800.00) of load order 2. Paying the balance first gathers both into
-- one title of 1920.00 by renegotiation, then pays and settles that title as the one-title path does.
--   stubs/run service IntegracaoSP.emitirContratoTarget stubs/exemplos/target-viagem2.xml
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTTarget stubs/exemplos/target-pagar-saldo.xml       (1.920,00)
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTTarget stubs/exemplos/target-pagar-saldo-sim.xml
INSERT INTO TMSTIPCOBAFT (CODTIPCOB, DESCRICAO, TIPOPER, TIPVALOR) VALUES (9, 'Descarga', 'SOMAR', 'MANUAL');
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, VALOR, NUFIN, TIPOPER, TIPOVALOR)
VALUES (1, 2, 1, 3, 9, 120, 5203, 'SOMAR', 'MANUAL');
INSERT INTO TGFFIN (NUFIN, CODEMP, ORDEMCARGA, CODPARC, RECDESP, DTNEG, DTVENC, VLRDESDOB)
VALUES (5203, 1, 2, 310, -1, '2026-03-02', '2026-04-01', 120);
