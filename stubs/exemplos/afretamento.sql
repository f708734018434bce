-- Hiring (afretamento) of a third-party vehicle, driver advances (OrdemCargaTMSSP), on the rows of
-- ordemcarga.sql: vehicle 803 belongs to PEDRO MOTORISTA (511, natural person, so INSS, IRRF and SEST/SENAT
-- are withheld). Load order 10 (route 2 of order 1: driver's freight 960.00 per tonne, 25% advance) is
-- confirmed with its CT-e 1010; its hiring 1 agreed 24000.00 (25 t), advance 6000.00, toll 93.00, a manual
-- discount of 100.00 (in the tax base) and an addition of 50.00 (not in it). Load order 11 (2026-03-02) is a
-- hiring of the same owner, confirmed in the same month: 10000.00, INSS 220.00, SEST/SENAT 50.00 withheld.
-- Taxes of 2026 (TMSIMPOSTOAFT): INSS 11% of 20% up to 908.85 a month, IRRF on 10% less INSS by the brackets,
-- SEST/SENAT 2.5% of 20%. Charge types 2 (advance) and 3 (balance) make purchase orders (TOP 1500).
--   stubs/run init
--   stubs/run sql stubs/exemplos/ordemcarga.sql
--   stubs/run sql stubs/exemplos/afretamento.sql
-- Part 1, the hiring of load order 10: the driver's freight of the route, the values computed (month base
-- 33900.00: INSS 525.80, IRRF 7.5% bracket 28.88, SEST/SENAT 169.50 - 50.00), confirmed (freight letter 5501
-- to print; purchase orders of the advance and of the balance, each with its title), the letter printed,
-- then the confirmation undone (orders and titles gone):
--   stubs/run service OrdemCargaTMSSP.getValorFreteMotoristaAfretamento stubs/exemplos/afretamento-valor-motorista.xml
--   stubs/run service OrdemCargaTMSSP.calcularValoresAfretamento stubs/exemplos/afretamento.xml
--   stubs/run service OrdemCargaTMSSP.confirmarAfretamento stubs/exemplos/afretamento.xml
--   stubs/run service OrdemCargaTMSSP.marcarCartaFreteImpressa stubs/exemplos/afretamento.xml
--   stubs/run service OrdemCargaTMSSP.desfazerConfirmacaoAfretamento stubs/exemplos/afretamento.xml
-- Part 2, (after part 1) calculated and confirmed again; the advance (item 3, title of 6000.00) paid in two
-- cheques of 3000.00 (the limit is 5000.00), then the first cheque asked for printing:
--   stubs/run service OrdemCargaTMSSP.calcularValoresAfretamento stubs/exemplos/afretamento.xml
--   stubs/run service OrdemCargaTMSSP.confirmarAfretamento stubs/exemplos/afretamento.xml
--   stubs/run service OrdemCargaTMSSP.gerarFinanceirosCheques stubs/exemplos/afretamento-cheques.xml
--   stubs/run service OrdemCargaTMSSP.getFinanceiroCheque stubs/exemplos/afretamento-cheque.xml
--   stubs/run service OrdemCargaTMSSP.gerarFinanceirosCheques stubs/exemplos/afretamento-cheques-acima-limite.xml
-- Erro: Cheque 000103 de valor 6.000,00 maior do que o permitido 5.000,00.
-- Part 3, weekly advances of drivers 510 (paid on his Pamcard card: InsertTrip) and 511 (no card: his
-- payment is kept with STATUS E and the message, and his titles are not created):
--   stubs/run service OrdemCargaTMSSP.realizarAdiantamentoMotoristas stubs/exemplos/afretamento-adiantamento-motoristas.xml
-- Part 4, refusals: hiring 1 of load order 12 waits for the release of its maximum freight; the hiring of load
-- order 11 is confirmed, so it is not calculated again:
--   stubs/run service OrdemCargaTMSSP.confirmarAfretamento stubs/exemplos/afretamento-liberacao-pendente.xml
-- Erro: Afretamento aguardando liberação de valor máximo frete, efetue a liberação antes de confirmar.
--   stubs/run service OrdemCargaTMSSP.calcularValoresAfretamento stubs/exemplos/afretamento-confirmado.xml
-- Erro: ERROR: Afretamento confirmado. Desfaça a confirmação antes de calcular os valores.
--   Where: PL/pgSQL function stp_calcula_vlrsafretamentooc(numeric,numeric,numeric,numeric) line 36 at RAISE
-- gerarPedido and cancelarPedido run inside confirmarAfretamento and desfazerConfirmacaoAfretamento. Called
-- directly, cancelarPedido's JSON wrapper, after part 2, removes the balance order 1014 with its item and
-- title as the logged-in user, printing nothing (the hiring's item 4 keeps NUNOTA 1014); gerarPedido's reads
-- the records named by the keys of its JSON objects and, for item 4 once its NUNOTA is cleared as the undo
-- does, is refused by the items' listener (the item is automatic and the hiring confirmed):
--   stubs/run service OrdemCargaTMSSP.cancelarPedido stubs/exemplos/afretamento-cancelar-pedido.json
-- (resposta vazia)
--   stubs/run service OrdemCargaTMSSP.gerarPedido stubs/exemplos/afretamento-gerar-pedido.json
-- Erro: Ação não permitida. ... itens de afretamento cujo tipo de valor é Automático.
UPDATE TMSCONF SET CODEMP = 1, AMBIENTE = 'H', IMPRIMIRXMLLOG = 'N', CODPRODAFT = 910, USACARTAFRETEAFT = 'S',
    VLRLIMITECHEQUE = 5000, VLRMINIMOCHEQUE = 100, CODTIPTITCHEQUE = 7, USAPAMCARD = 'S', CODCENCUSADIANT = 30101,
    CODNATADIANT = 4020000, CODTIPTIT = 4, CODCTABCOINT = 5, CODTIPOPERADIANT = 1600, TIPOVENCADIANT = '1',
    HISTADIANT = 'ADIANTAMENTO SEMANAL MOTORISTA'
 WHERE CODCONF = 1;
-- The fleet settings, which the invoice listeners read when the orders are created.
INSERT INTO TCFCONF (CODCONF) VALUES (1);
UPDATE TSIEMP SET CGC = '11222333000181' WHERE CODEMP = 1;
UPDATE TGFPAR SET NROCARTAOADIANT = '4000000000000510' WHERE CODPARC = 510;
INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (341, 'BANCO EXEMPLO');
INSERT INTO TSICTA (CODCTABCOINT, CODBCO, CODAGE, CODCTABCO) VALUES (5, 341, '0001', '12345-6');
-- Pamcard's axle category of tractor 801 (driver 510's composition).
UPDATE TMSCMP SET CODCATEGPAMCARD = '7' WHERE CODVEICULO = 801;
-- The drivers are employees of company 1.
INSERT INTO TFPFUN (CODEMP, CODFUNC, CODPARC, NOMEFUNC, SITUACAO) VALUES
    (1, 1, 510, 'JOSE MOTORISTA', '1'), (1, 2, 511, 'PEDRO MOTORISTA', '1');

INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (910, 'FRETE AFRETAMENTO', 'UN');
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (1500, '2026-01-01', 'PEDIDO DE COMPRA AFRETAMENTO', 'O');
INSERT INTO TGFTNG (CODTIPVENDA, DHALTER) VALUES (20, '2026-01-01');
INSERT INTO TMSTIPCOBAFT (CODTIPCOB, DESCRICAO, CODTIPOPER, CODTIPOPERSIMPLES, CODNAT, CODNATPFISICA, CODTIPVENDAAFT,
    TIPOPER, TIPVALOR) VALUES
    (2, 'ADIANTAMENTO', 1500, 1500, 4010000, 4010100, 20, 'SUBTRAIR', 'AUTOMATICO'),
    (3, 'SALDO DE FRETE', 1500, 1500, 4010000, 4010100, 20, 'SUBTRAIR', 'AUTOMATICO'),
    (4, 'INSS', NULL, NULL, NULL, NULL, NULL, 'SUBTRAIR', 'AUTOMATICO'),
    (5, 'IRRF', NULL, NULL, NULL, NULL, NULL, 'SUBTRAIR', 'AUTOMATICO'),
    (6, 'SEST/SENAT', NULL, NULL, NULL, NULL, NULL, 'SUBTRAIR', 'AUTOMATICO'),
    (8, 'PEDAGIO', NULL, NULL, NULL, NULL, NULL, 'SOMAR', 'AUTOMATICO'),
    (10, 'AVARIA', NULL, NULL, NULL, NULL, NULL, 'SUBTRAIR', 'MANUAL'),
    (11, 'DESCARGA', NULL, NULL, NULL, NULL, NULL, 'SOMAR', 'MANUAL');

INSERT INTO TMSIMPOSTOAFT (REFERENCIA, PERCCALBASEINSS, PERCBASEINSS, VLRTETOINSS, PERCCALBASEIRRF, PERCCALCBASESESTSENAT,
    PERCBASESESTSENAT, GERAIRRFACIMA10, USADESCBASEIMP, USAACRESBASEIMP) VALUES
    ('2026-01-01', 20, 11, 908.85, 10, 20, 2.5, 'S', 'S', 'N');
INSERT INTO TMSIMPFAIIRRF (REFERENCIA, LIMFAIXA, ALIQUOTA, VLRDEDUCAO, VLRDEPENDENTE) VALUES
    ('2026-01-01', 2259.21, 0, 0, 189.59), ('2026-01-01', 2826.66, 7.5, 169.44, 189.59),
    ('2026-01-01', 3751.06, 15, 381.44, 189.59), ('2026-01-01', 4664.69, 22.5, 662.77, 189.59),
    ('2026-01-01', 99999999, 27.5, 896.00, 189.59);

-- Route 2 of order 1: the driver's freight by tonne, 25% advance.
INSERT INTO TMSPEDROT (NUPED, SEQUENCIA, CODEMP, CODPARCCLI, CODPARCREM, CODPARCDEST, CODCIDORIGEM, CODCIDDESTINO, CODROTA,
    CODTIPOPER, CALCULARPOR, VLRFRETEEMPRESA, TIPOPESO, CALCULARFRETEMOTPOR, PERCADIANTAMENTO, PEDAGIOINCLUSOMOT)
VALUES (1, 2, 1, 500, 501, 503, 10, 20, 100, 2000, 'TN', 120, 'BRU', 'TN', 25, 'N');
-- Load orders 10 (the hiring), 11 (confirmed earlier this month), 12 (February, release pending); all of vehicle
-- 803.
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODVEICULO, CODPARCMOTORISTA, CODPARCPROPANTT, CODROTA, CODCIDORIGEM, CODCIDDESTINO,
    NUPED, SEQROTEIRO, STATUS, PESOTOTAL, VLRPEDAGIOTOT, CODCENCUS, TIPOTRANSPORTADOR) VALUES
    (1, 10, 803, 511, 511, 100, 10, 20, 1, 2, 'CONFIRMADO', 25000, 93, 30102, 'ETC'),
    (1, 11, 803, 511, 511, 100, 10, 20, 1, 2, 'CONFIRMADO', 10000, 0, 30102, 'ETC'),
    (1, 12, 803, 511, 511, 100, 10, 20, 1, 2, 'CONFIRMADO', 20000, 0, 30102, 'ETC');
INSERT INTO TGFCAB (NUNOTA, CODEMP, NUMNOTA, SERIENOTA, CODTIPOPER, DHTIPOPER, TIPMOV, DTNEG, CODPARC, CODPARCREMETENTE,
    CODPARCDEST, CODCIDINICTE, CODCIDFIMCTE, CODPRODPRED, STATUSNOTA, STATUSCTE, VLRNOTA, ORDEMCARGA) VALUES
    (1010, 1, 110, '1', 2000, '2026-01-01', 'V', '2026-03-05', 500, 501, 503, 10, 20, 700, 'L', 'A', 3000, 10),
    (1012, 1, 112, '1', 2000, '2026-01-01', 'V', '2026-03-06', 500, 501, 503, 10, 20, 700, 'L', 'A', 2400, 12);
INSERT INTO TGFNCT (NUNOTA, NROUNICO, NUMERO, SERIE, DTEMISSAO, CODPARCREM, CODPARCDEST, PESO, QTDVOL, VLRNOTA) VALUES
    (1010, '20', 4520, '1', '2026-03-04', 501, 503, 25000, 800, 60000),
    (1012, '22', 4522, '1', '2026-03-05', 501, 503, 20000, 700, 48000);
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS, DHINCLUSAOAFRETAMENTO, VLRFRTACERT, VLRADIANT, VLRPEDAGIO,
    VLRDESC, VLRACRES, VLRINSS, VLRIRRF, VLRSESTSENAT, VLRLIQ, NUMCARTAFRETE, STATUSLIBMAXFRETE) VALUES
    (1, 10, 1, NULL, '2026-03-05 08:00:00', 24000, 6000, 93, NULL, NULL, NULL, NULL, NULL, NULL, 5501, NULL),
    (1, 11, 1, 'CONFIRMADO', '2026-03-02 09:00:00', 10000, 3000, 0, 0, 0, 220, 0, 50, 9730, 5499, NULL),
    (1, 12, 1, 'CALCULADO', '2026-02-20 10:00:00', 30000, 0, 0, 0, 0, 0, 0, 0, 30000, 5502, 'AGUARDANDO');
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, VALOR, TIPOPER, TIPOVALOR, OBSERVACAO) VALUES
    (1, 10, 1, 1, 10, 100, 'SUBTRAIR', 'MANUAL', 'Avaria de 2 sacas'),
    (1, 10, 1, 2, 11, 50, 'SOMAR', 'MANUAL', 'Descarga no destino');
