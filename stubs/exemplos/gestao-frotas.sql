-- GestaoFrotasJob: the routine that opens service orders is switched off in the module's
-- configuration (hnztms.conf), so the job reads the flag and changes nothing.
--   stubs/run sql stubs/exemplos/gestao-frotas.sql
--   stubs/run job GestaoFrotasJob
INSERT INTO TSIPARMOD (MODULO, CHAVE, VALOR) VALUES ('hnztms.conf', 'hnz.usa.rotina.gerar.os', 'false');
