-- OrdemCargaListener (update, delete), TmsNotasListener, TmsOrdemCarregamentoListener, ItemNotaListener and
-- CabecalhoNotaListener (delete). Order 1, route 1 (USALIBTIPVEI S, no freight rule) and route 2 (freight
-- table 1, priced by vehicle type, with a price only for type 1); load order 1/1 on route 1 of order 1;
-- trip 7 with MDF-e 1 (its CT-e 5001: sender 200, recipient 210); loading order 50 with two release requests
-- (titles 900, 901 and their TSILIB rows); CT-e 5001 item 1 shared among two vehicles (TGFITERATV).
--   stubs/run sql stubs/exemplos/listeners-tms-notas.sql
--   stubs/run save TmsNotas CODEMP=1 ORDEMCARGA=1 NUMNOTA=4501 PESOTOT=8000 VLRNOTA=40000 QTDVOL=10 CODPARCREM=200 CODPARCDEST=210
--   stubs/run save TmsNotas CODEMP=1 ORDEMCARGA=1 NUMNOTA=4502 PESOTOT=4000 VLRNOTA=20000 QTDVOL=5 NUNOTACTE=5001
-- Each note gets NUPED 1 / SEQROTEIRO 1 of the load order; load order 1/1 gets PESOTOTAL 12000,
-- VLRMERCADORIA 60000, QTDTOT 15.
--   stubs/run save OrdemCarga CODEMP=1 ORDEMCARGA=2 NUVIAG=7
-- MDF-e 7/1 (STATUSMDFE 0) gets the product of the trip's heaviest load order (1/2, product 3001: DESCPROD,
-- NCM, EAN, TPCARGA) and the CEPs of its only CT-e's sender and recipient (CEPCAR, CEPDESCAR).
--   stubs/run delete ItemNota 5001 1              (the item's vehicle shares in TGFITERATV go)
--   stubs/run delete CabecalhoNota 5001
-- Note 4502 loses its NUNOTACTE (the listener turns the freight recalculation off: the totals stay).
--   stubs/run delete OrdemCarga 1 1
-- Its notes keep no reference to it (CODEMP and ORDEMCARGA cleared).
--   stubs/run save TmsOrdemCarregamento NUPED=1 SEQROTEIRO=1 CODVEICULO=620 CODTIPVEI=2
-- Cancelado com uma pergunta ao usuário: O Veículo informado é diferente do Tipo de Veículo da Ordem de
-- Carregamento, será gerado uma solicitação de liberação. Deseja continuar? (vehicle 620 is of type 1; the
-- save is undone. The answer is the session property ordem.pode.solicitar.liberacao, which nothing in the
-- add-on sets, so the request itself can't be made from here.)
--   stubs/run save TmsOrdemCarregamento NUPED=1 SEQROTEIRO=2 CODVEICULO=620 CODTIPVEI=2
-- Erro: Não foi localizado uma tabela de frete para o Tipo de Veículo '2-Truck'.
--   stubs/run save TmsOrdemCarregamento NUPED=1 SEQROTEIRO=2 CODVEICULO=620 CODTIPVEI=1   (saved)
--   stubs/run save TmsOrdemCarregamento NUORDEM=50 CODVEICULO=621
-- A new vehicle voids both releases: titles 900 / 901 and their TSILIB rows are removed and the keys cleared
-- (vehicle 621 is of the order's type 2, so no new request).
INSERT INTO TMSCONF (CODCONF) VALUES (1);
INSERT INTO TMSTIPVEI (CODTIPVEI, DESCRICAO) VALUES (1, 'Carreta'), (2, 'Truck');
INSERT INTO TMSTABFRETE (CODTAB, DESCRICAO, TIPOCALFRETE) VALUES (1, 'Por tipo de veículo', 'TV');
INSERT INTO TMSTABPRECO (CODTAB, SEQUENCIA, CODTIPVEI, VALOR) VALUES (1, 1, 1, 3500);
INSERT INTO TMSPED (NUPED, CODPROD, PESO) VALUES (1, 3001, 30000);
INSERT INTO TMSPEDROT (NUPED, SEQUENCIA, USALIBTIPVEI) VALUES (1, 1, 'S');
INSERT INTO TMSPEDROT (NUPED, SEQUENCIA, CALCULARPOR, CODTAB) VALUES (1, 2, 'TF', 1);
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, CODTIPVEI) VALUES
    (620, 'NOT1A20', 'SCANIA R450', 'S', 1), (621, 'NOT1A21', 'VOLVO FH 460', 'S', 2);
INSERT INTO TGFPRO (CODPROD, DESCRPROD, NCM, REFERENCIA, TPCARGAMDFE) VALUES (3001, 'SOJA EM GRAOS', '12019000', '7890000000011', '01');
INSERT INTO TGFPAR (CODPARC, NOMEPARC, CEP) VALUES (200, 'Remetente', '13010000'), (210, 'Destinatário', '01001000');
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, NUPED, SEQROTEIRO) VALUES (1, 1, 1, 1);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODPROD, PESOTOTAL) VALUES (1, 2, 3001, 25000);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODPROD, PESOTOTAL, NUVIAG) VALUES (1, 3, NULL, 5000, 7);
INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, CODEMP, STATUSMDFE) VALUES (7, 1, 1, '0');
INSERT INTO TGFCAB (NUNOTA, CODEMP, NUMNOTA, TIPMOV, CODPARCREMETENTE, CODPARCDEST) VALUES (5001, 1, 1234, 'V', 200, 210);
INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (5001, 1, 3001, 1);
INSERT INTO TGFITERATV (NUNOTA, SEQUENCIA, CODVEICULO, PERCRATEIO) VALUES (5001, 1, 620, 60), (5001, 1, 621, 40);
INSERT INTO TGFNMDF (NUVIAG, SEQMDFE, NUNOTA) VALUES (7, 1, 5001);
INSERT INTO TMSORDCARREG (NUORDEM, NUPED, SEQROTEIRO, CODVEICULO, CODTIPVEI, VLRFRETE, NUCHAVELIBTIPVEI, NUCHAVELIBMAXFRETE)
VALUES (50, 1, 1, 620, 2, 4200, 900, 901);
INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, VLRDESDOB, NUMNOTA) VALUES (900, 1, 0, 0, 50), (901, 1, 0, 0, 50);
INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL, VLRLIMITE, VLRATUAL, VLRLIBERADO) VALUES
    (900, 'TGFFIN', 1001, 0, 0, 0, 1, 1, 0),
    (901, 'TGFFIN', 1002, 0, 0, 0, 1, 1, 0);
