-- Trip-closing cheques (FechamentoViagemTMSSP), after ordemcarga.sql and afretamento.sql: load order 13 of
-- vehicle 803 (owner and driver 511) was hired (confirmed); its closing 10 is closed (F), with two open
-- payables of owner 511: the balance, title 9101 of 4000.00, and the unloading, title 9102 of 250.00. They are
-- paid with two cheques from account 5 (bank 341), 2500.00 and 1750.00 to the owner, settled at
-- once (baixarAutomatico): the titles are renegotiated into the cheques' titles 9103 and 9104. Closing 11
-- (load order 14) is still open. Cheques are dated as sent (INFORMADATACHEQUE S), between 100.00 and 5000.00.
--   stubs/run init
--   stubs/run sql stubs/exemplos/ordemcarga.sql
--   stubs/run sql stubs/exemplos/afretamento.sql
--   stubs/run sql stubs/exemplos/cheques.sql
--   stubs/run service FechamentoViagemTMSSP.getFinanceirosChequeFechamento stubs/exemplos/cheques-fechamento.xml
--   stubs/run service FechamentoViagemTMSSP.imprimirChequesFechamento stubs/exemplos/cheques-imprimir.xml
-- Reprinting cheque 000201 (title 9103) needs a release: the first call asks the user for the reason, the
-- second (with it) files the release (TSILIB, event 1005); the release approved (cheques-liberar.sql, as the
-- host's release screen does), the cheque is printed again:
--   stubs/run service FechamentoViagemTMSSP.reimprimirCheque stubs/exemplos/cheques-reimprimir.xml
--   stubs/run service FechamentoViagemTMSSP.reimprimirCheque stubs/exemplos/cheques-reimprimir-motivo.xml
--   stubs/run service FechamentoViagemTMSSP.reimprimirCheque stubs/exemplos/cheques-reimprimir.xml
--   stubs/run sql stubs/exemplos/cheques-liberar.sql
--   stubs/run service FechamentoViagemTMSSP.reimprimirCheque stubs/exemplos/cheques-reimprimir.xml
-- Cancelling cheque 000202 (title 9104) likewise (event 1006, EVENTOLIBCANCH): once approved, its settlement is
-- reversed and the title is open again:
--   stubs/run service FechamentoViagemTMSSP.cancelarCheque stubs/exemplos/cheques-cancelar-motivo.xml
--   stubs/run sql stubs/exemplos/cheques-liberar.sql
--   stubs/run service FechamentoViagemTMSSP.cancelarCheque stubs/exemplos/cheques-cancelar.xml
-- Refusals: closing 11 is not closed; title 9101 was renegotiated (not a cheque, not settled):
--   stubs/run service FechamentoViagemTMSSP.getFinanceirosChequeFechamento stubs/exemplos/cheques-fechamento-aberto.xml
-- Erro: Viagem ainda não esta fehada. Realize o fechamento da viagem para emitir o cheque.
--   stubs/run service FechamentoViagemTMSSP.cancelarCheque stubs/exemplos/cheques-cancelar-nao-baixado.xml
-- Erro: Financeiro não está baixado. Utilize a opção de emitir cheque.
UPDATE TMSCONF SET CODLANCCHEQUE = 12, CODTIPOPERCHEQUE = 1700, TIPODTIMPRESSA = '0', INFORMADATACHEQUE = 'S',
    GERARCOPIA = 'N', GRAVARNUMERACAO = 'N', EVENTOLIBCANCH = 1006
 WHERE CODCONF = 1;
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV) VALUES (1700, '2026-01-01', 'BAIXA POR CHEQUE', 'F');
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODVEICULO, CODPARCMOTORISTA, CODPARCPROPANTT, CODROTA, CODCIDORIGEM, CODCIDDESTINO,
    STATUS, PESOTOTAL, CODCENCUS, TIPOTRANSPORTADOR) VALUES
    (1, 13, 803, 511, 511, 100, 10, 20, 'CONFIRMADO', 20000, 30102, 'ETC'),
    (1, 14, 803, 511, 511, 100, 10, 20, 'CONFIRMADO', 18000, 30102, 'ETC');
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS, DHINCLUSAOAFRETAMENTO, VLRFRTACERT, VLRADIANT, VLRLIQ, VLRSALDOFRETE) VALUES
    (1, 13, 1, 'CONFIRMADO', '2026-02-10 08:00:00', 5250, 1000, 5250, 4250),
    (1, 14, 1, 'CONFIRMADO', '2026-02-12 08:00:00', 4000, 1000, 4000, 3000);
INSERT INTO TGFFIN (NUFIN, CODEMP, ORDEMCARGA, CODPARC, RECDESP, VLRDESDOB, DTNEG, DTVENC, HISTORICO, CODCENCUS, CODNAT,
    CODTIPTIT, PROVISAO) VALUES
    (9101, 1, 13, 511, -1, 4000, '2026-02-10', '2026-03-10', 'SALDO DE FRETE', 30102, 4010100, 1, 'N'),
    (9102, 1, 13, 511, -1, 250, '2026-02-10', '2026-03-10', 'DESCARGA', 30102, 4010100, 1, 'N');
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, VALOR, NUFIN, TIPOPER, TIPOVALOR) VALUES
    (1, 13, 1, 1, 3, 4000, 9101, 'SUBTRAIR', 'AUTOMATICO'),
    (1, 13, 1, 2, 11, 250, 9102, 'SOMAR', 'MANUAL');
INSERT INTO TMSFECHVIAG (CODFECHAMENTO, CODEMP, ORDEMCARGA, CODAFT, CODMOTORISTA, CODPARCPROPANTT, STATUS) VALUES
    (10, 1, 13, 1, 511, 511, 'F'),
    (11, 1, 14, 1, 511, 511, NULL);
