-- AgendadorProcedaJob, after the steps of proceda.sql (its occurrences exist): scheduler 1 due again, now at a folder that does not
-- exist: the job records the failure on the scheduler (STATUS F, LOGERRO) and still stores its next run.
--   stubs/run sql stubs/exemplos/proceda-pasta-inexistente.sql
--   stubs/run job AgendadorProcedaJob
--   psql -c "SELECT STATUS, LOGERRO, DHPROXEXEC FROM TMSAGEPROC"
-- F | Diretório configurado não encontrado: /tmp/edi-proceda-inexistente | (the next hour)
UPDATE TMSAGEPROC SET DESTINOARQUIVO = '/tmp/edi-proceda-inexistente', DHULTEXEC = '2025-03-01 00:00:00',
       DHPROXEXEC = '2025-03-01 01:00:00'
 WHERE CODAGEND = 1;
