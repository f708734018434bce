-- IntegracaoSP SemParar with a wrong login: after semparar.sql, the CNPJ of the configuration has a wrong
-- check digit; the provider answers status 1 and the job stops with its TMSSTATUSSEMPR text.
--   stubs/run sql stubs/exemplos/semparar-login-errado.sql
--   stubs/run service IntegracaoSP.importarRotasSemParar stubs/exemplos/semparar-rotas.xml
-- Erro: Sem Parar: CNPJ, usuário ou senha inválidos.
UPDATE AD_TMSCONFSEMPARAR SET CNPJ = '11222333000182' WHERE CODIGO = 1;
