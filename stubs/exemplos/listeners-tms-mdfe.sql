-- EventoMDFListener, ManifestoListener and NotasMDFListener: trip 1 with load orders 1/1 and 1/2 and its
-- MDF-e 1 (no weight yet); CT-e 5001 carries notes of 8000 and 4000 kg, CT-e 5002 one of 8000 kg, and each
-- CT-e has its measures (TGFUNM: gross and net weight in unit 02).
--   stubs/run sql stubs/exemplos/listeners-tms-mdfe.sql
--   stubs/run save Manifesto NUVIAG=1 SEQMDFE=1 DESCPROD=Soja       (its note 5001: PESOBRUTOTOT 12000, UNMED 01)
--   stubs/run save NotasMDF NUVIAG=1 SEQMDFE=1 NUNOTA=5002          (the MDF-e's PESOBRUTOTOT becomes 20000)
--   stubs/run delete NotasMDF 1 1 5002                              (back to 12000)
--   stubs/run save TmsConfiguracao CODCONF=1 TIPOUNDMDFE=PL
--   stubs/run save NotasMDF NUVIAG=1 SEQMDFE=1 NUNOTA=5002          (net weight by measures: 18500, UNMED 02)
--   stubs/run save EventoMDF NUVIAG=1 SEQMDFE=1 SEQEVE=1 CODEVE=110112
-- The MDF-e's closing: one TmsHistoricoMDFe row (STATUSMDFE 6, its key and number) per load order of trip 1.
INSERT INTO TMSCONF (CODCONF) VALUES (1);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, NUVIAG) VALUES (1, 1, 1), (1, 2, 1);
INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, CODEMP, CHAVEMDFE, NUMMDFE) VALUES
    (1, 1, 1, '35250311222333000181580010000001231000001230', 123);
INSERT INTO TGFNMDF (NUVIAG, SEQMDFE, NUNOTA) VALUES (1, 1, 5001);
INSERT INTO TGFNCT (NUNOTA, NROUNICO, NUMERO, PESO, VLRNOTA) VALUES
    (5001, '1', 4501, 8000, 40000),
    (5001, '2', 4502, 4000, 20000),
    (5002, '1', 4503, 8000, 40000);
INSERT INTO TGFUNM (NUNOTA, TIPMED, QTDMED, UNMED) VALUES
    (5001, 'PESO BRUTO', 12000, '02'), (5001, 'PESO LÍQUIDO', 11000, '02'),
    (5002, 'PESO BRUTO', 8000, '02'), (5002, 'PESO LIQUIDO', 7500, '02');
