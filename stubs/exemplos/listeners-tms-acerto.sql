-- TmsAcertoViagemListener, TmsCartaFreteListener, TmsAfretamentoListener and TmsItensAfretamentoListener.
-- Driver 300 fuelled on 03/03 and 20/03/2025 (fuellings 1 and 2); settlement 10 is closed. Load order 1/1 is
-- open with hiring 1 (confirmed, two items: a manual and an automatic one); load order 1/2 is cancelled; load
-- order 1/3 has hiring 1, open, with one manual item.
--   stubs/run sql stubs/exemplos/listeners-tms-acerto.sql
--   stubs/run save TmsAcertoViagem CODMOTORISTA=300 DTINICIO=01/03/2025 DTFINAL=15/03/2025
-- Settlement 11; fuelling 1 (the one inside the period) is linked to it in TMSACVABT.
--   stubs/run save TmsAcertoViagem NUACERTO=10 DTFINAL=31/03/2025
-- Erro: Não é possível alterar acerto fechado. Nro do acerto: 10
--   stubs/run delete TmsAcertoViagem 10
-- Erro: Néo é possível remover acerto fechado.
--   stubs/run save TmsCartaFrete PESOSAIDA=25000 PESOCHEGADA=24900 VLRFRETEPPT=80 PERCTOLERANCIA=0.2 VLRMERCADORIA=50000 VLRADIANTAMENTO=500
-- VLRFRETE 1992.00 (24900 x 80 / 1000), PESOTOLERANCIA 50.00, VLRQUEBRAMERC 100.00 ((100 - 50) x 2.00),
-- VLRQUEBRAPESO 7.97, VLRSALDOFRETE 1384.03.
--   stubs/run save TmsCartaFrete PESOSAIDA=25000 VLRFRETEPPT=80
-- Erro: Cannot invoke "java.math.BigDecimal.multiply(java.math.BigDecimal)" because ... asBigDecimal(String)" is null
-- (no arrival weight yet: TmsCartaFreteListener ~46 multiplies PESOCHEGADA as it is; left as written).
--   stubs/run save TmsAfretamento CODEMP=1 ORDEMCARGA=2 CODAFT=1
-- Erro: Ação não permitida. Não é possível inserir afretamento para Viagem Cancelada.
--   stubs/run save TmsAfretamento CODEMP=1 ORDEMCARGA=3 CODAFT=1 FORMAPGTOADIANT=D CODBCOADIANT=1
-- Erro: Foi indicado a forma de pagamento Depósito para o adiantamento. Mas não foi informado os dados da conta ...
--   stubs/run save TmsAfretamento CODEMP=1 ORDEMCARGA=3 CODAFT=1 FORMAPGTOSALDO=C
-- Erro: Foi indicado a forma de pagamento Cartão para o saldo. Mas não foi informado o número do cartão ...
--   stubs/run save TmsItensAfretamento CODEMP=1 ORDEMCARGA=1 CODAFT=1 CODTIPCOB=1 TIPOVALOR=MANUAL VALOR=50
-- Erro: Ação não permitida. Não é possível alterar ou excluir afretamento confirmado.
--   stubs/run delete TmsItensAfretamento 1 1 1 2
-- Erro: Ação não permitida. Não é possível inserir, alterar ou excluir itens de afretamento cujo tipo de valor é Automático.
--   stubs/run save TmsItensAfretamento CODEMP=1 ORDEMCARGA=3 CODAFT=1 SEQUENCIA=1 CODTIPCOB=2
-- Erro: Ação não permitida. Não é possível alterar o campo 'Cód. Tipo Cobrança'.
--   stubs/run save TmsItensAfretamento CODEMP=1 ORDEMCARGA=3 CODAFT=1 CODTIPCOB=1 TIPOVALOR=MANUAL VALOR=80   (SEQUENCIA 2)
--   stubs/run delete TmsAfretamento 1 3 1        (the hiring and its items are removed)
INSERT INTO TMSCONF (CODCONF) VALUES (1);
INSERT INTO TCFABT (IDABT, CODPARCMOTORISTA, CODVEICULO, DHABT, KM) VALUES
    (1, 300, 601, '2025-03-03 10:00:00', 120000),
    (2, 300, 601, '2025-03-20 09:30:00', 121500);
INSERT INTO TMSACV (NUACERTO, CODMOTORISTA, DTINICIO, DTFINAL, SITUACAO) VALUES
    (10, 300, '2025-02-01 00:00:00', '2025-02-28 00:00:00', 'F');
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, STATUS) VALUES (1, 1, 'ABERTO'), (1, 2, 'CANCELADO'), (1, 3, 'ABERTO');
INSERT INTO TMSTIPCOBAFT (CODTIPCOB, DESCRICAO) VALUES (1, 'Frete'), (2, 'Descarga');
INSERT INTO TMSORDAFT (CODEMP, ORDEMCARGA, CODAFT, STATUS) VALUES (1, 1, 1, 'CONFIRMADO'), (1, 3, 1, 'ABERTO');
INSERT INTO TMSORDAFTITE (CODEMP, ORDEMCARGA, CODAFT, SEQUENCIA, CODTIPCOB, TIPOVALOR, VALOR) VALUES
    (1, 1, 1, 1, 1, 'MANUAL', 3000),
    (1, 1, 1, 2, 1, 'AUTOMATICO', 120),
    (1, 3, 1, 1, 1, 'MANUAL', 2500);
