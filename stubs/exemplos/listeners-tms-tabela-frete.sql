-- The distribution freight table's listeners: table 1, route 1 (Campinas -> São Paulo) with two weight
-- bands, a volume band and an additional value.
--   stubs/run sql stubs/exemplos/listeners-tms-tabela-frete.sql
--   stubs/run save TmsFaixaPesoTabelaFrete CODTABELA=1 SEQROTA=1 LIMITEPESO=5000 VLRFIXO=400 VLRPESO=0.08
-- Erro: Não é permitodo informar o valor no campo 'Vlr Fixo' e ao mesmo tempo no campo 'Vlr por Kg'. ...
--   stubs/run save TmsFaixaPesoTabelaFrete CODTABELA=1 SEQROTA=1 LIMITEPESO=5000 VLRPESO=0.08    (SEQUENCIA 3)
--   stubs/run save TmsFaixaPesoTabelaFrete CODTABELA=1 SEQROTA=1 SEQUENCIA=1 VLRPESO=0.2        (band 1 has VLRFIXO)
-- Erro: Não é permitodo informar o valor ... (the same rule on update)
--   stubs/run copy TmsRotasTabelaFrete 1 1 CODCIDDEST=3304557
-- Route 2 of table 1, with copies of route 1's bands and additional value (TmsRotasTabelaFreteListener).
--   stubs/run copy TmsTabelaFreteDistribuicao 1 DESCRICAO="Cópia da distribuição"
-- A new table (numbered by the key generator) with copies of every route of table 1 and what hangs under
-- each (TmsTabelaFreteDistribuicaoListener).
INSERT INTO TMSTABFRETEDIST (CODTABELA, DESCRICAO, STATUS) VALUES (1, 'Distribuição Campinas', 'A');
INSERT INTO TMSTABFRETEROTA (CODTABELA, SEQROTA, CODCIDORIG, CODCIDDEST) VALUES (1, 1, 3509502, 3550308);
INSERT INTO TMSTABFRETEPESO (CODTABELA, SEQROTA, SEQUENCIA, LIMITEPESO, VLRFIXO, VLRPESO, VLREXCEDENTEPESO) VALUES
    (1, 1, 1, 1000, 150, NULL, NULL),
    (1, 1, 2, 3000, NULL, 0.12, 0.10);
INSERT INTO TMSTABFRETEVOL (CODTABELA, SEQROTA, SEQUENCIA, LIMITEVOL, VLRFIXO) VALUES (1, 1, 1, 10, 80);
INSERT INTO TMSTABFRETEVLRADIC (CODTABELA, SEQROTA, SEQUENCIA, TIPO, VALOR) VALUES (1, 1, 1, 'FIXO', 25);
