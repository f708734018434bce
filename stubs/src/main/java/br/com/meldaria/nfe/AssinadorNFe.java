package br.com.meldaria.nfe;

/**
 * Stand-in for the host's AssinadorNFe: the signer of one company's certificate (by CNPJ).
 * getInstance selects it for the current NF-e session, whose HTTPS calls then use that certificate.
 */
public class AssinadorNFe {

    private final String cgc;

    AssinadorNFe(String cgc) {
        this.cgc = cgc;
    }

    public static AssinadorNFe getInstance(String cgc) throws Exception {
        if (cgc == null || cgc.trim().isEmpty()) {
            throw new Exception("CNPJ da empresa do certificado digital não informado.");
        }
        AssinadorNFe assinador = SanNFe.getInstance().getAssinador(cgc);
        SanNFeSession sessao = SanNFeSession.getCurrentSessionOrNull();
        if (sessao != null) {
            sessao.putProperty("certificado.cgc", cgc);
        }
        return assinador;
    }

    @Override
    public String toString() {
        return "AssinadorNFe[" + cgc + "]";
    }
}
