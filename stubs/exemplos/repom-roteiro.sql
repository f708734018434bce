-- IntegracaoSP.solicitarRoteiroRepom / consultarRoteiroRepom: route 9001 from Campinas/SP (IBGE 3509502)
-- to Curitiba/PR (IBGE 4106902), round trip, not yet linked to a Repom route; route 9002 ends in a city
-- without IBGE code. Needs the TmsConfiguracao row of repom-operacoes.sql (client code, signature, log on).
--   stubs/run sql stubs/exemplos/repom-operacoes.sql
--   stubs/run sql stubs/exemplos/repom-roteiro.sql
--   stubs/run service IntegracaoSP.solicitarRoteiroRepom stubs/exemplos/repom-roteiro.xml
--   stubs/run service IntegracaoSP.consultarRoteiroRepom stubs/exemplos/repom-roteiro.xml
-- solicitar answers nothing (Repom accepted it); consultar lists Repom route 950206902 (the cities' codes
-- within their states, 9502 and 6902, as the add-on sends them) with paths 1 (ida) and 2 (ida e volta)
-- and the toll per axle of each.
--   stubs/run service IntegracaoSP.solicitarRoteiroRepom stubs/exemplos/repom-roteiro-sem-ibge.xml
-- stops before Repom: "Código IBGE da Cidade Destino não configurada."
INSERT INTO TSIUFS (CODUF, UF, DESCRICAO, CODIBGE) VALUES (35, 'SP', 'São Paulo', 35) ON CONFLICT DO NOTHING;
INSERT INTO TSIUFS (CODUF, UF, DESCRICAO, CODIBGE) VALUES (41, 'PR', 'Paraná', 41) ON CONFLICT DO NOTHING;
INSERT INTO TSICID (CODCID, NOMECID, UF, CODMUNFIS) VALUES (9101, 'Campinas', 35, 3509502);
INSERT INTO TSICID (CODCID, NOMECID, UF, CODMUNFIS) VALUES (9102, 'Curitiba', 41, 4106902);
INSERT INTO TSICID (CODCID, NOMECID, UF, CODMUNFIS) VALUES (9103, 'Cidade Sem IBGE', 41, NULL);
INSERT INTO TGFROT (CODROTA, DESCRROTA, ATIVO, CODCIDORIG, CODCIDDEST, IDAEVOLTA, OBS, ROTEIRO)
VALUES (9001, 'Campinas - Curitiba', 'S', 9101, 9102, 'IDAVOLTA', 'Carga seca', 'SP-348, BR-116');
INSERT INTO TGFROT (CODROTA, DESCRROTA, ATIVO, CODCIDORIG, CODCIDDEST, IDAEVOLTA)
VALUES (9002, 'Campinas - Cidade Sem IBGE', 'S', 9101, 9103, 'IDA');
