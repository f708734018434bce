-- IntegracaoRepomJob refused by Repom: after repom-job.sql, the TMSCONF row loses its Repom signature and
-- DTPROXEXECREPOM goes back to 11/03/2025. Repom's Conciliação answers both calls with its error
-- (2-Assinatura digital não informada.), which the job prints and records in TmsMensagensRepom; no title
-- is settled, and the next run date still moves to tomorrow.
--   stubs/run sql stubs/exemplos/repom-job.sql
--   stubs/run sql stubs/exemplos/repom-job-sem-assinatura.sql
--   stubs/run job IntegracaoRepomJob
UPDATE TMSCONF SET ASSINATURAREP = NULL WHERE CODCONF = 1;
UPDATE TSIPAR SET DATA = '2025-03-11' WHERE CHAVE = 'DTPROXEXECREPOM' AND CODUSU = 0;
