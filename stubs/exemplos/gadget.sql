-- GadgetListener: an internal gadget (key above 1,000,000,000) and a user's gadget.
--   stubs/run sql stubs/exemplos/gadget.sql
--   stubs/run save Gadget NUGDG=1000000101 TITULO="Novo título"   -> refused: "Componente de BI interno não pode ser alterado. ..."
--   stubs/run save Gadget NUGDG=101 TITULO="Novo título"          -> saved
INSERT INTO TSIGDG (NUGDG, TITULO, DESCRICAO, ATIVO, CONFIG, CODUSUINC, CODUSU, DHALTER)
VALUES (1000000101, 'Gadget interno de exemplo', 'Componente de BI interno.', 'S',
        '<gadget><level id="nivel1" description="Exemplo"/></gadget>', 0, 0, TIMESTAMP '2024-01-15 10:00:00');
INSERT INTO TSIGDG (NUGDG, TITULO, DESCRICAO, ATIVO, CONFIG, CODUSUINC, CODUSU, DHALTER)
VALUES (101, 'Gadget do usuário', 'Cópia feita pelo usuário.', 'S',
        '<gadget><level id="nivel1" description="Exemplo"/></gadget>', 0, 0, TIMESTAMP '2024-01-15 10:00:00');
