-- OrdemCarga: load orders are numbered within the company (ORDEMCARGA 1, 2, ... per CODEMP).
-- OrdemCargaListener prices the PagBem toll of a route when USAPAGBEM is S: route 10 has PagBem
-- route 77, but vehicle 602 has a single axle, which the listener refuses before calling PagBem.
--   stubs/run sql stubs/exemplos/ordem-carga.sql
--   stubs/run save OrdemCarga CODEMP=1 CODVEICULO=602      (twice: ORDEMCARGA 1, then 2)
--   stubs/run save OrdemCarga CODEMP=1 CODVEICULO=602 CODROTA=10
-- Erro: Para Viagens o Nro de Eixos deve ser entre 2 e 9
INSERT INTO TMSCONF (CODCONF, USAPAGBEM) VALUES (1, 'S');
INSERT INTO TGFROT (CODROTA, CODROTAPAGBEM) VALUES (10, 77);
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, NUMEIXOS) VALUES (602, 'ORD2B34', 'VW CONSTELLATION', 'S', 1);
