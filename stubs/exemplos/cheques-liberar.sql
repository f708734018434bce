-- What the host's release screen does when the releases asked by reimprimirCheque / cancelarCheque are
-- approved (see cheques.sql): each pending TSILIB row gets its limit released.
UPDATE TSILIB SET VLRLIBERADO = VLRLIMITE, CODUSULIB = 0 WHERE VLRLIBERADO < VLRLIMITE AND REPROVADO = 'N';
