-- IntegracaoRepomJob (TMSCONF USAREPOM and USAREPOMCONT S): hiring 1/1/1 holds the Repom contract whose
-- client code (TmsPagamentoAfretamento.CODIGO, TmsAfretamento.CODPGTO) is 20250310, as emiteContratoRepom
-- leaves it: freight 10000.00, advance 4000.00 already settled, balance 5580.00 and the INSS 220.00,
-- IRRF 150.00 and SEST/SENAT 50.00 titles open (type 30, the PEF type of TMSCONF.CODTIPTIT). The next
-- run date (TSIPAR DTPROXEXECREPOM) is 11/03/2025, so the job asks Repom's Conciliação for the movement
-- day 10/03/2025, on which the provider stand-in reports this contract (see RepomConciliacao): the
-- balance and the withholdings are settled with operation type 1400 on account 5, a TmsMensagensRepom
-- row says how many titles each step settled, and DTPROXEXECREPOM moves to tomorrow.
--   stubs/run sql stubs/exemplos/repom-job.sql
--   stubs/run job IntegracaoRepomJob
INSERT INTO TMSCONF (CODCONF, USAREPOM, USAREPOMCONT, CODCLIENTEREP, ASSINATURAREP, AMBIENTEREP, IMPXMLLOGREP,
    CODTIPOPERBAIREPOM, CODCTABCOINTBAIREPOM, CODTIPTIT, CODTIPTITREPOM)
VALUES (1, 'S', 'S', '4321', 'ASSINATURA-EXEMPLO-0001', 'H', 'S', 1400, 5, 30, 31);
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, DATA)
VALUES ('DTPROXEXECREPOM', 0, 'Parâmetro do sistema (não alterar)', 'D', '2025-03-11');
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, CODPARC, STATUS, STATUSPGTO, CODPGTO, NUCIOT, VLRFRTACERT,
    VLRADIANT, VLRSALDOFRETE, VLRINSS, VLRIRRF, VLRSESTSENAT)
VALUES (1, 1, 1, 20, 'CONFIRMADO', 'EM', 20250310, '123456789012', 10000.00, 4000.00, 5580.00, 220.00, 150.00, 50.00);
INSERT INTO TMSPGTOAFT (CODIGO, TIPO, CODEMP, ORDEMCARGA, CODAFT, NUCIOT, IDCONTRATO, DHINCLUSAO, VALOR)
VALUES (20250310, 'CR', 1, 1, 1, '123456789012', '987654', '2025-03-08 10:00:00', 10000.00);
INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, CODTIPTIT, DTNEG, DTVENC, VLRDESDOB, HISTORICO, DHBAIXA, VLRBAIXA)
VALUES (801, -1, 1, 20, 31, '2025-03-08', '2025-03-08', 4000.00, 'ADIANTAMENTO FRETE', '2025-03-08 10:00:00', 4000.00),
       (802, -1, 1, 20, 30, '2025-03-08', '2025-03-10', 5580.00, 'SALDO FRETE', NULL, NULL),
       (803, -1, 1, 20, 30, '2025-03-08', '2025-03-10', 220.00, 'INSS', NULL, NULL),
       (804, -1, 1, 20, 30, '2025-03-08', '2025-03-10', 150.00, 'IRRF', NULL, NULL),
       (805, -1, 1, 20, 30, '2025-03-08', '2025-03-10', 50.00, 'SEST/SENAT', NULL, NULL);
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, TIPOPER, VALOR, NUFIN)
VALUES (1, 1, 1, 1, 2, 'SUBTRAIR', 4000.00, 801),
       (1, 1, 1, 2, 3, 'SUBTRAIR', 5580.00, 802),
       (1, 1, 1, 3, 4, 'SUBTRAIR', 220.00, 803),
       (1, 1, 1, 4, 5, 'SUBTRAIR', 150.00, 804),
       (1, 1, 1, 5, 6, 'SUBTRAIR', 50.00, 805);
