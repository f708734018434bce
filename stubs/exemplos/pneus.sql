-- Tyre control (ControlePneusSP, the tyre listeners, InformarNumerosFogo): company 1 with its tyre
-- locations (101 stock, 102 retread, 103 scrap, 104 disposal, 105 on vehicles) and transfer settings,
-- the purchase (1301) and transfer (1302, TIPMOV F: two item lines) operation types, the tyre product
-- 3001, the truck 701 (wheelset TOCO: axles 1, 2 and spare E), tyre 500 already in stock, and the open
-- purchase note 900 of 4 tyres. In order:
--   stubs/run sql stubs/exemplos/pneus.sql
--   stubs/run call action.InformarNumerosFogo.getPopUp 900 1          (the pop-up's HTML and script)
--   stubs/run service ControlePneusSP.getUltimoNumerosFogo stubs/exemplos/pneus-vazio.xml   (501)
--   stubs/run service ControlePneusSP.gerarNumerosFogo stubs/exemplos/pneus-gerar-numeros.xml  (501..504)
--   stubs/run service ControlePneusSP.getInfoEstoque stubs/exemplos/pneus-estoque.xml      (qtdEstoque 1)
--   stubs/run call helper.ControlePneusHelper.confirmaNota 900          (tyres 501..504 in stock, TGFEST)
--   stubs/run service ControlePneusSP.getInfoEstoque stubs/exemplos/pneus-estoque.xml      (qtdEstoque 5)
--   stubs/run service ControlePneusSP.getInfoVeiculo stubs/exemplos/pneus-veiculo.xml      (empty positions)
--   stubs/run service ControlePneusSP.mudarPosicao stubs/exemplos/pneus-mudar-posicao.xml  (501, 502 onto axle 1)
--   stubs/run service ControlePneusSP.mudarPosicao stubs/exemplos/pneus-mesma-posicao.xml  (501 stays, 503 onto axle 2)
--   stubs/run service ControlePneusSP.registrarEvento stubs/exemplos/pneus-evento.xml
--   stubs/run service ControlePneusSP.marcaPneusConferido stubs/exemplos/pneus-conferido.xml
--   stubs/run service ControlePneusSP.colocarNoRecape stubs/exemplos/pneus-recape.xml      (502 to 102)
--   stubs/run service ControlePneusSP.colocarNoEstoque stubs/exemplos/pneus-estoque-volta.xml  (501 to 101)
--   stubs/run service ControlePneusSP.colocarNaSucataDescarte stubs/exemplos/pneus-sucata.xml  (502 to 103)
--   stubs/run service ControlePneusSP.getInfoEstoque stubs/exemplos/pneus-estoque.xml      (3 / 0 / 1)
--   stubs/run service ControlePneusSP.baixarRelatorio stubs/exemplos/pneus-relatorio.xml   (the PDF)
--   stubs/run service ControlePneusSP.baixarRelatorio stubs/exemplos/pneus-relatorio-sem-numeros.xml
-- Refusals: pneus-ja-no-veiculo.xml and pneus-inexistente.xml (mudarPosicao), pneus-numero-em-estoque.xml
-- (gerarNumerosFogo before the confirmation: 500 is in stock). Listeners, after marcaPneusConferido:
--   stubs/run delete TcfHistoricoMovimentPneu 2 3   (refused: its transfer note 901 exists)
--   stubs/run delete TcfHistoricoMovimentPneu 2 5   (the latest row: tyre 501 back to KMANT 51000, KMACUM 1000)
--   stubs/run save TcfItemPneu NUNOTA=900 SEQUENCIA=1 NUMEROFOGO=505 CODPROD=3001   (refused: note confirmed)
-- On a fresh database (empty TGFTOP): stubs/run call helper.ImportacaoDados.importatTOPsPneus (5 operation
-- types, 2 note layouts); a second call adds the 5 again under new codes.
INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA, CODLOCEST, CODLOCREC, CODLOCSUC, CODLOCDES, CODLOCVEI,
                    CODTOPTRANSF, CODNATTRANSF, CODCENCUSTRANSF)
VALUES (1, 'TRANSPORTES PNEUS LTDA', 'PNEUS', 101, 102, 103, 104, 105, 1302, 10101, NULL);

-- The tyres' transfers are confirmed at once (TIPATUALPNEU empty: the tyre screen records the move itself).
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, TIPATUALPNEU, ADIARATUALEST)
VALUES (1301, TIMESTAMP '2026-01-01 00:00:00', 'GF - COMPRA - PNEUS', 'C', 'E', 'N');
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, TIPATUALPNEU, ADIARATUALEST)
VALUES (1302, TIMESTAMP '2026-01-01 00:00:00', 'GF - TRANSFERENCIA - PNEUS', 'F', NULL, 'N');

INSERT INTO TGFVOL (CODVOL, DESCRVOL) VALUES ('UN', 'UNIDADE');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, COMPLDESC, MARCA, CODVOL, USALOCAL, TIPCONTEST, USANROFOGO)
VALUES (3001, 'PNEU 295/80 R22.5', 'RODOVIARIO LISO', 'RODABEM', 'UN', 'S', 'S', 'S');

-- Fleet settings: tyres are created when their purchase is confirmed.
INSERT INTO TCFCONF (CODCONF, USAINCPNEUPERS) VALUES (1, 'N');

-- Truck 701 and its wheelset: front axle 1 (2 tyres), drive axle 2 (4 tyres), spare E (1 tyre).
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, CODTIPRD, KMATUAL, CODCENCUS)
VALUES (701, 'PNU1A23', 'VW CONSTELLATION 24.280', 'S', 'TOCO', 50000, 30100);
INSERT INTO TCFEIXO (CODTIPRD, NOMEEIXO, SEQUENCIA, TIPOEIXO) VALUES ('TOCO', '1', 1, 'DI');
INSERT INTO TCFEIXO (CODTIPRD, NOMEEIXO, SEQUENCIA, TIPOEIXO) VALUES ('TOCO', '2', 2, 'TR');
INSERT INTO TCFEIXO (CODTIPRD, NOMEEIXO, SEQUENCIA, TIPOEIXO) VALUES ('TOCO', 'E', 3, 'ES');
INSERT INTO TCFPOSICAO (CODTIPRD, NOMEEIXO, NOMEPOSICAO, SEQUENCIA) VALUES ('TOCO', '1', 'D', 1);
INSERT INTO TCFPOSICAO (CODTIPRD, NOMEEIXO, NOMEPOSICAO, SEQUENCIA) VALUES ('TOCO', '1', 'E', 2);
INSERT INTO TCFPOSICAO (CODTIPRD, NOMEEIXO, NOMEPOSICAO, SEQUENCIA) VALUES ('TOCO', '2', 'DE', 1);
INSERT INTO TCFPOSICAO (CODTIPRD, NOMEEIXO, NOMEPOSICAO, SEQUENCIA) VALUES ('TOCO', '2', 'DI', 2);
INSERT INTO TCFPOSICAO (CODTIPRD, NOMEEIXO, NOMEPOSICAO, SEQUENCIA) VALUES ('TOCO', '2', 'EI', 3);
INSERT INTO TCFPOSICAO (CODTIPRD, NOMEEIXO, NOMEPOSICAO, SEQUENCIA) VALUES ('TOCO', '2', 'EE', 4);
INSERT INTO TCFPOSICAO (CODTIPRD, NOMEEIXO, NOMEPOSICAO, SEQUENCIA) VALUES ('TOCO', 'E', '1', 1);

-- Tyre 500, used, in stock since an earlier opening balance.
INSERT INTO TCFPNU (NUPNEU, NUMEROFOGO, CODPROD, CODEMP, CODLOCAL, STATUS, ESTOQUE, QTDREC, SULCO)
VALUES (1, '500', 3001, 1, 101, 'USADO', 1, 0, 12);
INSERT INTO TGFEST (CODEMP, CODLOCAL, CODPROD, CONTROLE, ESTOQUE, RESERVADO) VALUES (1, 101, 3001, 'USADO', 1, 0);

-- Open purchase note 900: 4 new tyres into stock location 101 at 2000.00 each.
INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, DTNEG, NUMNOTA, STATUSNOTA, VLRNOTA)
VALUES (900, 1, 0, 1301, TIMESTAMP '2026-01-01 00:00:00', 'C', TIMESTAMP '2026-12-01 00:00:00', 4512, 'A', 8000);
INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, CODLOCALORIG, CONTROLE, ATUALESTOQUE)
VALUES (900, 1, 3001, 'UN', 4, 2000, 8000, 0, 101, 'NOVO', 1);
