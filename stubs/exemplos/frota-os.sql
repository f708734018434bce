-- OrdemServicoTCFSP: a service order of vehicle 611 with two services of workshop 801 and a part, taken
-- from opening to requisition (nuOS 1 is the first order of a fresh database).
--   stubs/run sql stubs/exemplos/frota-os.sql
--   stubs/run save TcfOrdemServico CODVEICULO=611 CODEMP=1 CODPARC=800 KM=120500 DATAINI="01/12/2026 08:00:00" STATUS=A
--   stubs/run save TcfServicos NUOS=1 CODPROD=9001 QTD=1 VLRUNIT=350 CODPARC=801 CODCENCUS=10101
--   stubs/run save TcfServicos NUOS=1 CODPROD=9002 QTD=2 VLRUNIT=80 CODPARC=801 CODCENCUS=10102
--   stubs/run save TcfProdutos NUOS=1 CODPROD=9101 QTDNEG=2
-- Each service starts in execution (STATUS E, DATAINI now, VLRTOT QTD x VLRUNIT) and takes the order to
-- STATUS E; the part is priced from its replacement cost (TGFCUS CUSREP 45.50: VLRTOT QTDNEG x VLRUNIT 91.00).
--   stubs/run service OrdemServicoTCFSP.finalizarOS stubs/exemplos/frota-os.xml
-- Refused: the services are not finished.
--   stubs/run service OrdemServicoTCFSP.finalizarServico stubs/exemplos/frota-os-servico-1.xml
--   stubs/run service OrdemServicoTCFSP.finalizarServico stubs/exemplos/frota-os-servico-2.xml
--   stubs/run service OrdemServicoTCFSP.finalizarOS stubs/exemplos/frota-os.xml
-- Order 1 finished (STATUS F, DATAFIN, CODUSUFINALIZA); the configuration updates the vehicle's KM when
-- an order is finished (ATUALIZAKMVEIOS C): a KM history row (ORIGEM O, CODORIGEM 1) and KMATUAL 120500.
--   stubs/run save TcfServicos NUOS=1 CODPROD=9001 QTD=1 VLRUNIT=10
-- Refused: the order is finished.
--   stubs/run service OrdemServicoTCFSP.reabrirOS stubs/exemplos/frota-os.xml
-- Order and services reopened (STATUS R, CODUSUREABRE 0).
--   stubs/run service OrdemServicoTCFSP.gerarRequisicao stubs/exemplos/frota-os.xml
-- Two requisition notes, confirmed (STATUSNOTA L): the part's (operation 901, order partner 800) and the
-- workshop's services (operation 902, partner 801), split between cost centres 10101 and 10102 (TGFRAT).
--   stubs/run service OrdemServicoTCFSP.gerarRequisicao stubs/exemplos/frota-os.xml
-- Refused: every row already has its note.
--   stubs/run save TcfProdutos NUOS=1 CODPROD=9101 QTDNEG=1
--   stubs/run service OrdemServicoTCFSP.gerarRequisicao stubs/exemplos/frota-os.xml
-- The part added later gets a note of its own (nuNota 3); the confirmed notes stay as they were.
INSERT INTO TCFCONF (CODCONF, ATUALIZAKMVEIOS, PERCMAXDIFKM, CODTIPVENDAREQ, CODTIPOPERREQ, CODTIPOPERREQSERV,
    CODNATREQ, QUALTIPOREQOS, CONFIRMAREQOS, TIPOVLRUNITPRODOS)
VALUES (1, 'C', 50, 1, 901, 902, 30101, 'A', 'S', 'CUSREP');
INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (1, 'Transportes Exemplo Ltda', 'Transportes Exemplo');
INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (800, 'Almoxarifado Central');
INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (801, 'Oficina Mecânica Exemplo');
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, CAVALO, TIPOAFERICAO, KMATUAL)
VALUES (611, 'OSV1A23', 'VOLVO FH 460', 'S', 'S', 'K', 118000);
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (9001, 'TROCA DE ÓLEO', 'SV', 'S');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (9002, 'ALINHAMENTO E BALANCEAMENTO', 'SV', 'S');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (9101, 'FILTRO DE ÓLEO', 'UN', 'R');
INSERT INTO TGFCUS (CODEMP, CODPROD, CODLOCAL, CONTROLE, DTATUAL, CUSREP) VALUES (1, 9101, 0, ' ', '2026-11-01', 42.00);
INSERT INTO TGFCUS (CODEMP, CODPROD, CODLOCAL, CONTROLE, DTATUAL, CUSREP) VALUES (1, 9101, 0, ' ', '2026-11-20', 45.50);
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (901, '2026-01-01', 'GF - REQUISIÇÃO DE PEÇAS', 'Q');
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (902, '2026-01-01', 'GF - REQUISIÇÃO DE SERVIÇOS', 'Q');
INSERT INTO TGFTNG (CODTIPVENDA, DHALTER) VALUES (1, '2026-01-01');
