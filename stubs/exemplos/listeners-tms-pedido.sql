-- TmsPedidoListener and TmsRoteiroListener: order 1 with routes 1 (a load order's note points to it),
-- 2 (a trip points to it) and 3 (nothing points to it).
--   stubs/run sql stubs/exemplos/listeners-tms-pedido.sql
--   stubs/run delete TmsRoteiro 1 1
-- Erro: Não é permitido remover este roteiro pois existem notas vinculadas a ele.
--   stubs/run delete TmsRoteiro 1 2
-- Erro: Não é permitido remover este roteiro pois existem viagens vinculadas a ele.
--   stubs/run delete TmsRoteiro 1 3                  (removed)
--   stubs/run copy TmsPedido 1
-- Order 2, without routes: the listener copies the source order's routes only when the session property
-- old.numero.pedido.duplicando names it, and nothing in the add-on or the runner's copy sets it.
INSERT INTO TMSPED (NUPED, CODPROD, PESO, QUANTIDADE) VALUES (1, 3001, 25000, 25);
INSERT INTO TMSPEDROT (NUPED, SEQUENCIA, CODCIDORIGEM, CODCIDDESTINO, CALCULARPOR) VALUES
    (1, 1, 3509502, 3550308, 'TN'),
    (1, 2, 3509502, 3304557, 'TN'),
    (1, 3, 3509502, 3106200, 'TN');
INSERT INTO TMSNOTAS (NROUNICO, NUPED, SEQROTEIRO, NUMNOTA) VALUES (1, 1, 1, 4501);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, NUPED, SEQROTEIRO) VALUES (1, 1, 1, 2);
