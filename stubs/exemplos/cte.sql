-- Freight values, CT-e / NFS-e and the freight quote (OrdemCargaTMSSP, CotacaoFreteSP), on the rows of
-- ordemcarga.sql. Order 2, route 1 (client 520, sender 501 in Campinas) prices the company's freight note by
-- note on distribution table 1 (TFD: Campinas -> Curitiba 0.09/kg up to 20 t, Campinas -> Campinas 0.04/kg,
-- Campinas -> other SP cities the greater of weight and volume bands), the driver's by price table 1 (TF,
-- 70.00 per tonne up to 20 t, 65.00 above), a 0.2% ad valorem (at least 50.00), the toll 15.50 per axle shared
-- by weight; CT-e by operation type 2100 (ICMS 12%: SP's rate), NFS-e by 2200 (ISS 5%: Campinas' rate), each
-- tax shown on its own item. Trip 10 (vehicle 803, 3 axles, driver 511) carries notes 21 (18 t to Curitiba)
-- and 22 (8 t to a Campinas bakery); notes 23 (12 t to Curitiba) and 24 (8 t, 20 m3 to Sorocaba) have no trip.
-- Order 3 is the quotes' model order. Each part starts from fresh rows:
--   stubs/run init
--   stubs/run sql stubs/exemplos/ordemcarga.sql
--   stubs/run sql stubs/exemplos/cte.sql
-- Part 1, the trip's values (freight 1,620.00 + 320.00, toll 46.50, driver's toll 36.00), the driver's freight
-- of 26 t (1,690.00), its CT-e (note 21) and NFS-e (note 22), a CT-e's values changed, then loaded as the
-- screen does:
--   stubs/run service OrdemCargaTMSSP.calculaValoresFrete stubs/exemplos/cte-valores-frete.xml
--   stubs/run service OrdemCargaTMSSP.calcularValorFreteMotorista stubs/exemplos/cte-frete-motorista.xml
--   stubs/run service OrdemCargaTMSSP.gerarCteNfse stubs/exemplos/cte-gerar-viagem.xml
--   stubs/run service OrdemCargaTMSSP.getDadosCte stubs/exemplos/cte-dados.xml
--   stubs/run service OrdemCargaTMSSP.alterarDadosCte stubs/exemplos/cte-alterar.xml
--   stubs/run service OrdemCargaTMSSP.alterarDadosCte stubs/exemplos/cte-alterar-nfse.xml   (NFS-e 1008: freight 400.00, ISS 20.00)
--   stubs/run load CabecalhoNota 1007
-- Part 2, one CT-e per recipient of notes 23 and 24 (1,080.00 and 600.00):
--   stubs/run service OrdemCargaTMSSP.gerarCteNotas stubs/exemplos/cte-gerar-notas.xml
-- (notes of two routes, each priced by its own: cte-notas-dois-roteiros.sql; the driver's freight by a
-- distribution table: cte-frete-motorista-tfd.sql; the trip's freight shared by goods value: cte-rateio-valor.sql)
-- Part 3, the NF-e import for CT-e: an uploaded NF-e XML (two items) and the system's NF-e 1000 read as the
-- screen shows them, then the uploaded one imported onto trip 10 with its items:
--   stubs/run service OrdemCargaTMSSP.processarNotaFiscalParaCte stubs/exemplos/nfe-processar.xml NFE=stubs/exemplos/nfe-soja.xml
--   stubs/run service OrdemCargaTMSSP.processarNotaFiscalParaCte stubs/exemplos/nfe-sistema.xml
--   stubs/run service OrdemCargaTMSSP.importarNFe stubs/exemplos/nfe-importar.xml
-- and a NOTFIS 3.1 file of two notes (to Sorocaba, on vehicle OCT7D89) read the same way:
--   stubs/run service OrdemCargaTMSSP.processarNotaFiscalParaCte stubs/exemplos/nfe-notfis.xml NOTFIS=stubs/exemplos/nfe-notfis31.txt
-- Part 4, freight quotes on the model order's table (8 t: 800.00 + 60.00 ad valorem; 34 t: 2,400.00 + 280.00
-- excess + 140.00), the order made from the model order, the quote mailed to two addresses:
--   stubs/run service CotacaoFreteSP.calcularValorFrete stubs/exemplos/cotacao-frete-8t.xml     (<vlrFrete>860.00</vlrFrete>)
--   stubs/run service CotacaoFreteSP.calcularValorFrete stubs/exemplos/cotacao-frete-34t.xml    (<vlrFrete>2820.00</vlrFrete>)
--   stubs/run service CotacaoFreteSP.calcularValorFrete stubs/exemplos/cotacao-frete-sem-peso.xml
-- Erro: ERROR: Informe o valor da mercadoria e o peso para calcular o frete.
--   stubs/run service CotacaoFreteSP.gerarPedido stubs/exemplos/cotacao-pedido.xml              (<nuPed>4</nuPed>)
--   stubs/run service CotacaoFreteSP.enviarEmail stubs/exemplos/cotacao-email.xml
UPDATE TMSCONF SET CODPRODSERVICMS = 903, CODPRODSERVISS = 904, CODPRODSERVFRETENFSE = 905, CODPRODSERVADVALOREM = 906,
    CODTIPVENDA = 10, CODTIPVENDANFSE = 10, NUPEDMOD = 3, GERARMAISCTEVIAGEM = 'S' WHERE CODCONF = 1;
UPDATE TSIUFS SET ALIQICMS = 12 WHERE CODUF IN (35, 41);
UPDATE TSICID SET ALIQISS = 5 WHERE CODCID = 10;
UPDATE TGFPRO SET DECQTD = 2, DECVLR = 2 WHERE CODPROD IN (900, 901, 902);
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, DECQTD, DECVLR) VALUES
    (903, 'ICMS', 'UN', 2, 2), (904, 'ISS', 'UN', 2, 2), (905, 'FRETE MUNICIPAL', 'UN', 2, 2), (906, 'AD VALOREM', 'UN', 2, 2);
INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, CGC_CPF, CODCID, CEP, CLIENTE, MOTORISTA) VALUES
    (504, 'PANIFICADORA CAMPINAS', 'J', '99000111000109', 10, '13080000', 'N', 'N');
-- CTE / NFSE N: the operation issues a CT-e / an NFS-e.
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, CTE, NFSE) VALUES
    (2100, '2026-01-01', 'CT-E INTERMUNICIPAL', 'V', 'N', NULL), (2200, '2026-01-01', 'NFS-E MUNICIPAL', 'V', NULL, 'N');
INSERT INTO TMSTABFRETE (CODTAB, DESCRICAO, TIPOCALFRETE, TIPOVLRFRETE) VALUES (1, 'MOTORISTA POR PESO', 'P', 'TN');
INSERT INTO TMSTABPRECO (CODTAB, SEQUENCIA, PESOINI, PESOFIN, VLRFRETEMOT, VLRFRETEEMP) VALUES
    (1, 1, 0, 20000, 70, 110), (1, 2, 20000.0001, 100000, 65, 100);
INSERT INTO TMSTABFRETEDIST (CODTABELA, DESCRICAO, STATUS) VALUES (1, 'DISTRIBUICAO SP PR', 'A');
INSERT INTO TMSTABFRETEROTA (CODTABELA, SEQROTA, CODCIDORIG, CODCIDDEST, CODUFDEST, TIPO, VLRFRETEMIN) VALUES
    (1, 1, 10, 20, NULL, 'FAIPE', 800), (1, 2, 10, 10, NULL, 'FAIPE', 150), (1, 3, 10, NULL, 35, 'MAIPV', 300);
INSERT INTO TMSTABFRETEPESO (CODTABELA, SEQROTA, SEQUENCIA, LIMITEPESO, VLRFIXO, VLRPESO, VLREXCEDENTEPESO) VALUES
    (1, 1, 1, 10000, NULL, 0.10, NULL), (1, 1, 2, 20000, NULL, 0.09, NULL), (1, 1, 3, 30000, NULL, 0.08, 0.07),
    (1, 2, 1, 5000, 200, NULL, NULL), (1, 2, 2, 15000, NULL, 0.04, NULL),
    (1, 3, 1, 10000, NULL, 0.06, NULL), (1, 3, 2, 30000, NULL, 0.05, 0.045);
INSERT INTO TMSTABFRETEVOL (CODTABELA, SEQROTA, SEQUENCIA, LIMITEVOL, VLRFIXO, VLRVOL) VALUES (1, 3, 1, 0.05, NULL, 30000);
INSERT INTO TMSPED (NUPED, CODPROD, PESO, QUANTIDADE, CODVOLQTD, ALTERAFRETE) VALUES
    (2, 700, 100000, 100000, 'KG', 'N'), (3, 700, 0, 0, 'KG', 'N');
INSERT INTO TMSPEDROT (NUPED, SEQUENCIA, CODEMP, CODPARCCLI, CODPARCREM, CODCIDORIGEM, CODCIDDESTINO, CODTIPOPER, CODTIPOPERNFSE,
    SERIE, SERIENFSE, CODNAT, CALCULARPOR, CODTABFRETEDIST, CALCULARFRETEMOTPOR, CODTAB, TIPOPESO, PERCADVALOREM, VLRADVALOREM,
    CALCULOPEDAGIO, VALORPEDAGIO, CALCULOPEDAGIOMOT, VALORPEDAGIOMOT, TIPRATPEDAG, USAREMDESTROT) VALUES
    (2, 1, 1, 520, 501, 10, 20, 2100, 2200, '1', 'A', 10101, 'TFD', 1, 'TF', 1, 'BRU', 0.2, 50, 'EIXO', 15.50, 'EIXO', 12, 'P', 'S'),
    (3, 1, 1, NULL, NULL, NULL, NULL, 2100, 2200, '1', 'A', 10101, 'TFD', 1, 'TF', 1, 'BRU', 0.2, 50, 'EIXO', 15.50, 'EIXO', 12, 'P', 'S');
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODEMPNEGOC, CODVEICULO, CODPARCMOTORISTA, CODPARCCLI, CODCIDORIGEM, CODCIDDESTINO, CODPROD,
    CODNAT, CODCENCUS, CODTIPVEI, NUPED, SEQROTEIRO, STATUS, PESOTOTAL, VLRFRETE, DHPREVCGD) VALUES
    (1, 10, 1, 803, 511, 520, 10, 20, 700, 10101, 30102, 1, 2, 1, 'CONFIRMADO', 26000, 1940, '2026-03-12');
INSERT INTO TMSNOTAS (NROUNICO, NUMNOTA, SERIE, CHAVENFE, DHEMIS, DTPREVENT, NUPED, SEQROTEIRO, CODEMP, ORDEMCARGA,
    CODPARCREM, CODPARCDEST, PESOTOT, PESOLIQ, VLRNOTA, QTDVOL, QTDM3) VALUES
    (21, 4521, '1', '35260322333444000172550010000045211000045211', '2026-03-10', '2026-03-12', 2, 1, 1, 10, 501, 503, 18000, 17800, 45000, 600, 30),
    (22, 4522, '1', '35260322333444000172550010000045221000045221', '2026-03-10', '2026-03-11', 2, 1, 1, 10, 501, 504, 8000, 7900, 20000, 250, 13),
    (23, 4523, '1', '35260322333444000172550010000045231000045231', '2026-03-10', NULL, 2, 1, NULL, NULL, 501, 503, 12000, 11800, 30000, 400, 20),
    (24, 4524, '1', '35260322333444000172550010000045241000045241', '2026-03-10', NULL, 2, 1, NULL, NULL, 501, 502, 8000, 7900, 20000, 250, 20);
-- The preferences of the NF-e import for CT-e (everyone's): gross and net weight in KG, volumes in units,
-- delivery forecast today, the note's first product as the predominant one, CT-e operation type 2100.
INSERT INTO TSICONFREC (CHAVE, CODUSU, CONFIG) VALUES ('br.com.meldaria.mgecom.mov.selecaodedocumento.prefimportacaonfeparacte.config', 0,
    '<preferencias><UNIDADEPESOBRUTO>KG</UNIDADEPESOBRUTO><TIPOMEDIDAPESOBRUTO>PESO BRUTO</TIPOMEDIDAPESOBRUTO><UNIDADEPESOLIQ>KG</UNIDADEPESOLIQ><TIPOMEDIDAPESOLIQ>PESO LIQUIDO</TIPOMEDIDAPESOLIQ><UNIDADEVOL>03</UNIDADEVOL><TIPOMEDIDAVOL>VOLUMES</TIPOMEDIDAVOL><PREVISAOENTREGA>A</PREVISAOENTREGA><PRODPREDOMINANTE>P</PRODPREDOMINANTE><CODTIPOP>2100</CODTIPOP><CODTIPNEG>10</CODTIPNEG><TOMADORSERVICO>R</TOMADORSERVICO></preferencias>');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, LOGICO) VALUES
    ('com.importacao.nfe.usa.numnota.financeiro', 0, 'Importação de NF-e: número da nota no financeiro', 'L', 'N');
-- NF-e 1000 issued by company 1 (CNPJ 12345678000195) to 503, CIF, on vehicle 803: 12 t of soya, two items.
UPDATE TSIEMP SET CGC = '12345678000195' WHERE CODEMP = 1;
INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, CGC_CPF, CODCID, CEP, CLIENTE, MOTORISTA) VALUES
    (505, 'TRANSPORTES EXEMPLO LTDA', 'J', '12345678000195', 10, '13010000', 'N', 'N');
INSERT INTO TGFCAB (NUNOTA, CODEMP, NUMNOTA, SERIENOTA, CODTIPOPER, DHTIPOPER, TIPMOV, DTNEG, CODPARC, CHAVENFE, CIF_FOB,
    CODVEICULO, CODPRODPRED, PESOBRUTO, STATUSNOTA, VLRNOTA, BASEICMS, VLRICMS, OBSERVACAO) VALUES
    (1000, 1, 880, '2', NULL, NULL, 'V', '2026-03-14', 503, '35260312345678000195550020000008801000008809', 'C',
     803, 700, 12050, 'L', 30000, 30000, 3600, 'Venda de soja, entrega em Curitiba.');
INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT, VLRTOT, CODCFO) VALUES
    (1000, 1, 700, 'KG', 8000, 2.50, 20000, 6101), (1000, 2, 700, 'KG', 4000, 2.50, 10000, 6101);
