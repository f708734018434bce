-- Check-lists, their model's items and non-conformities, a maintenance plan and a gate entry, saved and
-- deleted through the listeners. The configuration writes the vehicle's KM history from check-lists and
-- from the gate (ATUALIZAKMVEICHECK, ATUALIZAKMVEIPORT S).
--   stubs/run sql stubs/exemplos/frota-checklist.sql
--   stubs/run save TcfChecklist CODVEICULO=631 KMVISTORIA=150000 DTVISTORIA="02/12/2026 09:00:00"
-- Check-list 1; the vehicle's KM history gains a row (ORIGEM CH, CODORIGEM 1) and KMATUAL 150000.
--   stubs/run save TcfChecklist CODCHECKLIST=1 KMVISTORIA=150200
-- The history row follows (KM 150200).
--   stubs/run save TcfItemCheckList CODMOD=1 ORDEM=1
--   stubs/run save TcfItemCheckList CODMOD=1 ORDEM=2
--   stubs/run save TcfItemCheckList CODMOD=1 ORDEM=1
-- Items 1 and 2 of model 1; the third is refused: "Ordem já utilizada em outro registro!".
--   stubs/run save TcfProdNaoConformCheckList CODMOD=1 CODITEM=1 CODPROD=9101 QTDEPAD=0
--   stubs/run save TcfServNaoConformCheckList CODMOD=1 CODITEM=1 CODPROD=9001
-- The part's QTDEPAD becomes 1; the service gets QTDEPAD 1 and ATIVO N.
--   stubs/run delete TcfChecklist 1
-- Its KM history row goes with it.
--   stubs/run save TcfPlanoManutencao DESCRICAO="Troca de óleo a cada 100.000 km" ATIVO=S TIPO=K REPETIR=S TIPOREP=M KMHORIMETRO=100000 PERCTOLERANCIA=5 PRIOPLANO=1 GERAAUTO=S
--   stubs/run delete TcfPlanoManutencao 1
-- Plan 1 saved and deleted (its listener acts only when a plan is created as a copy of another).
--   stubs/run save TcfControlePortaria CODVEICULO=631 KM=150500 DHENT="05/12/2026 08:00:00"
--   stubs/run save TcfControlePortaria NUCONTROLE=1 KM=150600
--   stubs/run delete TcfControlePortaria 1
-- Gate entry 1 writes a KM history row (ORIGEM P, CODORIGEM 1), which follows its KM and goes with it.
INSERT INTO TCFCONF (CODCONF, ATUALIZAKMVEICHECK, ATUALIZAKMVEIPORT, PERCMAXDIFKM) VALUES (1, 'S', 'S', 50);
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, CAVALO, TIPOAFERICAO)
VALUES (631, 'CHK1A23', 'DAF XF 480', 'S', 'S', 'K');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (9001, 'TROCA DE ÓLEO', 'SV', 'S');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (9101, 'FILTRO DE ÓLEO', 'UN', 'R');
