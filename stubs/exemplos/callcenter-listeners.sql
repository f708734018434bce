-- The call center's listeners and FinanceiroListener, on the rows of callcenter.sql: title type 20 is the
-- PEF type (TMSCONF.CODTIPTIT). Call-center record 10 follows CT-e 5002; its occurrence 1 created the
-- expense title 900 (PEF) and the revenue title 901.
--   stubs/run sql stubs/exemplos/callcenter.sql
--   stubs/run sql stubs/exemplos/callcenter-listeners.sql
--   stubs/run save Financeiro NUFIN=900 CODTIPTIT=2
-- Erro: (TMS) Não é possível alterar financeiro com tipo de título PEF.
--   stubs/run delete TmsCallCenter 10
-- Erro: Não será possível remover o documento pois ele esta vinculado a uma Ocorrência que possui financeiro de Receita gerado. Call Center 10.
--   stubs/run save TmsOcorrenciasCallCenter CODCAL=10 SEQOCOR=1 VLROCORRENCIA=99
-- Erro: Não é possível remover a ocorrência pois existem financeiros de receita ou despesa associado.
--   stubs/run delete Financeiro 901        (the occurrence's NUFINREC is cleared)
--   stubs/run delete Financeiro 900        (and its NUFINDESP)
--   stubs/run delete TmsCallCenter 10      (now allowed)
UPDATE TMSCONF SET CODTIPTIT = 20 WHERE CODCONF = 1;
INSERT INTO TMSCAL (CODCAL, NUNOTA, CODEMP, CODPARC, CODPARCREMETENTE, CODPARCDEST, NUMNOTA, ORDEMCARGA, STATUS)
VALUES (10, 5002, 1, 220, 200, 210, 1235, 1, 'E');
INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, CODTIPTIT, VLRDESDOB, DTNEG, DTVENC, NUMNOTA) VALUES
    (900, 1, 230, -1, 20, 120, '2025-03-11 00:00:00', '2025-03-11 00:00:00', 1235),
    (901, 1, 200, 1, 2, 120, '2025-03-11 00:00:00', '2025-03-11 00:00:00', 1235);
INSERT INTO TMSCALOCO (CODCAL, SEQOCOR, CODOCORRENCIA, DTOCORRENCIA, VLROCORRENCIA, NUFINDESP, NUFINREC)
VALUES (10, 1, 2, '2025-03-11 15:00:00', 120, 900, 901);
