-- Load orders (OrdemCargaTMSSP) of company 1: order 1 (freight order NUPED 1, route SEQUENCIA 1: client 500,
-- Campinas -> Curitiba by route 100 with a stop in Sorocaba, freight 120.00 per tonne, toll 15.50 per axle,
-- the driver's 12.00 per axle); vehicle 801 (3 axles) with trailer 802 and driver 510 in its composition,
-- vehicle 803 (third party) with driver 511. CT-e 1001 to 1006 (items: freight 900, insurance 901, toll 902)
-- carry the customer notes (TMSNOTAS) 1 to 8; notes 9 to 11 have no CT-e. Load orders 1 and 2 exist, so the
-- first trip a part makes is load order 3. Each part starts from fresh rows:
--   stubs/run init
--   stubs/run sql stubs/exemplos/ordemcarga.sql
-- Part 1, a trip of notes 1 (Sorocaba, stop 1) and 2 (Curitiba, stop 2): a new route 101 (stops 0 Campinas,
-- 1 and 2), load order 3 with the order's and route's values, its CT-e and call center linked, then
-- confirmed; load order 1 (loading order 3, CT-e 1006) cancelled: CT-e, note and call center unlinked, the
-- loading order back to CONF; load order 2 has a confirmed hiring:
--   stubs/run service OrdemCargaTMSSP.gerarViagemNotas stubs/exemplos/ordemcarga-viagem-notas.xml
--   stubs/run service OrdemCargaTMSSP.confirmarOrdemCarga stubs/exemplos/ordemcarga-confirmar.xml
--   stubs/run service OrdemCargaTMSSP.getInfoSeguro stubs/exemplos/ordemcarga-info-seguro.xml          (client's insurer)
--   stubs/run service OrdemCargaTMSSP.getInfoSeguro stubs/exemplos/ordemcarga-info-seguro-empresa.xml  (company's)
--   stubs/run service OrdemCargaTMSSP.cancelarOrdemCarga stubs/exemplos/ordemcarga-cancelar.xml
--   stubs/run service OrdemCargaTMSSP.cancelarOrdemCarga stubs/exemplos/ordemcarga-cancelar-afretada.xml
-- Erro: Não será possível cancelar a Viagem, pois existem afretamentos confirmados. ...
--   stubs/run service OrdemCargaTMSSP.gerarViagemNotas stubs/exemplos/ordemcarga-viagem-notas-sem-gerrisco.xml
-- Erro: Atributo 'codGerRisco' não informado.
--   solicitarAprovacao runs the Java module that TSIPAR HNZMODJAVASOLIC names; none is set here (nor is
--   there one in the repository):
--   stubs/run service OrdemCargaTMSSP.solicitarAprovacao stubs/exemplos/ordemcarga-aprovacao.xml
-- Erro: Parâmetro HNZMODJAVASOLIC não informado: nenhum módulo Java para executar.
-- Part 2, loading order 1: notes 3 and 4 added, confirmed, trip 3 made of it (toll by axle, freight by
-- tonne); loading order 5 made of CT-e 1003, then cancelled; loading order 4 confirmed and its trip (load
-- order 4) made in one step:
--   stubs/run service OrdemCargaTMSSP.atualizaOrdemCarregamento stubs/exemplos/ordemcarga-carregamento-atualizar.xml
--   stubs/run service OrdemCargaTMSSP.confirmarOrdemCarregamento stubs/exemplos/ordemcarga-carregamento-confirmar.xml
--   stubs/run service OrdemCargaTMSSP.gerarViagemOrdemCarregamento stubs/exemplos/ordemcarga-carregamento-viagem.xml
--   stubs/run service OrdemCargaTMSSP.gerarOrdemCarregamentoCte stubs/exemplos/ordemcarga-carregamento-cte.xml
--   stubs/run service OrdemCargaTMSSP.cancelarOrdemCarregamento stubs/exemplos/ordemcarga-carregamento-cancelar.xml
--   stubs/run service OrdemCargaTMSSP.cancelarOrdemCarregamento stubs/exemplos/ordemcarga-carregamento-cancelar-em-viagem.xml
-- Erro: Não será possível cancelar pois está sendo utilizada na Viagem da empresa 1 e nro viagem 3.
--   stubs/run service OrdemCargaTMSSP.confirmarOrdemCarregamento stubs/exemplos/ordemcarga-carregamento-confirmar-pendente.xml
-- Erro: Ordem de carregamento possui solicitação de liberação pendente. Não será possível confirmar.
--   stubs/run service OrdemCargaTMSSP.confirmarOrdemCarregamento stubs/exemplos/ordemcarga-carregamento-confirmar-viagem.xml
-- Part 3, trip 3 of CT-e 1004 (company 1) and 1005 (company 2, so child load order 1 of company 2): the
-- child joins MDF-e trip 900, then a new MDF-e trip (901, driver 511) with the children's manifests:
--   stubs/run service OrdemCargaTMSSP.gerarViagemCte stubs/exemplos/ordemcarga-viagem-cte.xml
--   stubs/run service OrdemCargaTMSSP.vincularOrdemCargaFilha stubs/exemplos/ordemcarga-filha-vincular.xml
--   stubs/run save TmsConfiguracao CODCONF=1 EXIGECIOTTER=S
--   stubs/run service OrdemCargaTMSSP.criarManifestoOrdemCargaFilha stubs/exemplos/ordemcarga-filha-manifesto.xml
-- Erro: Para veículos de Terceiros é obrigatório o preenchimento do nro do CIOT para a geração MDF-e.
--   stubs/run save TmsConfiguracao CODCONF=1 EXIGECIOTTER=N
--   stubs/run service OrdemCargaTMSSP.criarManifestoOrdemCargaFilha stubs/exemplos/ordemcarga-filha-manifesto.xml
-- Part 4, trip 3 of notes 9 and 10 (freight and toll from the route); note 11 has no freight order:
--   stubs/run service OrdemCargaTMSSP.gerarViagem stubs/exemplos/ordemcarga-viagem.xml
--   stubs/run service OrdemCargaTMSSP.gerarViagem stubs/exemplos/ordemcarga-viagem-sem-pedido.xml
-- Erro: Não será possível gerar a viagem. Nota 4511 não possui pedido informado.
INSERT INTO TMSCONF (CODCONF, CODPRODSERVFRETE, CODPRODSERVSEGURO, CODPRODSERVPEDAGIO, DESVINCCANCVIAG, DECVLRFRETE)
VALUES (1, 900, 901, 902, 'S', 2);
INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (35, 'SP', 'SÃO PAULO'), (41, 'PR', 'PARANÁ');
INSERT INTO TSICID (CODCID, NOMECID, UF, CODMUNFIS) VALUES
    (10, 'CAMPINAS', 35, 3509502), (20, 'CURITIBA', 41, 4106902), (30, 'SOROCABA', 35, 3552205);
INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, CGC_CPF, CODCID, CEP, CLIENTE, MOTORISTA, CODPARCSEG, APOLICE, RESPONSAVELSEGURO) VALUES
    (500, 'CEREAIS ALFA', 'J', '11222333000181', 10, '13010000', 'S', 'N', 541, 'AP-2002', '5'),
    (501, 'ARMAZEM CAMPINAS', 'J', '22333444000172', 10, '13050000', 'N', 'N', NULL, NULL, NULL),
    (502, 'MOINHO SOROCABA', 'J', '33444555000163', 30, '18010000', 'N', 'N', NULL, NULL, NULL),
    (503, 'MOINHO CURITIBA', 'J', '44555666000154', 20, '80010000', 'N', 'N', NULL, NULL, NULL),
    (510, 'JOSE MOTORISTA', 'F', '52998224725', 10, '13020000', 'N', 'S', NULL, NULL, NULL),
    (511, 'PEDRO MOTORISTA', 'F', '11144477735', 20, '80020000', 'N', 'S', NULL, NULL, NULL),
    (520, 'CEREAIS BETA', 'J', '55666777000145', 10, '13030000', 'S', 'N', NULL, NULL, NULL),
    (530, 'GERENCIADORA RISCO', 'J', '66777888000136', 10, '13040000', 'N', 'N', NULL, NULL, NULL),
    (540, 'SEGURADORA EMPRESA', 'J', '77888999000127', 10, '13060000', 'N', 'N', NULL, NULL, NULL),
    (541, 'SEGURADORA CLIENTE', 'J', '88999000000118', 10, '13070000', 'N', 'N', NULL, NULL, NULL);
INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CODCID, CODPARCSEG, APOLICE, RESPONSAVELSEGURO) VALUES
    (1, 'TRANSPORTES EXEMPLO LTDA', 'TRANSPORTES EXEMPLO', 10, 540, 'AP-1001', '4'),
    (2, 'TRANSPORTES EXEMPLO PR LTDA', 'EXEMPLO PR', 20, 540, 'AP-1001', '4');
INSERT INTO TGFEMP (CODEMP, TPAMBMDFE) VALUES (1, '2'), (2, '2');
INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, ULTCOD, AUTOMATICO, CODMODDOC) VALUES ('TGFMDFE', 1, '1', 0, 'S', 58);
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, NCM, TPCARGAMDFE) VALUES
    (700, 'SOJA EM GRAOS', 'KG', '12019000', '01'), (900, 'FRETE', 'UN', NULL, NULL),
    (901, 'SEGURO', 'UN', NULL, NULL), (902, 'PEDAGIO', 'UN', NULL, NULL);
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, CTE) VALUES (2000, '2026-01-01', 'CONHECIMENTO DE TRANSPORTE', 'V', 'S');
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, CODCENCUS, CODTIPVEI, NUMEIXOS, PROPRIO, CODPARCPROPANTT) VALUES
    (801, 'OCA1B23', 'SCANIA R450', 'S', 30101, 1, 3, 'S', NULL),
    (802, 'OCA4C56', 'RANDON GRANELEIRA', 'S', 30101, NULL, 3, 'S', NULL),
    (803, 'OCT7D89', 'VOLVO FH 460', 'S', 30102, 1, 3, 'N', 511);
INSERT INTO TMSCMP (CODVEICULO, CARRETA1, CODMOTPRINC) VALUES (801, 802, 510), (803, NULL, 511);
INSERT INTO TGFROT (CODROTA, DESCRROTA, CODCIDORIG, CODCIDDEST, IDAEVOLTA, ATIVO) VALUES (100, 'CAMPINAS X CURITIBA', 10, 20, 'N', 'S');
INSERT INTO TGFSEQ (CODROTA, SEQUENCIA, CODCID) VALUES (100, 1, 30);
INSERT INTO TMSPED (NUPED, CODPROD, PESO, QUANTIDADE, ALTERAFRETE) VALUES (1, 700, 150000, 5000, 'N');
INSERT INTO TMSPEDROT (NUPED, SEQUENCIA, CODEMP, CODPARCCLI, CODPARCREM, CODPARCDEST, CODCIDORIGEM, CODCIDDESTINO, CODROTA,
    CODTIPOPER, CALCULARPOR, VLRFRETEEMPRESA, TIPOPESO, CALCULOPEDAGIO, VALORPEDAGIO, CALCULOPEDAGIOMOT, VALORPEDAGIOMOT)
VALUES (1, 1, 1, 500, 501, 503, 10, 20, 100, 2000, 'TN', 120, 'BRU', 'EIXO', 15.50, 'EIXO', 12);
-- Loading orders: 1 and 4 open, 2 waiting for a vehicle-type release, 3 loaded on load order 1.
INSERT INTO TMSORDCARREG (NUORDEM, CODEMP, CODEMPNEGOC, NUPED, SEQROTEIRO, CODVEICULO, CODTIPVEI, CODPARCMOT, CODPARCCLI,
    CODPARCREM, CODPARCDEST, CODCIDORIGEM, CODCIDDESTINO, CODPROD, PESOSAIDA, QUANTIDADESAIDA, VLRFRETE, DHCOLETA, STATUS, STATUSLIBTIPVEI) VALUES
    (1, 1, 1, 1, 1, 801, 1, 510, 500, 501, 503, 10, 20, 700, 27000, 900, 3000, '2026-03-02', NULL, NULL),
    (2, 1, 1, 1, 1, 803, 2, 511, 500, 501, 503, 10, 20, 700, 25000, 800, NULL, '2026-03-02', NULL, 'AGUARDANDO'),
    (3, 1, 1, 1, 1, 801, 1, 510, 500, 501, 503, 10, 20, 700, 20000, 700, NULL, '2026-02-20', 'CARR', NULL),
    (4, 1, 1, 1, 1, 801, 1, 510, 500, 501, 503, 10, 20, 700, 24000, 800, NULL, '2026-03-04', NULL, NULL);
-- Load order 1 (on loading order 3, with CT-e 1006) and load order 2 (a confirmed hiring).
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODVEICULO, CODPARCMOTORISTA, CODROTA, CODCIDORIGEM, CODCIDDESTINO, NUPED, SEQROTEIRO,
    NUORDEM, STATUS, PESOTOTAL) VALUES
    (1, 1, 801, 510, 100, 10, 20, 1, 1, 3, 'INCLUSO', 20000),
    (1, 2, 803, 511, 100, 10, 20, 1, 1, NULL, 'INCLUSO', 25000);
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS) VALUES (1, 2, 1, 'CONFIRMADO');
-- The CT-e: company 1 but 1005 (company 2); 1006 is on load order 1.
INSERT INTO TGFCAB (NUNOTA, CODEMP, NUMNOTA, SERIENOTA, CODTIPOPER, DHTIPOPER, TIPMOV, DTNEG, CODPARC, CODPARCREMETENTE, CODPARCDEST,
    CODCIDINICTE, CODCIDFIMCTE, CODPRODPRED, STATUSNOTA, STATUSCTE, VLRNOTA, ORDEMCARGA) VALUES
    (1001, 1, 101, '1', 2000, '2026-01-01', 'V', '2026-03-02', 500, 501, 502, 10, 30, 700, 'L', 'A', 1062, NULL),
    (1002, 1, 102, '1', 2000, '2026-01-01', 'V', '2026-03-02', 500, 501, 503, 10, 20, 700, 'L', 'A', 2536.50, NULL),
    (1003, 1, 103, '1', 2000, '2026-01-01', 'V', '2026-03-02', 500, 501, 503, 10, 20, 700, 'L', 'A', 1800, NULL),
    (1004, 1, 104, '1', 2000, '2026-01-01', 'V', '2026-03-02', 500, 501, 503, 10, 20, 700, 'L', 'A', 2100, NULL),
    (1005, 2, 201, '1', 2000, '2026-01-01', 'V', '2026-03-02', 500, 501, 503, 10, 20, 700, 'L', 'A', 1500, NULL),
    (1006, 1, 106, '1', 2000, '2026-01-01', 'V', '2026-02-20', 500, 501, 503, 10, 20, 700, 'A', NULL, 2400, 1);
INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, VLRREPRED, VLRSUBST, VLRIPI) VALUES
    (1001, 1, 900, 'UN', 1, 1000, 1000, 0, 0, 0, 0), (1001, 2, 901, 'UN', 1, 62, 62, 0, 0, 0, 0),
    (1002, 1, 900, 'UN', 1, 2400, 2400, 0, 0, 0, 0), (1002, 2, 901, 'UN', 1, 90, 90, 0, 0, 0, 0),
    (1002, 3, 902, 'UN', 1, 46.50, 46.50, 0, 0, 0, 0),
    (1003, 1, 900, 'UN', 1, 1800, 1800, 0, 0, 0, 0),
    (1004, 1, 900, 'UN', 1, 2000, 2000, 0, 0, 0, 0), (1004, 2, 902, 'UN', 1, 100, 100, 0, 0, 0, 0),
    (1005, 1, 900, 'UN', 1, 1500, 1500, 0, 0, 0, 0),
    (1006, 1, 900, 'UN', 1, 2400, 2400, 0, 0, 0, 0);
INSERT INTO TGFNCT (NUNOTA, NROUNICO, NUMERO, SERIE, CHAVENFE, DTEMISSAO, CODPARCREM, CODPARCDEST, PESO, QTDVOL, VLRNOTA) VALUES
    (1001, '1', 4501, '1', '35260322333444000172550010000045011000045011', '2026-03-01', 501, 502, 12000, 400, 30000),
    (1002, '2', 4502, '1', '35260322333444000172550010000045021000045021', '2026-03-01', 501, 503, 18000, 600, 45000),
    (1003, '5', 4505, '1', '35260322333444000172550010000045051000045051', '2026-03-01', 501, 503, 15000, 500, 36000),
    (1004, '7', 4507, '1', '35260322333444000172550010000045071000045071', '2026-03-01', 501, 503, 16000, 550, 38000),
    (1005, '8', 4508, '1', '35260322333444000172550010000045081000045081', '2026-03-01', 501, 503, 11000, 350, 27000),
    (1006, '6', 4506, '1', '35260322333444000172550010000045061000045061', '2026-02-19', 501, 503, 20000, 700, 48000);
INSERT INTO TMSNOTAS (NROUNICO, NUMNOTA, SERIE, CHAVENFE, DHEMIS, NUNOTACTE, NUPED, SEQROTEIRO, NUORDEM, CODEMP, ORDEMCARGA,
    CODPARCREM, CODPARCDEST, PESOTOT, PESOLIQ, VLRNOTA, QTDVOL, QTDM3) VALUES
    (1, 4501, '1', '35260322333444000172550010000045011000045011', '2026-03-01', 1001, 1, 1, NULL, NULL, NULL, 501, 502, 12000, 11800, 30000, 400, 20),
    (2, 4502, '1', '35260322333444000172550010000045021000045021', '2026-03-01', 1002, 1, 1, NULL, NULL, NULL, 501, 503, 18000, 17700, 45000, 600, 30),
    (3, 4503, '1', '35260322333444000172550010000045031000045031', '2026-03-01', NULL, NULL, NULL, NULL, NULL, NULL, 501, 503, 13000, 12800, 32000, 450, 22),
    (4, 4504, '1', '35260322333444000172550010000045041000045041', '2026-03-01', NULL, NULL, NULL, NULL, NULL, NULL, 501, 503, 14000, 13800, 34000, 450, 23),
    (5, 4505, '1', '35260322333444000172550010000045051000045051', '2026-03-01', 1003, 1, 1, NULL, NULL, NULL, 501, 503, 15000, 14800, 36000, 500, 25),
    (6, 4506, '1', '35260322333444000172550010000045061000045061', '2026-02-19', 1006, 1, 1, 3, 1, 1, 501, 503, 20000, 19700, 48000, 700, 33),
    (7, 4507, '1', '35260322333444000172550010000045071000045071', '2026-03-01', 1004, 1, 1, NULL, NULL, NULL, 501, 503, 16000, 15800, 38000, 550, 27),
    (8, 4508, '1', '35260322333444000172550010000045081000045081', '2026-03-01', 1005, 1, 1, NULL, NULL, NULL, 501, 503, 11000, 10800, 27000, 350, 18),
    (9, 4509, '1', '35260322333444000172550010000045091000045091', '2026-03-01', NULL, 1, 1, NULL, NULL, NULL, 501, 503, 10000, 9800, 25000, 300, 17),
    (10, 4510, '1', '35260322333444000172550010000045101000045101', '2026-03-01', NULL, 1, 1, NULL, NULL, NULL, 501, 502, 8000, 7900, 20000, 250, 13),
    (11, 4511, '1', '35260322333444000172550010000045111000045111', '2026-03-01', NULL, NULL, NULL, NULL, NULL, NULL, 501, 503, 9000, 8900, 22000, 280, 15);
-- Delivery follow-up of CT-e 1001 (no load order yet) and of CT-e 1006 (load order 1).
INSERT INTO TMSCAL (CODCAL, NUNOTA, CODEMP, ORDEMCARGA, CODMOTORISTA, CODVEICULO) VALUES (1, 1001, 1, NULL, NULL, NULL), (2, 1006, 1, 1, 510, 801);
INSERT INTO TMSCMPCTE (CODEMP, ORDEMCARGA, NUNOTA) VALUES (1, 1, 1006);
-- MDF-e trip 900 of company 2 (a child load order joins it).
INSERT INTO TGFVIA (NUVIAG, CODEMP, CODVEIPRIN, SERIE, TIPAMB, TIPMODALMDFE) VALUES (900, 2, 803, '1', '2', '1');
