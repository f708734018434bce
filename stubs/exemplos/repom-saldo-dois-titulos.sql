-- Closing 1 of repom-contrato.sql with two pending titles (run after it): an unloading title 5103
-- ("Descarga", 120.00) beside the balance 5102 (1750.00). Paying the balance first gathers both into
-- one title of 1870.00 by renegotiation (the hiring's balance item rewritten, a Descarga item added,
-- the closing's NURENEG set), then pays and settles that title as the one-title path does.
--   stubs/run service IntegracaoSP.emiteContratoRepom stubs/exemplos/repom-contrato-1.xml
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTRepom stubs/exemplos/repom-contrato-saldo.xml       (1.870,00)
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTRepom stubs/exemplos/repom-contrato-saldo-pagar.xml
INSERT INTO TMSTIPCOBAFT (CODTIPCOB, DESCRICAO, TIPOPER, TIPVALOR) VALUES (9, 'Descarga', 'SOMAR', 'MANUAL');
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, NUFIN, TIPOPER, TIPOVALOR, VALOR)
VALUES (1, 1, 1, 3, 9, 5103, 'SOMAR', 'MANUAL', 120);
INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, VLRDESDOB, DTNEG, DTVENC, CODTIPTIT, ORDEMCARGA, HISTORICO)
VALUES (5103, 1, 201, -1, 120, TIMESTAMP '2026-03-02', TIMESTAMP '2026-03-30', 1, 1, 'DESCARGA AFRETAMENTO');
