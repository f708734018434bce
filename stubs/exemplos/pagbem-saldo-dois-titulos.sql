-- Closing 1 of pagbem.sql with two pending titles (run after it): an unloading title 7004 ("Descarga",
-- 120.00) beside the balance 7002 (1800.00). Paying the balance first gathers both into one title of
-- 1920.00 by renegotiation, then pays and settles that title as the one-title path does.
--   stubs/run service IntegracaoSP.criarRoteiroPagBem stubs/exemplos/pagbem-rota.xml
--   stubs/run service IntegracaoSP.emiteContratoPagBem stubs/exemplos/pagbem-viagem1.xml
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTPagbem stubs/exemplos/pagbem-pagar-saldo.xml       (1.920,00)
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTPagbem stubs/exemplos/pagbem-pagar-saldo-sim.xml
INSERT INTO TMSTIPCOBAFT (CODTIPCOB, DESCRICAO, TIPOPER, TIPVALOR) VALUES (9, 'Descarga', 'SOMAR', 'MANUAL');
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, VALOR, NUFIN, TIPOPER, TIPOVALOR)
VALUES (1, 1, 1, 4, 9, 120, 7004, 'SOMAR', 'MANUAL');
INSERT INTO TGFFIN (NUFIN, CODEMP, ORDEMCARGA, CODPARC, RECDESP, DTNEG, DTVENC, VLRDESDOB)
VALUES (7004, 1, 1, 320, -1, '2026-03-02', '2026-04-01', 120);
