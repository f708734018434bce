-- PagBem (IntegracaoSP, FechamentoViagemTMSSP, OrdemCargaListener): route 200 of company 1, Campinas ->
-- Curitiba with a stop in Sorocaba, vehicle 702 with 6 axles, driver 410 (CNH in his complement).
-- Load order 1: freight contract (CIOT) with advance on card, balance by deposit and the toll by TAG,
-- then the balance payment of closing 1. Load order 2: a toll trip bought on its own, then cancelled.
-- Load order 3: freight contract without toll, then cancelled. Route 201 has no name: PagBem refuses it.
-- USAPAGBEM S: saving a load order on route 200 (once it has its PagBem code) prices its toll.
--   stubs/run sql stubs/exemplos/pagbem.sql
--   stubs/run service IntegracaoSP.buscaRoteiroPagBem stubs/exemplos/pagbem-rota.xml
--   stubs/run service IntegracaoSP.criarRoteiroPagBem stubs/exemplos/pagbem-rota.xml
--   stubs/run service IntegracaoSP.calcularPedagioPagBem stubs/exemplos/pagbem-rota.xml
--   stubs/run service IntegracaoSP.calcularPedagioPagBem stubs/exemplos/pagbem-viagem1.xml
--   stubs/run save OrdemCarga CODEMP=1 CODVEICULO=702 CODROTA=200      (ORDEMCARGA 4: VALORPEDAGIO, VLRPEDAGIOTOT, CODPARCPEDAG)
--   stubs/run service IntegracaoSP.emiteContratoPagBem stubs/exemplos/pagbem-viagem1.xml
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTPagbem stubs/exemplos/pagbem-pagar-saldo.xml      (the question)
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTPagbem stubs/exemplos/pagbem-pagar-saldo-sim.xml  (answered)
--   stubs/run service IntegracaoSP.emitePedagioAvulsoPagBem stubs/exemplos/pagbem-viagem2.xml
--   stubs/run service IntegracaoSP.cancelarPedagioAvulso stubs/exemplos/pagbem-viagem2.xml
--   stubs/run service IntegracaoSP.emiteContratoPagBem stubs/exemplos/pagbem-viagem3.xml
--   stubs/run service IntegracaoSP.cancelarViagemPagBem stubs/exemplos/pagbem-viagem3.xml
--   stubs/run service IntegracaoSP.criarRoteiroPagBem stubs/exemplos/pagbem-rota-sem-nome.xml
-- Erro: Mensagem retornada pela Pagbem: Campo obrigatório não informado: nomeRota.
INSERT INTO TMSCONF (CODCONF, USAPAGBEM, USUARIOPB, SENHAPB, AMBIENTEPB, CODPARCPB, CODCTABCOINTPB, CODTIPTITPB,
    CODTIPOPERBADIANT, CODTIPOPERSAL, BAIXARFINADIANTPB, BAIXARFINPEDAGPB, EXIGEFINAFREPB)
VALUES (1, 'S', 'tms.exemplo', 'senha-exemplo', 'H', 600, 1, 20, 1400, 1401, 'S', 'S', 'S');
INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (1, 'BANCO EXEMPLO');
INSERT INTO TSICTA (CODCTABCOINT, CODBCO, CODAGE, CODCTABCO) VALUES (1, 1, '1234', '55555');
INSERT INTO TSICID (CODCID, NOMECID, CODMUNFIS) VALUES (10, 'CAMPINAS', 3509502), (20, 'CURITIBA', 4106902), (30, 'SOROCABA', 3552205);
INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, CGC_CPF, IDENTINSCESTAD, EMISSORRG, SEXO, RNTRC, DTNASC, CODCID, TELEFONE, FAX, EMAIL) VALUES
    (320, 'TRANSPORTES BETA', 'J', '55666777000188', NULL, NULL, NULL, '23456789', NULL, 10, NULL, NULL, NULL),
    (410, 'PAULO SANTOS', 'F', '16899535009', '112223334', 'SSP', 'M', NULL, '1982-11-03', 10, '(19) 3232-4100', '(19) 99999-4100', 'paulo@exemplo.com'),
    (600, 'PAGBEM PAGAMENTOS', 'J', '66777888000199', NULL, NULL, NULL, NULL, NULL, 10, NULL, NULL, NULL);
INSERT INTO TGFCPL (CODPARC, NROCNH, CATEGORIACNH, VENCIMENTOCNH, PAI, MAE) VALUES (410, '04455667788', 'E', '2031-01-31', 'ANTONIO SANTOS', 'LUCIA SANTOS');
INSERT INTO TGFROT (CODROTA, DESCRROTA, CODCIDORIG, CODCIDDEST, IDAEVOLTA) VALUES (200, 'CAMPINAS X CURITIBA', 10, 20, 'N'), (201, NULL, 10, 20, 'N');
INSERT INTO TGFSEQ (CODROTA, SEQUENCIA, CODCID) VALUES (200, 1, 30);
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, ANTT, CODPARCPROPANTT, NUMEIXOS) VALUES (702, 'PGB1C23', 'VOLVO FH 540', 'S', '23456789', 320, 6);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODVEICULO, CODROTA, CODCIDORIGEM, CODCIDDESTINO, CODPARCMOTORISTA, PESOTOTAL) VALUES
    (1, 1, 702, 200, 10, 20, 410, 25000), (1, 2, 702, 200, 10, 20, 410, 25000), (1, 3, 702, 200, 10, 20, 410, 18000);
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS, VLRFRTACERT, VLRADIANT, FORMAPGTOADIANT, NROCARTAOADIANT,
    VLRSALDOFRETE, FORMAPGTOSALDO, NROCARTAOSALDO, CODBCOSALDO, AGENCIASALDO, CONTASALDO, TIPOCONTASALDO,
    VLRPEDAGIO, FORMAPGTOPEDAGIO, PEDAGIOIDAVOLTA) VALUES
    (1, 1, 1, 'CONFIRMADO', 3000, 1200, 'C', '6037000033334444', 1800, 'D', NULL, 1, '1234', '98765', 'C', 105.30, 'T', 'N'),
    (1, 2, 1, 'CONFIRMADO', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 105.30, 'T', 'N'),
    (1, 3, 1, 'CONFIRMADO', 2000, 800, 'C', '6037000033334444', 1200, 'C', '6037000033334444', NULL, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, VALOR, NUFIN) VALUES
    (1, 1, 1, 1, 2, 1200, 7001), (1, 1, 1, 2, 3, 1800, 7002), (1, 1, 1, 3, 8, 105.30, 7003),
    (1, 2, 1, 1, 8, 105.30, 7101),
    (1, 3, 1, 1, 2, 800, 7301), (1, 3, 1, 2, 3, 1200, 7302);
INSERT INTO TGFFIN (NUFIN, CODEMP, ORDEMCARGA, CODPARC, RECDESP, DTNEG, DTVENC, VLRDESDOB) VALUES
    (7001, 1, 1, 320, -1, '2026-03-02', '2026-03-02', 1200), (7002, 1, 1, 320, -1, '2026-03-02', '2026-04-01', 1800),
    (7003, 1, 1, 600, -1, '2026-03-02', '2026-03-02', 105.30), (7101, 1, 2, 600, -1, '2026-03-02', '2026-03-02', 105.30),
    (7301, 1, 3, 320, -1, '2026-03-02', '2026-03-02', 800), (7302, 1, 3, 320, -1, '2026-03-02', '2026-04-01', 1200);
INSERT INTO TMSFECHVIAG (CODFECHAMENTO, CODEMP, ORDEMCARGA, CODAFT, STATUS) VALUES (1, 1, 1, 1, 'F');
INSERT INTO TMSNOTAS (NROUNICO, CODEMP, ORDEMCARGA, NUMNOTA, PESOSAIDA, PESOCHEGADA) VALUES (1, 1, 1, 4321, 25000, 24950);
