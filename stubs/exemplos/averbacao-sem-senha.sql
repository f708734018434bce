-- AverbacaoJob refused by the insurer for its credentials: after averbacao.sql, both configurations lose
-- their password. The provider stand-in answers every document with its error (001-Usuário, senha ou código
-- do cliente (senha) não informado.): each of the 5 documents gets a history row without protocol and its
-- AVERBADOTMS / AVERBADOTMSCANC flag (the code marks any reply), and each error queues an e-mail to EMAILERROS
-- and a notice (AvisoSistema) to the document's user.
--   stubs/run sql stubs/exemplos/averbacao.sql
--   stubs/run sql stubs/exemplos/averbacao-sem-senha.sql
--   stubs/run job AverbacaoJob
UPDATE TMSCONFAVERB SET SENHA = NULL;
