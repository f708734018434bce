-- Repom refusing a contract: after repom-contrato.sql, the Repom signature is taken out of
-- TmsConfiguracao 1. emiteContratoRepom records the payment row (TmsPagamentoAfretamento, TIPO CR) in
-- its own transaction before calling Repom, so the row stays when Repom refuses; the service prints
-- Repom's message and the hiring keeps no contract (CODPGTO, NUCIOT empty).
--   stubs/run sql stubs/exemplos/repom-contrato.sql
--   stubs/run sql stubs/exemplos/repom-contrato-sem-assinatura.sql
--   stubs/run service IntegracaoSP.emiteContratoRepom stubs/exemplos/repom-contrato-1.xml
-- Erro: Retorno Repom: 2-Assinatura digital não informada.
UPDATE TMSCONF SET ASSINATURAREP = NULL WHERE CODCONF = 1;
