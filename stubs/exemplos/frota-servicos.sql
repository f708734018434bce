-- helper.ImportacaoDados.importatServicosGF: the add-on's default fleet services
-- (ImportadorDados_servicos.csv) as services of product group 5, codes after the highest product code.
--   stubs/run sql stubs/exemplos/frota-servicos.sql
--   stubs/run call helper.ImportacaoDados.importatServicosGF 5
-- The unit SV (SERVIÇOS) is created and the ten services become products 9002 to 9011 (USOPROD S, CODVOL
-- SV, CODGRUPOPROD 5).
--   stubs/run call helper.ImportacaoDados.importatServicosGF 5
-- SV is not created again; the ten services are added again (9012 to 9021): the import never looks for
-- services already there.
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (9001, 'ÓLEO DIESEL S10', 'LT');
