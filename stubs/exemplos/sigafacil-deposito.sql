-- SigaFácil: hiring 1 of sigafacil.sql with its advance paid by deposit to a checking account, to an
-- owner whose name holds an ampersand (the request escapes it). After sigafacil.sql:
--   stubs/run sql stubs/exemplos/sigafacil-deposito.sql
--   stubs/run service IntegracaoSP.emiteContratoSigaFacil stubs/exemplos/sigafacil.xml
--     Contrato de frete gerado com sucesso. (STATUSPGTO CE, NUCIOT 432100005001)
UPDATE TGFPAR SET RAZAOSOCIAL = 'JOSE & FILHOS TRANSPORTES', NOMEPARC = 'JOSE & FILHOS' WHERE CODPARC = 1201;
UPDATE TMSORDAFT SET FORMAPGTOADIANT = 'D', CODBCOADIANT = 1, AGENCIAADIANT = '1234', TIPOCONTAADIANT = 'CC',
    CONTAADIANT = '98765-1'
WHERE CODEMP = 1 AND ORDEMCARGA = 1 AND CODAFT = 1;
