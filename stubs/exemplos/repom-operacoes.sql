-- IntegracaoSP.carregaOperacoesRepom: the TmsConfiguracao row (key 1) with the Repom client code and
-- signature; AMBIENTEREP H sends to the homologation host qa.repom.com.br, IMPXMLLOGREP S prints the
-- XML sent (signature masked) and received.
--   stubs/run sql stubs/exemplos/repom-operacoes.sql
--   stubs/run service IntegracaoSP.carregaOperacoesRepom stubs/exemplos/repom-operacoes.xml
INSERT INTO TMSCONF (CODCONF, CODCLIENTEREP, ASSINATURAREP, AMBIENTEREP, IMPXMLLOGREP)
VALUES (1, '4321', 'ASSINATURA-EXEMPLO-0001', 'H', 'S');
