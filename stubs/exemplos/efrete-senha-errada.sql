-- After stubs/exemplos/efrete.sql: a password e-Frete did not issue to the user; every e-Frete call then
-- stops at the login with the provider's message:
--   stubs/run sql stubs/exemplos/efrete-senha-errada.sql
--   stubs/run service IntegracaoSP.consultarPedagioEfrete stubs/exemplos/efrete-viagem1.xml
--     Erro: Falha ao realizar o login no e-Frete: Usuário ou senha inválidos.
UPDATE TMSCONF SET TOKENEFRETE = 'SENHA-ERRADA' WHERE CODCONF = 1;
