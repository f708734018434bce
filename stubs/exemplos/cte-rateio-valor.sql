-- After cte.sql: order 2 route 1 shares the trip's freight by goods value (TIPRATFRETE V) and note 23 (12 t,
-- 30,000.00 to Curitiba) joins trip 10. The notes are priced on distribution table 1 (21: 1,620.00, 22: 320.00,
-- 23: 1,080.00; 3,020.00 over 95,000.00 of goods); the CT-e of recipient 503 (notes 21 and 23, 75,000.00) gets
-- 2,384.21 of freight, the NFS-e of 504 (note 22, 20,000.00) 635.79:
--   stubs/run service OrdemCargaTMSSP.gerarCteNfse stubs/exemplos/cte-gerar-viagem.xml
UPDATE TMSPEDROT SET TIPRATFRETE = 'V' WHERE NUPED = 2 AND SEQUENCIA = 1;
UPDATE TMSNOTAS SET CODEMP = 1, ORDEMCARGA = 10 WHERE NROUNICO = 23;
