-- TmsHistoricoKm and the gate control (TcfControlePortaria): the fleet configuration (KM history
-- fed by the gate, at most 50% over the last KM) and a tractor unit, whose KM readings are checked.
--   stubs/run sql stubs/exemplos/historico-km.sql
--   stubs/run save TmsHistoricoKm CODVEICULO=601 DHREFERENCIA=01/12/2026 KM=100000
--   stubs/run save TmsHistoricoKm CODVEICULO=601 DHREFERENCIA=05/12/2026 KM=100800
-- SEQUENCIA 1 then 2 within the vehicle; the vehicle gets KMATUAL 100800 and KMRODADODIA 200.
--   stubs/run save TcfControlePortaria CODVEICULO=601 KM=101000 DHENT="10/12/2026 08:00:00"
-- NUCONTROLE 1; the vehicle's KM history gains a row (ORIGEM P, CODORIGEM 1, SEQUENCIA 3).
--   stubs/run service ControlePortariaTCFSP.efetuarSaida stubs/exemplos/portaria-saida.xml
-- DHSAI and CODUSUSAI set on control 1.
INSERT INTO TCFCONF (CODCONF, ATUALIZAKMVEIPORT, PERCMAXDIFKM) VALUES (1, 'S', 50);
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, CAVALO) VALUES (601, 'KMH1A23', 'VOLVO FH 460', 'S', 'S');
