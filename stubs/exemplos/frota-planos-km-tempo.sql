-- GestaoFrotasJob, after frota-planos.sql: plan 4 (every 100000 km or 30 days, 10%) is due for vehicle 704
-- both by km (101000) and by date (joined 30 days ago), and gets one order; plan 5 repeats by km with no
-- interval (KMHORIMETRO 0) and opens nothing, while the other plans still get theirs.
--   stubs/run sql stubs/exemplos/frota-planos.sql
--   stubs/run sql stubs/exemplos/frota-planos-km-tempo.sql
--   stubs/run job GestaoFrotasJob
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, KMATUAL, CODCENCUS)
VALUES (704, 'PLN1A04', 'SCANIA R450', 'S', 101000, 10101), (705, 'PLN1A05', 'VOLVO FH 460', 'S', 5000, 10101);
INSERT INTO TCFPLAMAN (NUPLANO, DESCRICAO, ATIVO, TIPO, REPETIR, KMHORIMETRO, TEMPO, PERCTOLERANCIA, PRIOPLANO, GERAAUTO,
    EMAILNOTIFICACAO)
VALUES (4, 'Revisão a cada 100.000 km ou 30 dias', 'S', 'KT', 'N', 100000, 30, 10, 1, 'S', 'frota@exemplo.com.br'),
    (5, 'Lubrificação sem intervalo', 'S', 'K', 'S', 0, NULL, 5, 1, 'S', 'frota@exemplo.com.br');
INSERT INTO TCFMANVEI (NUPLANO, CODVEICULO, DTINCLUSAO) VALUES (4, 704, CURRENT_DATE - 30), (5, 705, CURRENT_DATE - 90);
INSERT INTO TCFMANSERV (NUPLANO, SEQUENCIA, CODPROD, CODPRODMANUTENCAO, QTDNEG) VALUES (4, 1, 9003, 9102, 1),
    (5, 1, 9001, 9101, 1);
