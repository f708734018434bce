-- After cte.sql: a second route of order 2 (sequence 2: 95.00 per tonne, Campinas -> Sorocaba) and note 25 (6 t) on it.
-- A CT-e of notes 23 (route 1, by distribution table 1: 1,080.00) and 25 (route 2: 6 t x 95.00 = 570.00) prices each
-- route with its own freight.
--   stubs/run sql stubs/exemplos/cte-notas-dois-roteiros.sql
--   stubs/run service OrdemCargaTMSSP.gerarCteNotas stubs/exemplos/cte-notas-dois-roteiros.xml
INSERT INTO TMSPEDROT (NUPED, SEQUENCIA, CODEMP, CODPARCCLI, CODPARCREM, CODCIDORIGEM, CODCIDDESTINO, CODTIPOPER, CODTIPOPERNFSE,
    SERIE, SERIENFSE, CODNAT, CALCULARPOR, VLRFRETEEMPRESA, TIPOPESO, CALCULOPEDAGIO, VALORPEDAGIO, USAREMDESTROT) VALUES
    (2, 2, 1, 520, 501, 10, 30, 2100, 2200, '1', 'A', 10101, 'TN', 95, 'BRU', 'EIXO', 15.50, 'S');
INSERT INTO TMSNOTAS (NROUNICO, NUMNOTA, SERIE, CHAVENFE, DHEMIS, NUPED, SEQROTEIRO, CODPARCREM, CODPARCDEST, PESOTOT, PESOLIQ,
    VLRNOTA, QTDVOL, QTDM3) VALUES
    (25, 4525, '1', '35260322333444000172550010000045251000045251', '2026-03-10', 2, 2, 501, 502, 6000, 5900, 15000, 200, 10);
