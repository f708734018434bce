package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds e-Frete SOAP envelopes by hand, sends them, and turns a response whose Sucesso text is
 * not "true" into an exception carrying the service's message.
 */
public class EfreteHelper {

    /**
     * Holds a phone number split into area code and number, because the e-Frete envelope sends DDD
     * and Numero as separate integer elements.
     */
    private static class Telefone {
        int ddd;
        int telefone;

        Telefone(int ddd, int telefone) {
            this.ddd = ddd;
            this.telefone = telefone;
        }
    }

    /**
     * Returns the session token from a successful login. It throws when either credential is
     * empty, when no response comes back, when the response is not parseable XML, or when Sucesso
     * is anything other than "true" (the check ignores case).
     */
    private String login(DynamicVO configVO) throws Exception {
        if (!StringUtils.isEmpty(configVO.asString("USUARIOEFRETE")) && !StringUtils.isEmpty(configVO.asString("TOKENEFRETE"))) {
            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:log=\"http://schemas.ipc.adm.br/efrete/logon\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/logon/objects\">");
            xmlBody.append("  <soapenv:Body>");
            xmlBody.append("    <log:Login>");
            xmlBody.append("      <obj:LoginRequest>");
            // The integrator id is sent as this literal string, and the logout and owner requests
            // send the same value.
            xmlBody.append("        <obj:Integrador>").append("EFRETE_INTEGRADOR_ID").append("</obj:Integrador>");
            xmlBody.append("        <obj:Versao>1</obj:Versao>");
            // The user and token are appended as they are, with no escaping, so a value holding
            // '<' or '&' breaks the envelope.
            xmlBody.append("        <obj:Usuario>").append(configVO.asString("USUARIOEFRETE")).append("</obj:Usuario>");
            xmlBody.append("        <obj:Senha>").append(configVO.asString("TOKENEFRETE")).append("</obj:Senha>");
            xmlBody.append("      </obj:LoginRequest>");
            xmlBody.append("    </log:Login>");
            xmlBody.append("  </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");
            if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
                // The password is masked before the request is logged
                String logRequest = xmlBody.toString().replace(
                        "<obj:Senha>" + configVO.asString("TOKENEFRETE") + "</obj:Senha>",
                        "<obj:Senha>****</obj:Senha>");
                System.out.println("[Integracao e-Frete]Login Request: " + logRequest);
            }

            // Any AMBIENTEEFRETE value other than "P", including null, sends the request to the
            // dev host.
            String url = ("P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br");
            // This call is unqualified, while logout and gravarProprietario call
            // SoapHelper.sendSoapRequest. A method named sendSoapRequest must therefore be
            // reachable from this class.
            String strRetorno = sendSoapRequest(url + "/Services/LogonService.asmx",
                "http://schemas.ipc.adm.br/efrete/logon/Login",
                xmlBody.toString()
            );
            if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
                System.out.println("[Integracao e-Frete]Login response: " + strRetorno);
            }

            if (strRetorno != null) {
                // The exact standalone XML declaration is stripped before parsing. A declaration
                // written any other way is left in place.
                strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
                // Every '&' is removed so that stray ampersands cannot fail the parse. This also
                // corrupts legitimate entities: "&amp;" becomes "amp;" in the returned text.
                strRetorno = strRetorno.replaceAll("&", "");
                Document docResponse = null;
                try {
                    docResponse = XMLUtils.buildDocumentFromString(strRetorno);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure is rethrown unchecked, so a caller that handles only checked
                    // Exception will not catch it.
                    throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
                }

                Element rootResponse = docResponse.getRootElement();
                String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//LoginResponse//LoginResult//Sucesso");
                if ("true".equalsIgnoreCase(sucesso)) {
                    // The token may be null if Token is missing even though Sucesso is true.
                    return XMLUtils.SimpleXPath.getNodeText(rootResponse, "//LoginResponse//LoginResult//Token");
                } else {
                    String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//LoginResponse//LoginResult//Excecao//Mensagem");
                    throw new Exception("Falha ao realizar o login no e-Frete: " + mensagem);
                }
            } else {
                throw new Exception("Falha ao realizar o login no e-Frete: Não foi retornado conteúdo.");
            }
        } else {
            // Blank credentials are rejected before any network call is made.
            throw new Exception("Não será possível emitir o contrato do CIOT pois não foi configurado os dados de login.");
        }
    }

    /**
     * A null token returns without a request, so callers may always pass the result of a login
     * that never completed. The logout response is still validated, and a failed logout throws.
     */
    private void logout(DynamicVO configVO, String token) throws Exception {
        if (token == null) {
            return;
        }

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:log=\"http://schemas.ipc.adm.br/efrete/logon\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/logon/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
        xmlBody.append("  <soapenv:Body>");
        xmlBody.append("    <log:Logout>");
        xmlBody.append("      <obj:LogoutRequest>");
        xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
        xmlBody.append("        <obj1:Integrador>").append("EFRETE_INTEGRADOR_ID").append("</obj1:Integrador>");
        xmlBody.append("        <obj1:Versao>1</obj1:Versao>");
        xmlBody.append("      </obj:LogoutRequest>");
        xmlBody.append("    </log:Logout>");
        xmlBody.append("  </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
            System.out.println("[Integracao e-Frete]Logout request: " + xmlBody.toString());
        }

        String url = ("P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br");
        String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/LogonService.asmx",
            "http://schemas.ipc.adm.br/efrete/logon/Logout",
            xmlBody.toString()
        );
        if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
            System.out.println("[Integracao e-Frete]Logout response: " + strRetorno);
        }

        if (strRetorno != null) {
            strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
            strRetorno = strRetorno.replaceAll("&", "");
            Document docResponse = null;
            try {
                docResponse = XMLUtils.buildDocumentFromString(strRetorno);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
            }

            Element rootResponse = docResponse.getRootElement();
            String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//LogoutResponse//LogoutResult//Sucesso");
            if (!"true".equalsIgnoreCase(sucesso)) {
                String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//LogoutResponse//LogoutResult//Excecao//Mensagem");
                throw new Exception("Falha ao realizar o logout no e-Frete: " + mensagem);
            }
        } else {
            throw new Exception("Falha ao realizar o logout no e-Frete: Não foi retornado conteúdo.");
        }
    }

    /**
     * Registers or updates the partner as vehicle owner. RNTRC, address code, neighbourhood code
     * and CEP are checked up front so that the service is not called with an incomplete address.
     * An empty CEP string still passes, because the check tests only for null.
     */
    private void gravarProprietario(DynamicVO configVO, DynamicVO parceiroVO, String token) throws Exception {
        if (StringUtils.isEmpty(parceiroVO.asString("RNTRC"))) {
            throw new Exception(String.format("Parceiro %s-%s não possui o campo Nº RNTRC preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }

        if (parceiroVO.asBigDecimal("CODEND") == null) {
            throw new Exception(String.format("Parceiro %s-%s não possui o Endereço preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        if (parceiroVO.asBigDecimal("CODBAI") == null) {
            throw new Exception(String.format("Parceiro %s-%s não possui o Bairro preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        if (parceiroVO.asString("CEP") == null) {
            throw new Exception(String.format("Parceiro %s-%s não possui o CEP preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // The full address row is loaded so that its TIPO prefix can be joined to the street name,
        // for example "RUA" + " " + "DAS FLORES". With no TIPO, the street name is sent alone.
        DynamicVO enderecoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroVO.asBigDecimal("CODEND"));
        String nomeRua = "";
        if (StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) {
            nomeRua = enderecoVO.asString("TIPO");
            nomeRua += " ";
        }
        nomeRua += enderecoVO.asString("NOMEEND");

        // City and neighbourhood come from the partner's linked entities. A missing CODMUNFIS is
        // sent as 0 rather than omitted.
        DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");
        DynamicVO bairroVO = parceiroVO.asDymamicVO("Bairro");

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:prop=\"http://schemas.ipc.adm.br/efrete/proprietarios\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/proprietarios/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
        xmlBody.append("  <soapenv:Body>");
        xmlBody.append("    <prop:Gravar>");
        xmlBody.append("      <obj:GravarRequest>");
        xmlBody.append("        <obj1:Integrador>").append("EFRETE_INTEGRADOR_ID").append("</obj1:Integrador>");
        // The Token element is left out when no token is given, while the integrator id and
        // version 3 are always sent.
        if (token != null) {
            xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
        }
        xmlBody.append("        <obj1:Versao>3</obj1:Versao>");
        xmlBody.append("        <obj:CNPJ>").append(parceiroVO.asString("CGC_CPF")).append("</obj:CNPJ>");
        // Every TIPPESSOA other than "F" is sent as Juridica.
        xmlBody.append("        <obj:TipoPessoa>").append(("F".equals(parceiroVO.asString("TIPPESSOA")) ? "Fisica" : "Juridica")).append("</obj:TipoPessoa>");
        xmlBody.append("        <obj:RazaoSocial>").append(removeCaracteres(parceiroVO.asString("RAZAOSOCIAL"))).append("</obj:RazaoSocial>");
        xmlBody.append("        <obj:RNTRC>").append(parceiroVO.asString("RNTRC")).append("</obj:RNTRC>");
        xmlBody.append("        <obj:Endereco>");
        xmlBody.append("          <obj1:Bairro>").append(removeCaracteres(bairroVO.asString("NOMEBAI"))).append("</obj1:Bairro>");
        xmlBody.append("          <obj1:Rua>").append(removeCaracteres(nomeRua)).append("</obj1:Rua>");
        // An empty street number is sent as "S/N", because the element is always written.
        xmlBody.append("          <obj1:Numero>").append((StringUtils.isEmpty(parceiroVO.asString("NUMEND")) ? "S/N" : removeCaracteres(parceiroVO.asString("NUMEND")))).append("</obj1:Numero>");
        if (StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))) {
            xmlBody.append("          <obj1:Complemento>").append(removeCaracteres(parceiroVO.asString("COMPLEMENTO"))).append("</obj1:Complemento>");
        }
        xmlBody.append("          <obj1:CEP>").append(parceiroVO.asString("CEP")).append("</obj1:CEP>");
        xmlBody.append("          <obj1:CodigoMunicipio>").append(cidadeVO.asBigDecimalOrZero("CODMUNFIS")).append("</obj1:CodigoMunicipio>");
        xmlBody.append("        </obj:Endereco>");
        // The Telefones block is written only when at least one number exists. FAX is sent as the
        // mobile number (Celular) and TELEFONE as the landline (Fixo).
        if (StringUtils.isNotEmpty(parceiroVO.asString("FAX")) || StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
            xmlBody.append("        <obj:Telefones>");
            if (StringUtils.isNotEmpty(parceiroVO.asString("FAX"))) {
                Telefone cel = getTelefone(parceiroVO.asString("FAX"));
                xmlBody.append("          <obj1:Celular>");
                xmlBody.append("            <obj1:DDD>").append(cel.ddd).append("</obj1:DDD>");
                xmlBody.append("            <obj1:Numero>").append(cel.telefone).append("</obj1:Numero>");
                xmlBody.append("          </obj1:Celular>");
            }
            if (StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
                Telefone tel = getTelefone(parceiroVO.asString("TELEFONE"));
                xmlBody.append("          <obj1:Fixo>");
                xmlBody.append("            <obj1:DDD>").append(tel.ddd).append("</obj1:DDD>");
                xmlBody.append("            <obj1:Numero>").append(tel.telefone).append("</obj1:Numero>");
                xmlBody.append("          </obj1:Fixo>");
            }
            xmlBody.append("        </obj:Telefones>");
        }
        xmlBody.append("      </obj:GravarRequest>");
        xmlBody.append("    </prop:Gravar>");
        xmlBody.append("  </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
            System.out.println("[Integracao e-Frete]Gravar Proprietario Request: " + xmlBody.toString());
        }

        String url = ("P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br");
        String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/ProprietariosService.asmx",
            "http://schemas.ipc.adm.br/efrete/proprietarios/Gravar",
            xmlBody.toString()
        );
        if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
            System.out.println("[Integracao e-Frete]Gravar Proprietario Response: " + strRetorno);
        }

        if (strRetorno != null) {
            strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
            strRetorno = strRetorno.replaceAll("&", "");
            Document docResponse = null;
            try {
                docResponse = XMLUtils.buildDocumentFromString(strRetorno);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Erro no retorno do serviço GravarRequest. Não foi retornado um xml válido.", e);
            }

            Element rootResponse = docResponse.getRootElement();
            // Unlike the login and logout checks, this path does not include a Result element, so
            // it matches a Sucesso node at any depth under GravarResponse.
            String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//GravarResponse//Sucesso");
            if (!"true".equalsIgnoreCase(sucesso)) {
                String codigo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//GravarResponse//Excecao//Codigo");
                String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//GravarResponse//Excecao//Mensagem");
                // The service's error code and message are joined as "code-message". Either part
                // prints as "null" when the service leaves it out.
                throw new Exception(codigo + "-" + mensagem);
            }
        } else {
            throw new Exception(String.format("Falha ao obter proprietário %s-%s no e-Frete: Não foi retornado conteúdo.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
    }

}
