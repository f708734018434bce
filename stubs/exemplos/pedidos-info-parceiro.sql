-- PedidosTMSSP.getInfoParceiro: a partner with its city and state (100), and one without a city (101).
--   stubs/run sql stubs/exemplos/pedidos-info-parceiro.sql
--   stubs/run service PedidosTMSSP.getInfoParceiro stubs/exemplos/pedidos-info-parceiro.xml
INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (35, 'SP', 'São Paulo');
INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (3509502, 'Campinas', 35);
INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, TIPPESSOA, CGC_CPF, IDENTINSCESTAD, CODCID, ATIVO)
VALUES (100, 'Transportes Exemplo', 'Transportes Exemplo Ltda', 'J', '11222333000181', '244123456119', 3509502, 'S');
INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, TIPPESSOA, CGC_CPF, IDENTINSCESTAD, CODCID, ATIVO)
VALUES (101, 'Motorista Sem Cidade', 'Motorista Sem Cidade', 'F', '12345678909', NULL, NULL, 'S');
