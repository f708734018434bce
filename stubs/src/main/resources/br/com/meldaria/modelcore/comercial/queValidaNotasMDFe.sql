-- Stand-in for the host's MDF-e note check, loaded beside ManifestoHelpper: one row per CT-e that can not go
-- on a manifest, being not authorized (STATUSCTE other than A or S); no rows: the notes are valid.
-- The optional ORDEM_CARGA part (NativeSql.removeSQLComment) keeps the CT-e of the load order
-- :CODEMP / :ORDEMCARGA and of its child orders (CODEMPPAI / ORDEMCARGAPAI).
SELECT CAB.NUNOTA, CAB.CODEMP, CAB.ORDEMCARGA, CAB.STATUSCTE
  FROM TGFCAB CAB
 WHERE EXISTS (SELECT 1 FROM TGFNCT NCT WHERE NCT.NUNOTA = CAB.NUNOTA)
   AND COALESCE(CAB.STATUSCTE, ' ') NOT IN ('A', 'S')
/*ORDEM_CARGA
   AND ((CAB.CODEMP = :CODEMP AND CAB.ORDEMCARGA = :ORDEMCARGA)
        OR EXISTS (SELECT 1 FROM TGFORD ORD
                    WHERE ORD.CODEMP = CAB.CODEMP AND ORD.ORDEMCARGA = CAB.ORDEMCARGA
                      AND ORD.CODEMPPAI = :CODEMP AND ORD.ORDEMCARGAPAI = :ORDEMCARGA))
*/
