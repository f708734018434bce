-- After cte.sql: the driver's freight of order 2 route 1 by distribution table 2 (CALCULARFRETEMOTPOR TFD), priced
-- note by note from that table; here the one "note" is loading order 1 (27 t, Campinas -> Curitiba). The driver's
-- side looks the weight up in tonnes (PESOSAIDA / 1000), in the largest band at or below it, so table 2's bands are
-- by the tonne: 27 t in the 20 t band at 68.00 = 1,836.00 (at least the route's 600.00).
--   stubs/run sql stubs/exemplos/cte-frete-motorista-tfd.sql
--   stubs/run service OrdemCargaTMSSP.calcularValorFreteMotorista stubs/exemplos/cte-frete-motorista-tfd.xml   (VLRFRETE="1836.00")
INSERT INTO TMSTABFRETEDIST (CODTABELA, DESCRICAO, STATUS) VALUES (2, 'MOTORISTA DISTRIBUICAO', 'A');
INSERT INTO TMSTABFRETEROTA (CODTABELA, SEQROTA, CODCIDORIG, CODCIDDEST, CODUFDEST, TIPO, VLRFRETEMIN) VALUES
    (2, 1, 10, 20, NULL, 'FAIPE', 600);
INSERT INTO TMSTABFRETEPESO (CODTABELA, SEQROTA, SEQUENCIA, LIMITEPESO, VLRFIXO, VLRPESO, VLREXCEDENTEPESO) VALUES
    (2, 1, 1, 0, NULL, 75, NULL), (2, 1, 2, 20, NULL, 68, NULL);
UPDATE TMSPEDROT SET CALCULARFRETEMOTPOR = 'TFD', CODTABFRETEMOTDIST = 2 WHERE NUPED = 2 AND SEQUENCIA = 1;
