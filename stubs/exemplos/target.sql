-- Target (IntegracaoSP, FechamentoViagemTMSSP): routes, tolls and freight contracts (CIOT) of three hired
-- trips of company 1, Campinas -> Curitiba (route 100, stop Sorocaba), vehicle 701 (Target category 6).
-- Load order 1: carrier 300 is a company (not equated to a TAC): a toll voucher bought on its own, by TAG.
-- Load order 2: carrier 310 is a person (a TAC): freight contract with advance and balance on card, then
-- the balance payment of closing 1. Load order 3: carrier 310, contract that also buys the toll by TAG,
-- both cancelled. Route 101 has no name: Target refuses to register it.
--   stubs/run sql stubs/exemplos/target.sql
--   stubs/run service IntegracaoSP.cadastrarRoteiroTarget stubs/exemplos/target-cadastrar-roteiro.xml
--   stubs/run service IntegracaoSP.consultarRoteiroTarget stubs/exemplos/target-consultar-roteiro.xml
--   stubs/run service IntegracaoSP.consultarPedagioTarget stubs/exemplos/target-consultar-pedagio.xml
--   stubs/run service IntegracaoSP.comprarPedagioCartaoTarget stubs/exemplos/target-viagem1.xml
--   stubs/run service IntegracaoSP.confirmarCompraPedagioTarget stubs/exemplos/target-viagem1.xml
--   MELDARIA_PRINT_DIR=/tmp/recibos stubs/run service IntegracaoSP.baixarReciboPedagioTarget stubs/exemplos/target-viagem1.xml
--   stubs/run service IntegracaoSP.emitirContratoTarget stubs/exemplos/target-viagem2.xml
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTTarget stubs/exemplos/target-pagar-saldo.xml      (the question)
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTTarget stubs/exemplos/target-pagar-saldo-sim.xml  (answered)
--   stubs/run service IntegracaoSP.emitirContratoTarget stubs/exemplos/target-viagem3.xml
--   stubs/run service IntegracaoSP.cancelarCompraPedagioTarget stubs/exemplos/target-viagem3.xml
--   stubs/run service IntegracaoSP.cancelarContratoTarget stubs/exemplos/target-viagem3.xml
--   stubs/run service IntegracaoSP.cadastrarRoteiroTarget stubs/exemplos/target-cadastrar-roteiro-sem-nome.xml
-- Erro: Retorno Target: 2-NomeRoteiro não informado.
INSERT INTO TMSCONF (CODCONF, USUARIOTARGET, SENHATARGET, AMBIENTETARGET, IMPXMLLOGTARGET,
    CODCTABCOINTPEDTAR, CODTIPOPERBAIPEDTAR, CODTIPTITPEDTAR, CODCTABCOINTTAR, CODTIPOPERBAITAR, CODTIPTITTAR)
VALUES (1, 'tms.exemplo', 'senha-exemplo', 'H', 'N', 1, 1301, 11, 1, 1300, 10);
INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (1, 'BANCO EXEMPLO');
INSERT INTO TSICTA (CODCTABCOINT, CODBCO, CODAGE, CODCTABCO) VALUES (1, 1, '1234', '55555');
INSERT INTO TSIPAS (CODPAIS, CODPAISFIS, DESCRICAO) VALUES (1, 1058, 'BRASIL');
INSERT INTO TSICID (CODCID, NOMECID, CODMUNFIS) VALUES (10, 'CAMPINAS', 3509502), (20, 'CURITIBA', 4106902), (30, 'SOROCABA', 3552205);
INSERT INTO TSIEND (CODEND, NOMEEND, TIPO) VALUES (1, 'DAS FLORES', 'RUA');
INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (1, 'CENTRO');
INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, TIPPESSOA, CGC_CPF, IDENTINSCESTAD, EMISSORRG, SEXO, RNTRC, DTNASC,
    CODCID, CODEND, CODBAI, NUMEND, CEP, TELEFONE, FAX, EMAIL) VALUES
    (300, 'TRANSPORTES ALFA', 'TRANSPORTES ALFA LTDA', 'J', '11222333000181', '244123456119', NULL, NULL, '12345678', '2005-03-01',
     10, 1, 1, '100', '13010000', '(19) 3232-1000', '(19) 99999-1000', 'alfa@exemplo.com'),
    (310, 'JOAO CARLOS SOUZA', NULL, 'F', '52998224725', '123456789', 'SSP', 'M', '87654321', '1975-08-20',
     10, 1, 1, '200', '13010000', '(19) 3232-2000', '(19) 99999-2000', 'joao@exemplo.com'),
    (400, 'PEDRO DA SILVA', NULL, 'F', '39053344705', '987654321', 'SSP', 'M', NULL, '1985-02-14',
     10, 1, 1, '50', '13010000', '(19) 3232-4000', '(19) 99999-4000', 'pedro@exemplo.com'),
    (500, 'INDUSTRIA REMETENTE', 'INDUSTRIA REMETENTE SA', 'J', '33444555000166', NULL, NULL, NULL, NULL, NULL,
     10, 1, 1, '1', '13020000', NULL, NULL, NULL),
    (510, 'COMERCIO DESTINO', 'COMERCIO DESTINO LTDA', 'J', '44555666000177', NULL, NULL, NULL, NULL, NULL,
     20, 1, 1, '2', '80010000', '(41) 3030-5100', NULL, 'destino@exemplo.com');
INSERT INTO TGFCPL (CODPARC, NROCNH, CATEGORIACNH, VENCIMENTOCNH, NATURALIDADE, NACIONALIDADE, PAI, MAE) VALUES
    (310, '01234567890', 'E', '2030-12-31', 10, 1, 'CARLOS SOUZA', 'MARIA SOUZA'),
    (400, '09876543210', 'E', '2031-06-30', 10, 1, 'JOSE DA SILVA', 'ANA DA SILVA');
INSERT INTO TGFCTT (CODPARC, CODCONTATO, ATIVO, NOMECONTATO, CARGO, CPF, TELEFONE, CELULAR, EMAIL)
VALUES (300, 1, 'S', 'MARCOS LIMA', 'GERENTE', '11144477735', '(19) 3232-1001', '(19) 99999-1001', 'marcos@exemplo.com');
INSERT INTO TMSCONTASPARC (CODPARC, SEQUENCIA, CODBCO, AGENCIA, DIGITOAGENCIA, CONTA, DIGITOCONTA, TIPOCONTA, ATIVO)
VALUES (310, 1, 1, '1234', '5', '98765', '0', 'C', 'S');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODNATPAMCARD, TIPCARGAPAMCARD) VALUES (900, 'CARGA GERAL', 1001, '5');
INSERT INTO TGFROT (CODROTA, DESCRROTA, CODCIDORIG, CODCIDDEST) VALUES (100, 'CAMPINAS X CURITIBA', 10, 20), (101, NULL, 10, 20);
INSERT INTO TGFSEQ (CODROTA, SEQUENCIA, CODCID) VALUES (100, 1, 30);
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, ANTT, PROPRIO, NUMEIXOS) VALUES (701, 'TGT1A23', 'SCANIA R450', 'S', '12345678', 'N', 6);
INSERT INTO TMSCMP (CODVEICULO, CODCATEGTARGET) VALUES (701, '6');
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODVEICULO, CODROTA, CODCIDORIGEM, CODCIDDESTINO, CODPARCPROPANTT, CODPARCMOTORISTA,
    CODPROD, CODPARCREM, CODPARCDEST, PESOTOTAL) VALUES
    (1, 1, 701, 100, 10, 20, 300, 400, 900, 500, 510, 25000),
    (1, 2, 701, 100, 10, 20, 310, 400, 900, 500, 510, 25000),
    (1, 3, 701, 100, 10, 20, 310, 400, 900, 500, 510, 25000);
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS, FORMAPGTOPEDAGIO, VLRPEDAGIO, VLRFRTACERT,
    TIPOFAVORECIDOADIANT, SEQCONTAADIANT, VLRADIANT, FORMAPGTOADIANT, NROCARTAOADIANT, VLRSALDOFRETE, FORMAPGTOSALDO, NROCARTAOSALDO) VALUES
    (1, 1, 1, 'CONFIRMADO', 'S', 118.50, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    (1, 2, 1, 'CONFIRMADO', NULL, NULL, 3000, '1', 1, 1200, 'C', '6037000011112222', 1800, 'C', '6037000011112222'),
    (1, 3, 1, 'CONFIRMADO', 'S', 118.50, 3000, '1', 1, 1200, 'C', '6037000011112222', 1800, 'C', '6037000011112222');
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, VALOR, NUFIN) VALUES
    (1, 1, 1, 1, 8, 118.50, 5001),
    (1, 2, 1, 1, 2, 1200, 5201), (1, 2, 1, 2, 3, 1800, 5202),
    (1, 3, 1, 1, 2, 1200, 5301), (1, 3, 1, 2, 3, 1800, 5302);
INSERT INTO TGFFIN (NUFIN, CODEMP, ORDEMCARGA, CODPARC, RECDESP, DTNEG, DTVENC, VLRDESDOB) VALUES
    (5001, 1, 1, 300, -1, '2026-03-02', '2026-03-02', 118.50),
    (5201, 1, 2, 310, -1, '2026-03-02', '2026-03-02', 1200), (5202, 1, 2, 310, -1, '2026-03-02', '2026-04-01', 1800),
    (5301, 1, 3, 310, -1, '2026-03-02', '2026-03-02', 1200), (5302, 1, 3, 310, -1, '2026-03-02', '2026-04-01', 1800);
INSERT INTO TMSFECHVIAG (CODFECHAMENTO, CODEMP, ORDEMCARGA, CODAFT, STATUS) VALUES (1, 1, 2, 1, 'F');
INSERT INTO TMSNOTAS (NROUNICO, CODEMP, ORDEMCARGA, NUMNOTA, PESOSAIDA, PESOCHEGADA) VALUES (1, 1, 2, 1234, 25000, 24950);
