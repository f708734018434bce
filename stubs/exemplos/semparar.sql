-- IntegracaoSP SemParar toll vouchers (provider stand-in at apphom.viafacil.com.br:9443, AMBIENTE HOM):
-- the active TMSCONFSEMPARAR row (CODIGO 1; NURFERECIBO 1 is the receipt model ReciboSemParar.jrxml of the
-- models directory src/main/resources/modelos), its status texts, route 1 named as the provider's route 2
-- of login "transportadora" (without its provider code yet), vehicle 701 (5 axles) and load order 1/1 on
-- route 1.
--   stubs/run sql stubs/exemplos/semparar.sql
--   stubs/run service IntegracaoSP.importarRotasSemParar stubs/exemplos/semparar-rotas.xml
--       route 1 gets provider code 2, routes 1 and 3 of the provider become two new Rota rows
--   stubs/run service IntegracaoSP.obterCustoRotaSemParar stubs/exemplos/semparar-ordem.xml
--   stubs/run service IntegracaoSP.comprarViagemSemParar stubs/exemplos/semparar-ordem.xml
--   stubs/run service IntegracaoSP.imprimirReciboSemParar stubs/exemplos/semparar-ordem.xml
--   stubs/run service IntegracaoSP.obterReciboViagem stubs/exemplos/semparar-ordem.xml
--       the receipt PDF in the session; TGFORD.AD_XMLRECVIAGEM holds the provider's receipt
--   stubs/run service IntegracaoSP.cancelarViagemSemParar stubs/exemplos/semparar-ordem.xml
-- A wrong login: stubs/exemplos/semparar-login-errado.sql.
INSERT INTO AD_TMSCONFSEMPARAR (CODIGO, ATIVO, CNPJ, LOGIN, SENHA, AMBIENTE, PLACADEF, NEIXOSDEF, CODPARC, NURFERECIBO)
VALUES (1, 'S', '11222333000181', 'transportadora', 'senha-exemplo', 'HOM', 'ABC1D23', 3, 900, 1);
INSERT INTO TMSSTATUSSEMPR (CODIGO, STATUS, DESCRICAO) VALUES
    (1, 0, 'Sucesso.'),
    (1, 1, 'Sem Parar: CNPJ, usuário ou senha inválidos.'),
    (1, 2, 'Sem Parar: sessão inválida ou expirada.'),
    (1, 3, 'Sem Parar: rota não cadastrada.'),
    (1, 4, 'Sem Parar: placa inválida.'),
    (1, 5, 'Sem Parar: número de eixos inválido.'),
    (1, 6, 'Sem Parar: vigência inválida.'),
    (1, 7, 'Sem Parar: viagem não encontrada.'),
    (1, 8, 'Sem Parar: viagem cancelada.');
INSERT INTO TSIRFE (NURFE, ARQUIVO, DESCRICAO) VALUES (1, 'ReciboSemParar.jrxml', 'Recibo de viagem Sem Parar');
INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, TEXTO)
VALUES ('os.diretorio.modelos', 0, 'Diretório dos modelos', 'T', 'src/main/resources/modelos');
INSERT INTO TGFROT (CODROTA, DESCRROTA, AD_DESCRROTA) VALUES (1, 'Rota 2', 'Rota 2 do cliente transportadora');
INSERT INTO TGFVEI (CODVEICULO, PLACA, MARCAMODELO, ATIVO, NUMEIXOS) VALUES (701, 'BRA2E19', 'SCANIA R450', 'S', 5);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODROTA, CODVEICULO) VALUES (1, 1, 1, 701);
