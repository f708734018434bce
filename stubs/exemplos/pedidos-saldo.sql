-- PedidosTMSSP.getSaldoPedido: order 10 of 30,000 kg in 30 units (unit 01, kilograms), route 1 counts in the
-- balance (ATUALIZASALDO S), route 2 does not. Confirmed load orders: 2 on route 1 (12,000 kg, 12 units;
-- invoices of 11,500 kg net), 3 on route 2 (4,000 kg). Loading orders not yet on a load order: 21 confirmed
-- (8,000 kg, 8 units); 22 still open. Route 1's loading order 20 is on load order 2.
--   stubs/run init
--   stubs/run sql stubs/exemplos/pedidos-saldo.sql        (on its own: it has its own TMSCONF row)
--   stubs/run service PedidosTMSSP.getSaldoPedido stubs/exemplos/pedidos-saldo.xml
-- Weight (kg): ordered 30.000, loaded 12.000, missing 18.000, orders not loaded 8.000, missing with orders 10.000;
-- quantity: 30, 12, 18, 8, 10.
INSERT INTO TMSCONF (CODCONF, TIPOUNDCTE) VALUES (1, 'PB');
INSERT INTO TMSPED (NUPED, PESO, QUANTIDADE, CODVOLQTD) VALUES (10, 30000, 30, '01');
INSERT INTO TMSPEDROT (NUPED, SEQUENCIA, ATUALIZASALDO) VALUES (10, 1, 'S'), (10, 2, 'N');
INSERT INTO TMSORDCARREG (NUORDEM, NUPED, SEQROTEIRO, STATUS, PESOSAIDA, QUANTIDADESAIDA) VALUES
    (20, 10, 1, 'CONF', 12000, 12), (21, 10, 1, 'CONF', 8000, 8), (22, 10, 1, 'ABERTA', 5000, 5);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, NUPED, SEQROTEIRO, NUORDEM, STATUS, PESOTOTAL, QTDTOT) VALUES
    (1, 2, 10, 1, 20, 'CONFIRMADO', 12000, 12), (1, 3, 10, 2, NULL, 'CONFIRMADO', 4000, 4);
INSERT INTO TMSNOTAS (NROUNICO, CODEMP, ORDEMCARGA, NUPED, SEQROTEIRO, NUORDEM, PESOLIQ) VALUES
    (1, 1, 2, 10, 1, 20, 7000), (2, 1, 2, 10, 1, 20, 4500);
