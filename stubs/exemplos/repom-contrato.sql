-- IntegracaoSP Repom freight contracts (validarAberturaContratoRepom, emiteContratoRepom,
-- autorizaPagamentoRepom, cancelarContratoRepom, interromperContratoRepom) and
-- FechamentoViagemTMSSP.pagarSaldoCIOTRepom. Company 1 (Repom branch 10), client 4321 on the
-- homologation host. Three hired trips (load orders 1, 2, 3 of company 1, hiring 1 each) from
-- Campinas to Curitiba on route 20 (Repom route 555, path 1), tractor ABC1D23 with trailer
-- CAR2E45 of owner 201, driver 200, one CT-e each; hiring: freight 3000.00, advance 1200.00
-- (card), balance 1800.00, each part with its payable title (TGFFIN 5101/5102, 5201/5202,
-- 5301/5302). Trip 1 is closed (TmsFechamentoViagem 1, STATUS F) with its balance title at 1750.00:
-- paying the balance first sends the 50.00 difference to Repom as a Debito movement (IncluiMovimento,
-- item CODITEMDESCREPOM 9), then settles the contract (QuitaContrato). Operation 432101.
--   stubs/run sql stubs/exemplos/repom-contrato.sql
--   stubs/run service IntegracaoSP.validarAberturaContratoRepom stubs/exemplos/repom-contrato-1.xml
--   stubs/run service IntegracaoSP.emiteContratoRepom stubs/exemplos/repom-contrato-1.xml
--       (contract 4321000001, CIOT 004321000001 on the hiring and payment 1; title 5101 settled)
--   stubs/run service IntegracaoSP.autorizaPagamentoRepom stubs/exemplos/repom-contrato-1.xml
--   stubs/run service IntegracaoSP.comprarPedagioCartaoRepom stubs/exemplos/repom-contrato-1.xml
--       (empty body in the first commit: answers nothing)
--   stubs/run service FechamentoViagemTMSSP.pagarSaldoCIOTRepom stubs/exemplos/repom-contrato-saldo.xml
--       (the question; with repom-contrato-saldo-pagar.xml, podePagar="S": balance 5102 settled,
--       closing STATUS P, hiring STATUSPGTO CR)
--   stubs/run service IntegracaoSP.emiteContratoRepom stubs/exemplos/repom-contrato-2.xml
--   stubs/run service IntegracaoSP.cancelarContratoRepom stubs/exemplos/repom-contrato-2.xml
--       (STATUSPGTO CC, payment DHCANCELA, advance 5201 reversed)
--   stubs/run service IntegracaoSP.emiteContratoRepom stubs/exemplos/repom-contrato-3.xml
--   stubs/run service IntegracaoSP.interromperContratoRepom stubs/exemplos/repom-contrato-3.xml
--       (STATUSPGTO CI, payment PROTOCOLOINTERRUP and MENSAGEM; Repom recovers 0.00. The advance 5301 is
--       reversed, then only the recovered value is to be settled on it with the rest left pending, a
--       partial settlement the host stand-in does not do: the reply tells of it after the protocol and
--       5301 stays open)
INSERT INTO TMSCONF (CODCONF, CODCLIENTEREP, ASSINATURAREP, AMBIENTEREP, IMPXMLLOGREP, EXIGEFINAFRE, USAREPOMCONT,
    CODCTABCOINTBAIREPOM, CODTIPTITREPOM, CODTIPOPERBAIREPOM, CODITEMDESCREPOM)
VALUES (1, '4321', 'ASSINATURA-EXEMPLO-0001', 'H', 'N', 'S', 'N', 1, 30, 1400, 9);
INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, CODEMPREPOM) VALUES (1, 'TRANSPORTES EXEMPLO LTDA', '10');
INSERT INTO TSIBCO (CODBCO) VALUES (1);
INSERT INTO TSICTA (CODCTABCOINT, CODBCO) VALUES (1, 1);
INSERT INTO TSICID (CODCID, NOMECID, CODMUNFIS) VALUES (1, 'Campinas', 3509502);
INSERT INTO TSICID (CODCID, NOMECID, CODMUNFIS) VALUES (2, 'Curitiba', 4106902);
INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, CGC_CPF, CODCID, CEP) VALUES
    (100, 'REMETENTE', 'REMETENTE EXEMPLO S.A.', '11222333000181', 1, '13010000'),
    (101, 'DESTINATARIO', 'DESTINATARIO EXEMPLO LTDA', '44555666000172', 2, '80010000'),
    (200, 'MOTORISTA', 'JOAO MOTORISTA', '12345678909', 1, '13020000'),
    (201, 'PROPRIETARIO', 'PEDRO PROPRIETARIO', '98765432100', 1, '13030000');
UPDATE TGFPAR SET RNTRC = '12345678' WHERE CODPARC = 201;
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, PROPRIO, CODPARCPROPANTT, NUMEIXOS) VALUES
    (700, 'ABC1D23', 'SCANIA R450', 'S', 'N', 201, 3),
    (701, 'CAR2E45', 'RANDON SR', 'S', 'N', 201, 3);
INSERT INTO TGFROT (CODROTA, DESCRROTA, CODCIDORIG, CODCIDDEST, CODROTAREPOM, CODPERCURSOREPOM, DISTANCIA)
VALUES (20, 'CAMPINAS - CURITIBA', 1, 2, 555, 1, 410);
INSERT INTO TGFVOL (CODVOL, DESCRVOL, UNIDADEREPOM) VALUES ('SC', 'SACO', '2');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, NCM, TIPCARGAREPOM) VALUES (300, 'MILHO EM GRAOS', '10059010', '1');
INSERT INTO TMSPED (NUPED, CODPROD, CODVOLMERC) VALUES (50, 300, 'SC');
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODVEICULO, CODVEI1, CODROTA, CODPARCMOTORISTA, CODPARCREM, CODPARCDEST, CODPROD,
    NUPED, CODCIDORIGEM, CODCIDDESTINO, PESOTOTAL, QTDTOT, STATUS)
SELECT 1, N, 700, 701, 20, 200, 100, 101, 300, 50, 1, 2, 27000, 450, 'A' FROM generate_series(1, 3) AS N;
INSERT INTO TGFCAB (NUNOTA, CODEMP, ORDEMCARGA, NUMNOTA, SERIENOTA, STATUSCTE, TIPMOV, STATUSNOTA, CODPARC, VLRNOTA)
SELECT 1000 + N, 1, N, 100 + N, '1', 'A', 'V', 'L', 100, 3000 FROM generate_series(1, 3) AS N;
INSERT INTO TGFNCT (NUNOTA, NROUNICO, NUMERO, SERIE, CODPARCREM, CODPARCDEST, VLRNOTA)
SELECT 1000 + N, 1, 9000 + N, '1', 100, 101, 48000 FROM generate_series(1, 3) AS N;
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS, CODPARC, VLRFRTACERT, VLRADIANT, VLRSALDOFRETE, VLRPEDAGIO,
    FORMAPGTOADIANT, NROCARTAOADIANT)
SELECT 1, N, 1, 'CONFIRMADO', 201, 3000, 1200, 1800, 0, 'C', '6037000012345678' FROM generate_series(1, 3) AS N;
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, NUFIN, TIPOPER, VALOR)
SELECT 1, N, 1, 1, 2, 5001 + 100 * N, 'SOMAR', 1200 FROM generate_series(1, 3) AS N
UNION ALL
SELECT 1, N, 1, 2, 3, 5002 + 100 * N, 'SOMAR', 1800 FROM generate_series(1, 3) AS N;
INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, VLRDESDOB, DTNEG, DTVENC, CODTIPTIT, ORDEMCARGA, HISTORICO)
SELECT 5001 + 100 * N, 1, 201, -1, 1200, TIMESTAMP '2026-03-02', TIMESTAMP '2026-03-02', 1, N, 'ADIANTAMENTO AFRETAMENTO' FROM generate_series(1, 3) AS N
UNION ALL
SELECT 5002 + 100 * N, 1, 201, -1, CASE N WHEN 1 THEN 1750 ELSE 1800 END, TIMESTAMP '2026-03-02', TIMESTAMP '2026-03-30', 1, N, 'SALDO AFRETAMENTO' FROM generate_series(1, 3) AS N;
INSERT INTO TMSFECHVIAG (CODFECHAMENTO, CODEMP, ORDEMCARGA, CODAFT, STATUS) VALUES (1, 1, 1, 1, 'F');
