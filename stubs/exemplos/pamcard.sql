-- Pamcard: freight contract, trip, payments, toll, contract change and closing (IntegracaoSP,
-- FechamentoViagemTMSSP). Company 1 hires owner 10 (carrier, card for the balance) with driver 11
-- (card for the advance and the toll). TmsConfiguracao 1 sends to the homologation host
-- (AMBIENTE H), settles the advance and balance titles on card payments, and leaves the balance to
-- be confirmed after the contract update (USAACESSOPGTOPAMCARD S).
--   stubs/run sql stubs/exemplos/pamcard.sql
-- One hired trip, load order 100 (hiring 1): its advance and balance titles 901 and 902 exist; its toll
-- item 8 holds 120.00, but the hiring asks Pamcard to route the toll (ROTEIRIZAR S): 420 km, category
-- 7 (7 axles), one plaza per 100 km at 4.90 per axle = 137.20, so the contract's toll replaces it and
-- atualizarItemFrete creates the toll purchase order and its title.
--   stubs/run service IntegracaoSP.emitirContratoPamcard stubs/exemplos/pamcard-contrato.xml
--   stubs/run service IntegracaoSP.consultarValorPedagioPamcard stubs/exemplos/pamcard-contrato.xml
--   stubs/run service IntegracaoSP.getResumoAlterarContratoPamcard stubs/exemplos/pamcard-alterar.xml
--   stubs/run service IntegracaoSP.alterarContratoPamcard stubs/exemplos/pamcard-alterar.xml
--   stubs/run service IntegracaoSP.efetivarViagemPamcard stubs/exemplos/pamcard-contrato.xml
--   stubs/run service IntegracaoSP.efetivarPedagioPamcard stubs/exemplos/pamcard-contrato.xml
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTPamcard stubs/exemplos/pamcard-fechamento.xml
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTPamcard stubs/exemplos/pamcard-fechamento-pagar.xml
--   stubs/run service FechamentoViagemTMSSP.efetivarSaldoPamcard stubs/exemplos/pamcard-fechamento.xml
--   stubs/run service FechamentoViagemTMSSP.encerrarContratoFretePamcard stubs/exemplos/pamcard-fechamento.xml
-- atualizarItemFrete runs inside emitirContratoPamcard above (and efetivarPedagioPamcard, alterarContratoPamcard);
-- called directly, its JSON wrapper reads the hiring named by its keys, and after emitirContratoPamcard the
-- items' listener refuses the change of the automatic toll item ("Ação não permitida. ... Automático."):
--   stubs/run service IntegracaoSP.atualizarItemFrete stubs/exemplos/pamcard-atualizar-item.json
-- Another, load order 101: a trip paid on the driver's card, then cancelled (or, instead of cancelling,
-- paid: efetivarViagemPamcard with pamcard-viagem.xml).
--   stubs/run service IntegracaoSP.incluirViagemPamcard stubs/exemplos/pamcard-viagem.xml
--   stubs/run service IntegracaoSP.cancelarViagemPamcard stubs/exemplos/pamcard-viagem.xml
-- A refusal, load order 102: vehicle 31 has no RNTRC (ANTT), which Pamcard needs on the contract; the
-- owner is paid on his Pamcard card (TmsCartoesParceiro), being neither the advance nor the balance payee.
--   stubs/run service IntegracaoSP.emitirContratoPamcard stubs/exemplos/pamcard-recusa.xml
-- OrdemCargaTMSSP.pagarSaldoPamcard is not available in this version of the add-on:
--   stubs/run service OrdemCargaTMSSP.pagarSaldoPamcard stubs/exemplos/pamcard-saldo-oc.xml
INSERT INTO TSIPAS (CODPAIS, DESCRICAO) VALUES (1, 'Brasil');
INSERT INTO TSIUFS (CODUF, UF, DESCRICAO, CODPAIS) VALUES (35, 'SP', 'São Paulo', 1), (41, 'PR', 'Paraná', 1);
INSERT INTO TSICID (CODCID, NOMECID, UF, CODMUNFIS) VALUES (1, 'Campinas', 35, 3509502), (2, 'Curitiba', 41, 4106902);
INSERT INTO TSIEMP (CODEMP, CGC, RAZAOSOCIAL, CODCID) VALUES (1, '11222333000181', 'Transportes Exemplo Ltda', 1);
INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (341, 'Banco Exemplo');
INSERT INTO TSICTA (CODCTABCOINT, CODBCO, CODAGE, CODCTABCO) VALUES (1, 341, '0001', '12345-6');

INSERT INTO TMSCONF (CODCONF, CODEMP, AMBIENTE, IMPRIMIRXMLLOG, EXIGEFINAFRE, BAIXARFINADIANTPAM, CODCTABCOINT,
                     CODTIPTIT, CODTIPOPERBADIANT, CODTIPOPERSAL, CODPARCFORNPAM, USAACESSOPGTOPAMCARD, CODPRODAFT)
VALUES (1, 1, 'H', 'N', 'S', 'S', 1, 4, 1400, 1401, 50, 'S', 41);
-- The fleet settings, which the invoice listeners read when the toll order is created.
INSERT INTO TCFCONF (CODCONF) VALUES (1);
INSERT INTO TMSIMPOSTOAFT (REFERENCIA, PERCCALBASEINSS, PERCBASEINSS, VLRTETOINSS, PERCCALBASEIRRF,
                           PERCCALCBASESESTSENAT, PERCBASESESTSENAT, GERAIRRFACIMA10)
VALUES ('2024-01-01', 20, 11, 908.85, 10, 20, 2.5, 'S');

-- Partners: owner (carrier), driver, sender, recipient, Pamcard itself (toll supplier).
INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, CGC_CPF, IDENTINSCESTAD, RGCODUFEXPEDICAO, RNTRC, CODCID, CEP) VALUES
    (10, 'Transportadora Proprietaria', 'J', '12345678000195', NULL, NULL, '012345678', 1, '13010000'),
    (11, 'Motorista Exemplo', 'F', '12345678909', '123456789', 35, NULL, 1, '13020000'),
    (20, 'Remetente Exemplo', 'J', '22333444000172', NULL, NULL, NULL, 1, '13030000'),
    (21, 'Destinatario Exemplo', 'J', '33444555000161', NULL, NULL, NULL, 2, '80010000'),
    (50, 'Pamcard', 'J', '44555666000150', NULL, NULL, NULL, 1, '13040000');
INSERT INTO TMSCARPAR (CODPARC, SEQUENCIA, DTINC, FORNECEDOR, NUMCARTAO) VALUES (10, 1, '2024-06-01', 'P', '5000000000000010');

-- Vehicles: 30 and 31 tractors of category 7 (composition), 32 a truck of wheelset category 2.
INSERT INTO TMSTIPRD (CODTIPRD, DESCRICAO, TIPRODMDFE, NUMEIXO, CODCATEG) VALUES ('PAMCAV', 'Cavalo Pamcard', '03', 3, '7'),
                                                                             ('PAMTRK', 'Truck Pamcard', '01', 2, '2');
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, CODTIPRD, ANTT, PROPRIO, CODPARCPROPANTT) VALUES
    (30, 'PAM1A23', 'SCANIA R450', 'PAMCAV', '012345678', 'N', 10),
    (31, 'PAM2B34', 'VOLVO FH', 'PAMCAV', NULL, 'N', 10),
    (32, 'PAM3C45', 'VW 24280', 'PAMTRK', '012345678', 'N', 10);
INSERT INTO TMSCMP (CODVEICULO, CODCATEGPAMCARD) VALUES (30, '7'), (31, '7'), (32, NULL);

-- Products: 40 the cargo, 41 the hiring's purchase orders.
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODNATPAMCARD, TIPCARGAPAMCARD, CODVOL) VALUES (40, 'Carga geral', 12, '5', 'KG'),
                                                                                (41, 'Frete afretamento', NULL, NULL, 'UN');
-- Charge types: 2 advance, 3 balance, 8 toll (its changes create a purchase order), 9 unloading (Pamcard item 15).
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (1300, '2024-01-01', 'Pedido de pedágio afretamento', 'O');
INSERT INTO TGFTNG (CODTIPVENDA, DHALTER) VALUES (10, '2024-01-01');
INSERT INTO TMSTIPCOBAFT (CODTIPCOB, DESCRICAO, CODITEMPAMCARD, CODTIPOPER, CODNAT, CODTIPVENDAAFT, TIPOPER, TIPVALOR) VALUES
    (2, 'Adiantamento', NULL, NULL, NULL, NULL, 'SUBTRAIR', 'AUTOMATICO'),
    (3, 'Saldo de frete', NULL, NULL, NULL, NULL, 'SUBTRAIR', 'AUTOMATICO'),
    (8, 'Pedágio', 8, 1300, 3010000, 10, 'SOMAR', 'AUTOMATICO'),
    (9, 'Descarga', 15, NULL, NULL, NULL, 'SOMAR', 'MANUAL');

-- Load orders 100 (hired trip), 101 (trip paid on card), 102 (refused: vehicle without RNTRC).
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODVEICULO, CODPARCPROPANTT, CODPARCMOTORISTA, CODPARCREM, CODPARCDEST,
                    CODCIDORIGEM, CODCIDDESTINO, DISTANCIA, CODPROD, PESOTOTAL, DHPREVCGD, TIPOTRANSPORTADOR) VALUES
    (1, 100, 30, 10, 11, 20, 21, 1, 2, 420, 40, 12000, '2025-01-12', 'ETC'),
    (1, 101, 32, 10, 11, 20, 21, 1, 2, 420, 40, 8000, '2025-01-12', 'ETC'),
    (1, 102, 31, 10, 11, 20, 21, 1, 2, 420, 40, 9000, '2025-01-12', 'ETC');
-- The CT-e of load order 100 (VMSCTE: a TGFCAB with invoices in TGFNCT), authorized.
INSERT INTO TGFCAB (NUNOTA, CODEMP, ORDEMCARGA, NUMNOTA, SERIENOTA, CODPARC, CODPARCREMETENTE, CODPARCDEST, STATUSCTE,
                    STATUSNOTA, VLRNOTA, CODPRODPRED)
VALUES (500, 1, 100, 123, '1', 20, 20, 21, 'A', 'L', 1500, 40);
INSERT INTO TGFNCT (NUNOTA, NROUNICO, NUMERO, SERIE, VLRNOTA) VALUES (500, '1', 4567, '1', 50000);

INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS, CODPARC, DHINCLUSAOAFRETAMENTO, VLRFRTACERT, VLRADIANT,
                       VLRSALDOFRETE, VLRPEDAGIO, VLRLIQ, VLRINSS, VLRIRRF, VLRSESTSENAT, TIPOFAVORECIDOADIANT,
                       FORMAPGTOADIANT, NROCARTAOADIANT, TIPOFAVORECIDOSALDO, FORMAPGTOSALDO, NROCARTAOSALDO,
                       TIPOFAVORECIDOPEDAGIO, FORMAPGTOPEDAGIO, NROCARTAOPEDAGIO, ROTEIRIZAR, PEDAGIOIDAVOLTA) VALUES
    (1, 100, 1, 'CONFIRMADO', 10, '2025-01-10', 3000, 1000, 2000, 120, 3120, 0, 0, 0, '3', 'C', '4000000000000011',
     '1', 'C', '5000000000000010', '3', 'P', '4000000000000011', 'S', 'N'),
    (1, 101, 1, 'CONFIRMADO', 10, '2025-01-10', 1500, 500, 1000, 0, 1500, 0, 0, 0, '3', 'C', '4000000000000011',
     '1', 'C', '5000000000000010', NULL, NULL, NULL, NULL, NULL),
    (1, 102, 1, 'CONFIRMADO', 10, '2025-01-10', 2000, 600, 1400, 0, 2000, 0, 0, 0, '3', 'C', '4000000000000011',
     '3', 'C', '4000000000000011', NULL, NULL, NULL, NULL, NULL);
INSERT INTO TGFFIN (NUFIN, CODEMP, ORDEMCARGA, CODPARC, RECDESP, VLRDESDOB, DTNEG, DTVENC, HISTORICO) VALUES
    (901, 1, 100, 10, -1, 1000, '2025-01-10', '2025-01-10', 'Adiantamento'),
    (902, 1, 100, 10, -1, 2000, '2025-01-10', '2025-02-10', 'Saldo de frete'),
    (903, 1, 101, 10, -1, 500, '2025-01-10', '2025-01-10', 'Adiantamento'),
    (904, 1, 102, 10, -1, 600, '2025-01-10', '2025-01-10', 'Adiantamento'),
    (905, 1, 102, 10, -1, 1400, '2025-01-10', '2025-02-10', 'Saldo de frete');
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, VALOR, NUFIN, TIPOPER, TIPOVALOR) VALUES
    (1, 100, 1, 1, 2, 1000, 901, 'SUBTRAIR', 'AUTOMATICO'),
    (1, 100, 1, 2, 3, 2000, 902, 'SUBTRAIR', 'AUTOMATICO'),
    (1, 100, 1, 3, 8, 120, NULL, 'SOMAR', 'AUTOMATICO'),
    (1, 101, 1, 1, 2, 500, 903, 'SUBTRAIR', 'AUTOMATICO'),
    (1, 102, 1, 1, 2, 600, 904, 'SUBTRAIR', 'AUTOMATICO'),
    (1, 102, 1, 2, 3, 1400, 905, 'SUBTRAIR', 'AUTOMATICO');

-- The closing of the hired trip: closed (F), its balance still to pay.
INSERT INTO TMSFECHVIAG (CODFECHAMENTO, CODEMP, ORDEMCARGA, CODAFT, STATUS) VALUES (1, 1, 100, 1, 'F');
