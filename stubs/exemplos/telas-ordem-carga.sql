-- The load-order screen (OrdemCargaDynaformHelperTms) reads TMSCONF row 1: with USAPARCDIFAFT S the hiring's
-- partner (TMSORDAFT.CODPARC) stays on the screen, with N it joins the ignored fields. DashboardListener: an
-- internal dashboard (key above 1,000,000,000) can't be altered or removed; a user's copy can.
--   stubs/run sql stubs/exemplos/telas-ordem-carga.sql
--   stubs/run form OrdemCargaDynaformHelperTms OrdemCarga
-- campos ignorados: TGFORD.ORDEMCARGAPAI, ..., TGFORD.CODDOCA (no TMSORDAFT.CODPARC)
--   stubs/run save TmsConfiguracao CODCONF=1 USAPARCDIFAFT=N
--   stubs/run form OrdemCargaDynaformHelperTms OrdemCarga
-- campos ignorados: ..., TGFORD.CODDOCA, TMSORDAFT.CODPARC
--   stubs/run save Dashboard NUDSB=1000000201 TITULO="Novo título"
-- Erro: Dashboard interno não pode ser alterado. Caso deseje duplique e realize as adequações necessárias.
--   stubs/run delete Dashboard 1000000201         (the same message)
--   stubs/run save Dashboard NUDSB=201 TITULO="Novo título"           (saved)
INSERT INTO TMSCONF (CODCONF, USAPARCDIFAFT) VALUES (1, 'S');
INSERT INTO TSIDSB (NUDSB, TITULO, DESCRICAO, CODUSUINC, CODUSU, DHALTER) VALUES
    (1000000201, 'Painel interno de exemplo', 'Dashboard interno.', 0, 0, TIMESTAMP '2024-01-15 10:00:00'),
    (201, 'Painel do usuário', 'Cópia feita pelo usuário.', 0, 0, TIMESTAMP '2024-01-15 10:00:00');
