package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.model.services.IntegracaoService;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Every member except cadastrarCartaoPamcard is static, so an instance is needed only for card
 * registration. The class keeps no per-instance state, and its one shared field is the issuer
 * table below, which is only read after the static block fills it.
 */
public class PamcardHelper {

    /**
     * Translates the abbreviation stored in a partner's EMISSORRG field into the numeric issuer id
     * that addFavorecido and cadastrarCartaoPamcard send as "emissor.id". It is filled once by the
     * static block and afterwards only read through get, so lookups are exact, case-sensitive
     * matches on these eleven keys, and a value outside them makes get return null.
     */
    private static final Map<String, String> EMISSOR_RG = new HashMap<String, String>();

    static {
        // 1=SSP, 2=CNH, 3=MMA, 4=DIC, 5=POF, 6=IFP, 7=POM, 8=IPF, 9=SES, 10=MAE,
        // 11=Mex
        EMISSOR_RG.put("SSP", "1");
        EMISSOR_RG.put("CNH", "2");
        EMISSOR_RG.put("MMA", "3");
        EMISSOR_RG.put("DIC", "4");
        EMISSOR_RG.put("POF", "5");
        EMISSOR_RG.put("IFP", "6");
        EMISSOR_RG.put("POM", "7");
        EMISSOR_RG.put("IPF", "8");
        EMISSOR_RG.put("SES", "9");
        EMISSOR_RG.put("MAE", "10");
        EMISSOR_RG.put("MEX", "11");
    }

    /**
     * Adds the entries for favored party number qtdFavorecidos under the "viagem.favorecidoN."
     * prefix of the caller's map. It writes documents, name, personal data, address and phones
     * from parceiroVO, then payment data taken from afretamentoVO or from the partner's own cards
     * and accounts. Several checks throw a plain Exception, and whatever was put before the throw
     * stays in the map. Example for tipo "1" and a TIPPESSOA "F" partner with RNTRC filled:
     * documento1 is CGC_CPF with type "2", documento2 is RNTRC with type "5", documento3 is the
     * identity with type "3", and "documento.qtde" becomes "3".
     */
    public static void addFavorecido(final EntityFacade dwfEntityFacade, final DynamicVO configVO, final Map<String, String> fields, final String tipo, final DynamicVO parceiroVO, final int qtdFavorecidos, final DynamicVO afretamentoVO)
            throws Exception {

        fields.put("viagem.favorecido" + qtdFavorecidos + ".tipo", tipo);
        // Counts documents as they are added. It starts at 1 because the CGC_CPF document is
        // always the first one. Each later document increments the counter before its keys are
        // built, so the indexes stay contiguous.
        int qtdDocumentos = 1;
        // Type "2" is sent only for TIPPESSOA "F". Any other value, including null, gives "1",
        // because equals is called on the literal.
        fields.put("viagem.favorecido" + qtdFavorecidos + ".documento" + qtdDocumentos + ".tipo", "F".equals(parceiroVO.asString("TIPPESSOA")) ? "2" : "1");
        fields.put("viagem.favorecido" + qtdFavorecidos + ".documento" + qtdDocumentos + ".numero", parceiroVO.asString("CGC_CPF"));

        // Para o tipo 1 com registro ANTT preenchido, o RNTRC é incluso como documento
        if (tipo.equals("1") && StringUtils.isNotEmpty(parceiroVO.asString("RNTRC"))) {
            // The RNTRC document is added only when tipo is exactly "1" and RNTRC has text. Its
            // document type is "5" for an "F" partner and "6" otherwise, using the same TIPPESSOA
            // test as the first document.
            qtdDocumentos++;
            fields.put("viagem.favorecido" + qtdFavorecidos + ".documento" + qtdDocumentos + ".tipo", "F".equals(parceiroVO.asString("TIPPESSOA")) ? "5" : "6");
            fields.put("viagem.favorecido" + qtdFavorecidos + ".documento" + qtdDocumentos + ".numero", parceiroVO.asString("RNTRC"));
        }

        // Only "F" partners get an identity document, and for them the identity number and the RG
        // issuing state are mandatory. An empty IDENTINSCESTAD or RGCODUFEXPEDICAO throws with the
        // partner's code and name, while the issuer and the issue date are optional.
        if ("F".equals(parceiroVO.asString("TIPPESSOA"))) {
            qtdDocumentos++;
            if (StringUtils.isEmpty(parceiroVO.asString("IDENTINSCESTAD"))) {
                throw new Exception(String.format("Campo 'Identidade' deve ser preenchido para o Parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
            }
            fields.put("viagem.favorecido" + qtdFavorecidos + ".documento" + qtdDocumentos + ".tipo", "3");
            fields.put("viagem.favorecido" + qtdFavorecidos + ".documento" + qtdDocumentos + ".numero", parceiroVO.asString("IDENTINSCESTAD"));
            if (!StringUtils.isNotEmpty(parceiroVO.asBigDecimal("RGCODUFEXPEDICAO"))) {
                throw new Exception(String.format("Campo 'UF Expedição RG' deve ser preenchido para o Parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
            }
            // The issuing state is looked up by its RGCODUFEXPEDICAO key in UnidadeFederativa. Its
            // UF abbreviation, not the numeric key, is what gets sent under "uf".
            DynamicVO ufVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", parceiroVO.asBigDecimal("RGCODUFEXPEDICAO"));
            fields.put("viagem.favorecido" + qtdFavorecidos + ".documento" + qtdDocumentos + ".uf", ufVO.asString("UF"));
            // The issuer id is written only when EMISSORRG has text. Its value comes from
            // EMISSOR_RG, so the stored abbreviation must be one of that map's upper-case keys to
            // produce a number.
            if (StringUtils.isNotEmpty(parceiroVO.asString("EMISSORRG"))) {
                fields.put("viagem.favorecido" + qtdFavorecidos + ".documento" + qtdDocumentos + ".emissor.id", EMISSOR_RG.get(parceiroVO.asString("EMISSORRG")));
            }
            // The RG issue date is optional and is formatted by TimeUtils.formataDDMMYYYY, the
            // same helper used for the birth date below.
            if (StringUtils.isNotEmpty(parceiroVO.asTimestamp("DTEMISAORG"))) {
                fields.put("viagem.favorecido" + qtdFavorecidos + ".documento" + qtdDocumentos + ".emissao.data", TimeUtils.formataDDMMYYYY(parceiroVO.asTimestamp("DTEMISAORG")));
            }
        }
        // Written once, after every document has been added, so it equals the highest documento
        // index used. It is "1" for a non-"F" partner without RNTRC or with tipo other than "1",
        // and up to "3" for an "F" partner that has both.
        fields.put("viagem.favorecido" + qtdFavorecidos + ".documento.qtde", String.valueOf(qtdDocumentos));

        // CAMPONOMEPARCPAMC "R" selects RAZAOSOCIAL and any other value selects NOMEPARC. In both
        // cases every "&" becomes "E", so "A & B" is sent as "A E B". The same choice and
        // replacement appear in addInforParceiro and cadastrarCartaoPamcard.
        if ("R".equals(configVO.asString("CAMPONOMEPARCPAMC"))) {
            fields.put("viagem.favorecido" + qtdFavorecidos + ".nome", parceiroVO.asString("RAZAOSOCIAL").replace("&", "E"));
        } else {
            fields.put("viagem.favorecido" + qtdFavorecidos + ".nome", parceiroVO.asString("NOMEPARC").replace("&", "E"));
        }

        // The birth date is optional and is left out when empty.
        if (StringUtils.isNotEmpty(parceiroVO.asTimestamp("DTNASC"))) {
            fields.put("viagem.favorecido" + qtdFavorecidos + ".data.nascimento", TimeUtils.formataDDMMYYYY(parceiroVO.asTimestamp("DTNASC")));
        }

        if (parceiroVO.asInt("ComplementoParc.NACIONALIDADE") > 0) {
            // 1 = Brasileira, 2 = Estrangeira
            String nacionalidade = 55 == parceiroVO.asInt("ComplementoParc.NACIONALIDADE") ? "1" : "2";
            // Any positive NACIONALIDADE is sent: the code 55 becomes id "1" and every other
            // positive code becomes "2". Zero or negative values leave the key out.
            fields.put("viagem.favorecido" + qtdFavorecidos + ".nacionalidade.id", nacionalidade);
        }

        // The birthplace is a city key resolved through Cidade. It is sent only when that city's
        // CODMUNFIS is positive, so a city without that code silently omits the naturalidade key.
        if (parceiroVO.asInt("ComplementoParc.NATURALIDADE") > 0) {
            DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", parceiroVO.asBigDecimal("ComplementoParc.NATURALIDADE"));
            if (cidadeVO.asInt("CODMUNFIS") > 0) {
                fields.put("viagem.favorecido" + qtdFavorecidos + ".naturalidade.ibge", String.valueOf(cidadeVO.asInt("CODMUNFIS")));
            }
        }

        if (StringUtils.isNotEmpty(parceiroVO.asString("SEXO"))) {
            fields.put("viagem.favorecido" + qtdFavorecidos + ".sexo", parceiroVO.asString("SEXO"));
        }

        // The street line joins the Endereco row's TIPO and NOMEEND with one space, added only
        // when TIPO produced text. TIPO "RUA" with NOMEEND "DAS FLORES" gives "RUA DAS FLORES",
        // NOMEEND alone gives "DAS FLORES", and both empty leave the key out.
        if (parceiroVO.asInt("CODEND") > 0) {
            DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroVO.asBigDecimal("CODEND"));

            String logradouro = "";
            if (StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) {
                logradouro = enderecoVO.asString("TIPO");
            }
            if (StringUtils.isNotEmpty(enderecoVO.asString("NOMEEND"))) {
                if (StringUtils.getNullAsEmpty(logradouro).length() > 0) {
                    logradouro += " ";
                }
                logradouro += enderecoVO.asString("NOMEEND");
            }

            if (StringUtils.isNotEmpty(logradouro)) {
                fields.put("viagem.favorecido" + qtdFavorecidos + ".endereco.logradouro", logradouro);
            }
        }

        if (StringUtils.isNotEmpty(parceiroVO.asString("NUMEND"))) {
            // Every non-digit is removed from the house number, so "12-A" is sent as "12". A
            // number with no digits, such as "S/N", is sent here as an empty string, whereas
            // cadastrarCartaoPamcard replaces that case with "0".
            fields.put("viagem.favorecido" + qtdFavorecidos + ".endereco.numero", parceiroVO.asString("NUMEND").replaceAll("[^\\d]", ""));

        }

        if (StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))) {
            fields.put("viagem.favorecido" + qtdFavorecidos + ".endereco.complemento", parceiroVO.asString("COMPLEMENTO"));
        }

        // The district name comes from the Bairro row and is sent in full here, while
        // addInforParceiro passes it through copySemPadr with 0 and 30.
        if (parceiroVO.asInt("CODBAI") > 0) {
            DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Bairro", parceiroVO.asBigDecimal("CODBAI"));
            fields.put("viagem.favorecido" + qtdFavorecidos + ".endereco.bairro", bairroVO.asString("NOMEBAI"));
        }

        // The city is sent as its CODMUNFIS code rather than its name. cadastrarCartaoPamcard
        // instead sends the city, state and country names.
        if (StringUtils.isNotEmpty(parceiroVO.asBigDecimal("CODCID"))) {
            DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", parceiroVO.asBigDecimal("CODCID"));
            fields.put("viagem.favorecido" + qtdFavorecidos + ".endereco.cidade.ibge", String.valueOf(cidadeVO.asInt("CODMUNFIS")));
        }

        if (StringUtils.isNotEmpty(parceiroVO.asString("CEP"))) {
            fields.put("viagem.favorecido" + qtdFavorecidos + ".endereco.cep", parceiroVO.asString("CEP"));
        }

        // Maps the housing letter to the ids listed in the comment below: "A" to "3", "P" to "1",
        // "F" to "2" and "S" to "5". Any other letter leaves tipoPamcard null going into the
        // isNotEmpty check, and no housing id is put.
        if (StringUtils.isNotEmpty(parceiroVO.asString("ComplementoParc.TIPMORADIA"))) {
            String tipoMoradia = parceiroVO.asString("ComplementoParc.TIPMORADIA");
            String tipoPamcard = null;
            // 1 - Próprio, 2 - Financiado, 3 - Alugado, 5 - Parente
            if ("A".equals(tipoMoradia)) {
                tipoPamcard = "3";
            } else if ("P".equals(tipoMoradia)) {
                tipoPamcard = "1";
            } else if ("F".equals(tipoMoradia)) {
                tipoPamcard = "2";
            } else if ("S".equals(tipoMoradia)) {
                tipoPamcard = "5";
            }

            if (StringUtils.isNotEmpty(tipoPamcard)) {
                fields.put("viagem.favorecido" + qtdFavorecidos + ".endereco.propriedade.tipo.id", tipoPamcard);
            }
        }

        // The "MM/yyyy" pattern keeps only the two-digit month and four-digit year of TEMPORESID,
        // separated by a slash. The formatter is local to this call, so no SimpleDateFormat
        // instance is shared; the JDK does not make that class thread-safe.
        if (StringUtils.isNotEmpty(parceiroVO.asTimestamp("ComplementoParc.TEMPORESID"))) {
            SimpleDateFormat frmData = new SimpleDateFormat("MM/yyyy");
            fields.put("viagem.favorecido" + qtdFavorecidos + ".endereco.reside.desde", frmData.format(parceiroVO.asTimestamp("ComplementoParc.TEMPORESID")));
        }

        if (StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
            // The phone is split by position. The copy with arguments 1 and 4 is taken as the area
            // code and the copy with 4 and 20 as the number, and each is stripped of non-digits by
            // the regex. The area code then goes through padl with width 3 and '0'. Either part is
            // left out when no digits remain, so a slice such as "(11" becomes "11" before
            // padding.
            String telefone = StringUtils.copy(parceiroVO.asString("TELEFONE"), 1, 4);
            telefone = telefone.replaceAll("[^\\d]", "");
            if (StringUtils.isNotEmpty(telefone)) {
                fields.put("viagem.favorecido" + qtdFavorecidos + ".telefone.ddd", StringUtils.padl(telefone, 3, '0'));
            }
        }

        if (StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
            String telefone = StringUtils.copy(parceiroVO.asString("TELEFONE"), 4, 20);
            telefone = telefone.replaceAll("[^\\d]", "");
            if (StringUtils.isNotEmpty(telefone)) {
                fields.put("viagem.favorecido" + qtdFavorecidos + ".telefone.numero", telefone);
            }
        }

        // FAX is used as the mobile number. It is split and cleaned exactly like TELEFONE above
        // and written under the celular keys.
        if (StringUtils.isNotEmpty(parceiroVO.asString("FAX"))) {
            String telefone = StringUtils.copy(parceiroVO.asString("FAX"), 1, 4);
            telefone = telefone.replaceAll("[^\\d]", "");
            if (StringUtils.isNotEmpty(telefone)) {
                fields.put("viagem.favorecido" + qtdFavorecidos + ".celular.ddd", StringUtils.padl(telefone, 3, '0'));
            }
        }

        if (StringUtils.isNotEmpty(parceiroVO.asString("FAX"))) {
            String telefone = StringUtils.copy(parceiroVO.asString("FAX"), 4, 20);
            telefone = telefone.replaceAll("[^\\d]", "");
            if (StringUtils.isNotEmpty(telefone)) {
                fields.put("viagem.favorecido" + qtdFavorecidos + ".celular.numero", telefone);
            }
        }

        // Unlike the other entries, the operator id goes to the fixed key
        // "viagem.cartao.portador.celular.operadora.id" and not under the favorecido prefix. When
        // several favored parties are added, a later call replaces the value, and LinkedHashMap
        // keeps the key at its first position.
        if (StringUtils.isNotEmpty(parceiroVO.asString("OPERADORACELULAR"))) {
            fields.put("viagem.cartao.portador.celular.operadora.id", parceiroVO.asString("OPERADORACELULAR").trim());
        }

        // The e-mail is sent exactly as stored here; cadastrarCartaoPamcard trims it.
        if (StringUtils.isNotEmpty(parceiroVO.asString("EMAIL"))) {
            fields.put("viagem.favorecido" + qtdFavorecidos + ".email", parceiroVO.asString("EMAIL"));
        }

        // Payment data is chosen by matching tipo against the afretamento's favored types. The
        // saldo test runs first, so a party that is the favored type for both saldo and
        // adiantamento only gets saldo payment data. A party that matches neither falls back to
        // its registered card or account.
        if (tipo.equals(afretamentoVO.asString("TIPOFAVORECIDOSALDO"))) {
            String meioPagamento = null;
            // For the saldo, FORMAPGTOSALDO "D" sends a bank account with payment means "2", and
            // "C" sends a card number with means "1". Any other value, including null, throws. The
            // letters are compared directly here, whereas the adiantamento branch uses the
            // IPamcardConstantes values.
            if ("D".equals(afretamentoVO.asString("FORMAPGTOSALDO"))) {
                meioPagamento = "2";

                // Bank, branch, account type and account are each mandatory and are checked in
                // that order, so the first empty one names the error. The branch check digit is
                // not checked and passes through getNullAsEmpty.
                if (StringUtils.isEmpty(afretamentoVO.asBigDecimal("CODBCOSALDO"))) {
                    throw new Exception("Não foi informado o banco para pagar o saldo.");
                }

                if (StringUtils.isEmpty(afretamentoVO.asString("AGENCIASALDO"))) {
                    throw new Exception("Não foi informado a agência para pagar o saldo.");
                }

                if (StringUtils.isEmpty(afretamentoVO.asString("TIPOCONTASALDO"))) {
                    throw new Exception("Não foi informado o tipo da conta para pagar o saldo.");
                }

                if (StringUtils.isEmpty(afretamentoVO.asString("CONTASALDO"))) {
                    throw new Exception("Não foi informado a conta para pagar o saldo.");
                }

                fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.banco", String.valueOf(afretamentoVO.asInt("CODBCOSALDO")));
                fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.agencia", afretamentoVO.asString("AGENCIASALDO"));
                fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.agencia.digito", StringUtils.getNullAsEmpty(afretamentoVO.asString("DIGITOSALDO")));
                // Account type "CC" is sent as "1" and any other value as "2". The same rule
                // appears in the adiantamento and fallback branches.
                fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.tipo", "CC".equals(afretamentoVO.asString("TIPOCONTASALDO")) ? "1" : "2");
                fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.numero", afretamentoVO.asString("CONTASALDO"));
            } else if ("C".equals(afretamentoVO.asString("FORMAPGTOSALDO"))) {
                meioPagamento = "1";

                if (StringUtils.isEmpty(afretamentoVO.asString("NROCARTAOSALDO"))) {
                    throw new Exception("Não foi informado o nro do cartão para pagar o saldo.");
                }

                fields.put("viagem.favorecido" + qtdFavorecidos + ".cartao.numero", afretamentoVO.asString("NROCARTAOSALDO"));
            } else {
                // Reached for a null or unknown FORMAPGTOSALDO. The document, name and address
                // entries are already in the map by then.
                throw new Exception("Não foi definido a forma de pagamento utilizada para o pagamento do saldo.");
            }
            fields.put("viagem.favorecido" + qtdFavorecidos + ".meio.pagamento", meioPagamento);
        } else if (tipo.equals(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) {
            // For the adiantamento, means "1" is the default and only the DEPOSITO form switches
            // it to "2". The CARTAO form keeps "1", and any other form throws before
            // meio.pagamento is put.
            String meioPagamento = "1";

            if (IPamcardConstantes.DEPOSITO.equals(afretamentoVO.asString("FORMAPGTOADIANT"))) {
                meioPagamento = "2";

                if (StringUtils.isEmpty(afretamentoVO.asBigDecimal("CODBCOADIANT"))) {
                    throw new Exception("Não foi informado o banco para pagar o adiantamento.");
                }

                if (StringUtils.isEmpty(afretamentoVO.asString("AGENCIAADIANT"))) {
                    throw new Exception("Não foi informado a agência para pagar o adiantamento.");
                }

                if (StringUtils.isEmpty(afretamentoVO.asString("TIPOCONTAADIANT"))) {
                    throw new Exception("Não foi informado o tipo da conta para pagar o adiantamento.");
                }

                if (StringUtils.isEmpty(afretamentoVO.asString("CONTAADIANT"))) {
                    throw new Exception("Não foi informado a conta para pagar o adiantamento.");
                }

                fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.banco", String.valueOf(afretamentoVO.asInt("CODBCOADIANT")));
                fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.agencia", afretamentoVO.asString("AGENCIAADIANT"));
                fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.agencia.digito", StringUtils.getNullAsEmpty(afretamentoVO.asString("DIGITOADIANT")));
                fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.tipo", "CC".equals(afretamentoVO.asString("TIPOCONTAADIANT")) ? "1" : "2");
                fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.numero", afretamentoVO.asString("CONTAADIANT"));
            } else if (IPamcardConstantes.CARTAO.equals(afretamentoVO.asString("FORMAPGTOADIANT"))) {
                if (StringUtils.isEmpty(afretamentoVO.asString("NROCARTAOADIANT"))) {
                    throw new Exception("Não foi informado o nro do cartão para pagar o adiantamento.");
                }

                fields.put("viagem.favorecido" + qtdFavorecidos + ".cartao.numero", afretamentoVO.asString("NROCARTAOADIANT"));
            } else {
                throw new Exception("Não foi definido a forma de pagamento utilizada para o pagamento do adiantamento.");
            }
            fields.put("viagem.favorecido" + qtdFavorecidos + ".meio.pagamento", meioPagamento);
        } else {
            // Fallback for a party that is neither the saldo nor the adiantamento favored type.
            // The newest TmsCartoesParceiro row with FORNECEDOR 'P', ordered by DTINC descending,
            // gives a card and means "1". Without one, the newest active TmsContasParceiro row
            // gives an account and means "2". With neither, the method throws naming the partner.
            String meioPagamento = "1";
            FinderWrapper finder = new FinderWrapper("TmsCartoesParceiro", "this.CODPARC = ? AND this.FORNECEDOR = 'P'", new Object[]{parceiroVO.asBigDecimal("CODPARC")});
            finder.setOrderBy("DTINC DESC");

            Collection<DynamicVO> cartoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            if (cartoes.size() > 0) {
                DynamicVO cartaoVO = (DynamicVO) cartoes.iterator().next();
                fields.put("viagem.favorecido" + qtdFavorecidos + ".cartao.numero", cartaoVO.asString("NUMCARTAO"));
            } else {
                meioPagamento = "2";
                // Only accounts flagged ATIVO 'S' are considered, newest first by DTINC, and only
                // the first one is used.
                FinderWrapper finderConta = new FinderWrapper("TmsContasParceiro", "this.CODPARC = ? AND this.ATIVO = 'S'", new Object[]{parceiroVO.asBigDecimal("CODPARC")});
                finderConta.setOrderBy("DTINC DESC");

                Collection<DynamicVO> contas = dwfEntityFacade.findByDynamicFinderAsVO(finderConta);

                if (contas.size() > 0) {
                    DynamicVO contaVO = contas.iterator().next();
                    fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.banco", String.valueOf(contaVO.asInt("CODBCO")));
                    fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.agencia", contaVO.asString("AGENCIA"));
                    fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.agencia.digito", StringUtils.getNullAsEmpty(contaVO.asString("DIGITOAGENCIA")));
                    fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.tipo", "CC".equals(contaVO.asString("TIPOCONTA")) ? "1" : "2");
                    fields.put("viagem.favorecido" + qtdFavorecidos + ".conta.numero", contaVO.asString("CONTA"));
                } else {
                    throw new Exception(String.format("Não foi localizado nenhum cartão Pamcard ou conta vinculado ao parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
                }
            }
            // Written after either sub-branch, so it shows whether a card ("1") or an account
            // ("2") was found.
            fields.put("viagem.favorecido" + qtdFavorecidos + ".meio.pagamento", meioPagamento);
        }
    }

    /**
     * Adds the fiscal-person entries for document qtdNotas and person qtdPessoas under
     * "viagem.documentoN.pessoafiscalM.": document type and number, name and address. It uses the
     * same document-type rule and name choice as addFavorecido and raises no exception of its own.
     * Unlike addFavorecido, it keeps NUMEND as stored and shortens two fields: COMPLEMENTO through
     * copy with 0 and 15 followed by trim, and the district name through copySemPadr with 0 and
     * 30.
     */
    public static void addInforParceiro(final EntityFacade dwfEntityFacade, final DynamicVO configVO, final Map<String, String> fields, final DynamicVO parceiroVO, final int qtdNotas, final int qtdPessoas)
            throws Exception {
        fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".documento.tipo", "F".equals(parceiroVO.asString("TIPPESSOA")) ? "2" : "1");
        fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".documento.numero", parceiroVO.asString("CGC_CPF"));

        if ("R".equals(configVO.asString("CAMPONOMEPARCPAMC"))) {
            fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".nome", parceiroVO.asString("RAZAOSOCIAL").replace("&", "E"));
        } else {
            fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".nome", parceiroVO.asString("NOMEPARC").replace("&", "E"));
        }

        // Builds the street line exactly as addFavorecido does, from TIPO and NOMEEND joined by a
        // single space.
        if (parceiroVO.asInt("CODEND") > 0) {
            DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroVO.asBigDecimal("CODEND"));

            String logradouro = "";
            if (StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) {
                logradouro = enderecoVO.asString("TIPO");
            }
            if (StringUtils.isNotEmpty(enderecoVO.asString("NOMEEND"))) {
                if (StringUtils.getNullAsEmpty(logradouro).length() > 0) {
                    logradouro += " ";
                }
                logradouro += enderecoVO.asString("NOMEEND");
            }

            if (StringUtils.isNotEmpty(logradouro)) {
                fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".endereco.logradouro", logradouro);
            }
        }

        if (StringUtils.isNotEmpty(parceiroVO.asString("NUMEND"))) {
            fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".endereco.numero", parceiroVO.asString("NUMEND"));
        }

        if (StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))) {
            fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".endereco.complemento", StringUtils.copy(parceiroVO.asString("COMPLEMENTO"), 0, 15).trim());
        }

        if (parceiroVO.asInt("CODBAI") > 0) {
            DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Bairro", parceiroVO.asBigDecimal("CODBAI"));
            fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".endereco.bairro", StringUtils.copySemPadr(bairroVO.asString("NOMEBAI"), 0, 30));
        }

        if (StringUtils.isNotEmpty(parceiroVO.asBigDecimal("CODCID"))) {
            DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", parceiroVO.asBigDecimal("CODCID"));
            fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".endereco.cidade.ibge", String.valueOf(cidadeVO.asInt("CODMUNFIS")));
        }

        if (StringUtils.isNotEmpty(parceiroVO.asString("CEP"))) {
            fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".endereco.cep", parceiroVO.asString("CEP"));
        }
    }

    /**
     * Settles the financial record nuFin inside one execWithTX block. It stamps the record with
     * the configured title type, internal bank account and bank, then lets BaixaHelper assemble
     * the settlement data for the current time. It forces the bank account and the operation type
     * CODTIPOPERBADIANT, and settles. Unlike baixarSaldo, it does not pre-check the configuration
     * fields, and it throws afterwards when the helper reports pending limit releases. Within this
     * class it is called by pagarPedagio and pagarAdiantamentoCIOT.
     */
    public static void baixarAdiantamento(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final BigDecimal usuarioLogado, final DynamicVO configVO) throws Exception {
        hnd.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                try {
                    Timestamp dtBaixa = TimeUtils.getNow();
                    // The flag is raised before any Financeiro write, so it is in place for both
                    // the record update and the settlement. The finally block lowers it even when
                    // a step throws, so it does not stay raised for later work in the same
                    // session.
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);

                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    // The bank account is looked up from the configuration's CODCTABCOINT. Its own
                    // CODCTABCOINT and CODBCO are then copied to the record, so the record's bank
                    // always matches the chosen account.
                    DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{configVO.asBigDecimal("CODCTABCOINT")});

                    // The record is loaded as a persistent entity, not only as a value object.
                    // This lets setValueObject below write the new title type and account back
                    // before BaixaHelper is created for the same nuFin.
                    PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
                    DynamicVO finVO = (DynamicVO) persistent.getValueObject();
                    finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTIT"));
                    finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
                    persistent.setValueObject((EntityVO) finVO);

                    BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
                    // montaDadosBaixa receives the time read at the start of the block and two
                    // false flags. Its result is adjusted rather than used as built: the bank
                    // account and the operation type are overwritten from the configuration before
                    // baixar runs.
                    DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
                    dadosBaixa.getDadosBancarios().setCodConta(ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
                    dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERBADIANT"));
                    helper.baixar(dadosBaixa);

                    // Checked only after baixar has run. It turns a settlement that requested a
                    // limit release into an exception for the caller, and the finally block still
                    // lowers the flag.
                    if (helper.hasLiberacoesPendentes()) {
                        throw new Exception("Não foi possível realizar a baixa do financeiro, pois foi solicitado liberação de limites.");
                    }
                } finally {
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
                }
            }
        });
    }

    /**
     * Registers a partner's card with the remote service under the context "InsertCardFreight"
     * and, on success, marks the card row INTEGRADO "S". It first validates the supplier, the
     * per-company configuration and every required holder field, reporting all missing fields in
     * one HTML message. It then builds the holder, address, phone and, for non-"F" partners,
     * company entries. A reply code other than "0" is not thrown; it comes back as a returned
     * failure text, so callers must read the message.
     */
    public String cadastrarCartaoPamcard(BigDecimal codParc, BigDecimal sequencia) throws Exception {
        String mensagem = null;
        try {
            // setReStart and the second getInstance run before SanNFeSession.init, all inside the
            // try. Even a failure at this point reaches SanNFeSession.end in the finally block.
            SanNFe.getInstance().setReStart();
            SanNFe.getInstance();
            SanNFeSession.init();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // The global configuration is the TmsConfiguracao row with key 1. The per-company row
            // below may replace it, and every later configVO read uses whichever row was chosen.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            // The card row is kept as a persistent entity so the INTEGRADO flag can be written
            // back after a successful reply.
            PersistentLocalEntity persistentCartoes = dwfEntityFacade.findEntityByPrimaryKey("TmsCartoesParceiro", new Object[]{codParc, sequencia});
            DynamicVO cartaoVO = (DynamicVO) persistentCartoes.getValueObject();
            String fornecedor = cartaoVO.asString("FORNECEDOR");

            // Only the supplier codes "P" and "PBB" pass. "PBB" also switches on the extra
            // required fields checked further down.
            if (!"P".equals(fornecedor) && !"PBB".equals(fornecedor)) {
                throw new Exception("Fornecedor deve ser Pamcard Bradesco ou Pamcard Banco do Brasil!");
            }

            // With per-company settings enabled, the card must name its company in CODEMP. The
            // first TmsConfigEmpresas row with CHAVE 1 for that company then replaces configVO. A
            // missing company code or a missing row throws with instructions for the user.
            if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
                BigDecimal codEmp = cartaoVO.asBigDecimal("CODEMP");

                if (codEmp == null) {
                    throw new Exception("Foi configurado para utilizar dados diferentes para cada empresa no Pamcard. Por isto será necessário informar a empresa vinculada ao cartão.");
                }
                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp}));

                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }
                configVO = (DynamicVO) configsEmpresa.iterator().next();
            }

            // The certificate company is CODEMP unless the configuration has a non-null
            // CODEMPCERTIF. containsProperty guards the read, so a configuration entity without
            // that property falls back to CODEMP. The company's CGC is sent as the contractor
            // document and passed to AssinadorNFe.
            BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");

            if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
                codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
            }

            DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);

            DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
            DynamicVO parceiroPortadorVO = parceiroVO;

            // For any partner not of type "F", the card holder is a separate partner,
            // CODPARCPORTADOR, which then becomes mandatory. All personal checks and holder
            // entries below read parceiroPortadorVO, while the company entries at the end read the
            // partner itself.
            if (!"F".equals(parceiroVO.asString("TIPPESSOA"))) {
                if (cartaoVO.asBigDecimal("CODPARCPORTADOR") == null) {
                    throw new Exception("Para cadastrar cartões para pessoa Jurídica é necessário informar o campo Portador.");
                }

                parceiroPortadorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", cartaoVO.asBigDecimal("CODPARCPORTADOR"));
            }

            // Collects every missing required field instead of stopping at the first one. A
            // "<br/>" is added before a label only when something was already added, so missing
            // CEP and Telefone give " * CEP<br/> * Telefone" with no leading separator.
            StringBuffer strMensagem = new StringBuffer();
            if (StringUtils.isEmpty(parceiroPortadorVO.asString("CGC_CPF"))) {
                strMensagem.append(" * CNPJ / CPF");
            }

            if (StringUtils.isEmpty(parceiroPortadorVO.asString("NOMEPARC"))) {
                if (strMensagem.length() > 0) {
                    strMensagem.append("<br/>");
                }
                strMensagem.append(" * Nome Parceiro");
            }

            if (StringUtils.isEmpty(cartaoVO.asString("NUMCARTAO"))) {
                if (strMensagem.length() > 0) {
                    strMensagem.append("<br/>");
                }
                strMensagem.append(" * Número do Cartão");
            }

            if (StringUtils.isEmpty(parceiroPortadorVO.asString("IDENTINSCESTAD"))) {
                if (strMensagem.length() > 0) {
                    strMensagem.append("<br/>");
                }
                strMensagem.append(" * Insc. Estadual / Identidade");
            }

            if (StringUtils.isEmpty(parceiroPortadorVO.asBigDecimal("RGCODUFEXPEDICAO"))) {
                if (strMensagem.length() > 0) {
                    strMensagem.append("<br/>");
                }
                strMensagem.append(" * UF de Expedição Identidade");
            }

            // The address codes CODEND, CODBAI and CODCID are tested with asInt against zero,
            // while the text fields use isEmpty.
            if (parceiroPortadorVO.asInt("CODEND") == 0) {
                if (strMensagem.length() > 0) {
                    strMensagem.append("<br/>");
                }
                strMensagem.append(" * Endereço");
            }

            if (StringUtils.isEmpty(parceiroPortadorVO.asString("NUMEND"))) {
                if (strMensagem.length() > 0) {
                    strMensagem.append("<br/>");
                }
                strMensagem.append(" * Número");
            }

            if (parceiroPortadorVO.asInt("CODBAI") == 0) {
                if (strMensagem.length() > 0) {
                    strMensagem.append("<br/>");
                }
                strMensagem.append(" * Bairro");
            }

            if (parceiroPortadorVO.asInt("CODCID") == 0) {
                if (strMensagem.length() > 0) {
                    strMensagem.append("<br/>");
                }
                strMensagem.append(" * Cidade");
            }

            if (StringUtils.isEmpty(parceiroPortadorVO.asString("CEP"))) {
                if (strMensagem.length() > 0) {
                    strMensagem.append("<br/>");
                }
                strMensagem.append(" * CEP");
            }

            if (StringUtils.isEmpty(parceiroPortadorVO.asString("TELEFONE"))) {
                if (strMensagem.length() > 0) {
                    strMensagem.append("<br/>");
                }
                strMensagem.append(" * Telefone");
            }

            // The "PBB" supplier also requires the RG issuer and issue date, nationality,
            // birthplace, sex, housing type and residence date, FAX and mobile operator. For "P"
            // these fields stay optional and are sent only when filled.
            if ("PBB".equals(cartaoVO.asString("FORNECEDOR"))) {
                if (StringUtils.isEmpty(parceiroPortadorVO.asString("EMISSORRG"))) {
                    if (strMensagem.length() > 0) {
                        strMensagem.append("<br/>");
                    }
                    strMensagem.append(" * Emissor do RG");
                }
                if (StringUtils.isEmpty(parceiroPortadorVO.asTimestamp("DTEMISAORG"))) {
                    if (strMensagem.length() > 0) {
                        strMensagem.append("<br/>");
                    }
                    strMensagem.append(" * Data Emissão RG");
                }
                if (parceiroPortadorVO.asInt("ComplementoParc.NACIONALIDADE") == 0) {
                    if (strMensagem.length() > 0) {
                        strMensagem.append("<br/>");
                    }
                    strMensagem.append(" * Nacionalidade do parceiro");
                }
                if (parceiroPortadorVO.asInt("ComplementoParc.NATURALIDADE") == 0) {
                    if (strMensagem.length() > 0) {
                        strMensagem.append("<br/>");
                    }
                    strMensagem.append(" * Naturalidade");
                }
                if (StringUtils.isEmpty(parceiroPortadorVO.asString("SEXO"))) {
                    if (strMensagem.length() > 0) {
                        strMensagem.append("<br/>");
                    }
                    strMensagem.append(" * Sexo");
                }
                if (StringUtils.isEmpty(parceiroPortadorVO.asString("ComplementoParc.TIPMORADIA"))) {
                    if (strMensagem.length() > 0) {
                        strMensagem.append("<br/>");
                    }
                    strMensagem.append(" * Tipo imóvel/moradia");
                }
                if (parceiroPortadorVO.asTimestamp("ComplementoParc.TEMPORESID") == null) {
                    if (strMensagem.length() > 0) {
                        strMensagem.append("<br/>");
                    }
                    strMensagem.append(" * Data ocupação residência");
                }
                if (StringUtils.isEmpty(parceiroPortadorVO.asString("FAX"))) {
                    if (strMensagem.length() > 0) {
                        strMensagem.append("<br/>");
                    }
                    strMensagem.append(" * Celular/Fax");
                }
                if (StringUtils.isEmpty(parceiroPortadorVO.asString("OPERADORACELULAR"))) {
                    if (strMensagem.length() > 0) {
                        strMensagem.append("<br/>");
                    }
                    strMensagem.append(" * Operadora Celular");
                }
            }

            // Thrown only after all checks have run, with the collected labels after a leading
            // "<br/>", so the user sees the complete list at once.
            if (strMensagem.length() > 0) {
                throw new Exception(String.format("Os campos abaixo são de preenchimento obrigatório para incluir o cartão na Pamcard: <br/>%s", strMensagem));
            }

            // A LinkedHashMap keeps insertion order, so the fields elements appear in the request
            // in exactly the order they are put below.
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));
            // The holder document type is the constant "2" whatever the TIPPESSOA. For non-"F"
            // partners that document belongs to the CODPARCPORTADOR partner.
            fields.put("viagem.cartao.portador.documento.tipo", "2");
            fields.put("viagem.cartao.portador.documento.numero", parceiroPortadorVO.asString("CGC_CPF"));
            fields.put("viagem.cartao.numero", cartaoVO.asString("NUMCARTAO"));

            if ("R".equals(configVO.asString("CAMPONOMEPARCPAMC"))) {
                fields.put("viagem.cartao.portador.nome", parceiroPortadorVO.asString("RAZAOSOCIAL").replace("&", "E"));
            } else {
                fields.put("viagem.cartao.portador.nome", parceiroPortadorVO.asString("NOMEPARC").replace("&", "E"));
            }

            // The identity number is sent without a further check, because the validation above
            // already required IDENTINSCESTAD.
            fields.put("viagem.cartao.portador.rg", parceiroPortadorVO.asString("IDENTINSCESTAD"));

            if (parceiroPortadorVO.asBigDecimal("RGCODUFEXPEDICAO") != null) {
                DynamicVO ufVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", parceiroPortadorVO.asBigDecimal("RGCODUFEXPEDICAO"));
                fields.put("viagem.cartao.portador.uf.rg", ufVO.asString("UF"));
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("EMISSORRG"))) {
                fields.put("viagem.cartao.portador.rg.emissor.id", EMISSOR_RG.get(parceiroPortadorVO.asString("EMISSORRG")));
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asTimestamp("DTEMISAORG"))) {
                fields.put("viagem.cartao.portador.rg.emissao.data", TimeUtils.formataDDMMYYYY(parceiroPortadorVO.asTimestamp("DTEMISAORG")));
            }

            // RNTRC is optional for the holder and is sent only when filled.
            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("RNTRC"))) {
                fields.put("viagem.cartao.portador.rntrc", parceiroPortadorVO.asString("RNTRC"));
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asTimestamp("DTNASC"))) {
                fields.put("viagem.cartao.portador.data.nascimento", TimeUtils.formataDDMMYYYY(parceiroPortadorVO.asTimestamp("DTNASC")));
            }

            if (parceiroPortadorVO.asInt("ComplementoParc.NACIONALIDADE") > 0) {
                // 1 = Brasileira, 2 = Estrangeira
                String nacionalidade = 55 == parceiroPortadorVO.asInt("ComplementoParc.NACIONALIDADE") ? "1" : "2";
                fields.put("viagem.cartao.portador.nacionalidade.id", nacionalidade);
            }

            if (parceiroPortadorVO.asInt("ComplementoParc.NATURALIDADE") > 0) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", parceiroPortadorVO.asBigDecimal("ComplementoParc.NATURALIDADE"));
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    fields.put("viagem.cartao.portador.naturalidade.ibge", String.valueOf(cidadeVO.asInt("CODMUNFIS")));
                }
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("SEXO"))) {
                fields.put("viagem.cartao.portador.sexo", parceiroPortadorVO.asString("SEXO"));
            }

            if (parceiroPortadorVO.asInt("CODEND") > 0) {
                DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroPortadorVO.asBigDecimal("CODEND"));
                String logradouro = "";
                if (StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) {
                    logradouro = enderecoVO.asString("TIPO");
                }
                if (StringUtils.isNotEmpty(enderecoVO.asString("NOMEEND"))) {
                    if (StringUtils.getNullAsEmpty(logradouro).length() > 0) {
                        logradouro += " ";
                    }
                    logradouro += enderecoVO.asString("NOMEEND");
                }

                if (StringUtils.isNotEmpty(logradouro)) {
                    fields.put("viagem.cartao.portador.endereco.logradouro", logradouro);
                }
            }

            // Non-digits are removed from the house number, and a value with no digits falls back
            // to "0". "S/N" is sent as "0" and "12-A" as "12".
            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("NUMEND"))) {
                String numero = parceiroPortadorVO.asString("NUMEND").replaceAll("[^\\d]", "");
                if (StringUtils.isEmpty(numero)) {
                    numero = "0";
                }
                fields.put("viagem.cartao.portador.endereco.numero", numero);
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("COMPLEMENTO"))) {
                fields.put("viagem.cartao.portador.endereco.complemento", parceiroPortadorVO.asString("COMPLEMENTO"));
            }

            if (parceiroPortadorVO.asInt("CODBAI") > 0) {
                DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Bairro", parceiroPortadorVO.asBigDecimal("CODBAI"));
                fields.put("viagem.cartao.portador.endereco.bairro", bairroVO.asString("NOMEBAI"));
            }

            // Unlike addFavorecido, this address sends names rather than codes. It sends the
            // city's NOMECID, the UF abbreviation of the city's state and the DESCRICAO of that
            // state's country, resolved through the Cidade, UnidadeFederativa and Pais lookups in
            // that order.
            if (StringUtils.isNotEmpty(parceiroPortadorVO.asBigDecimal("CODCID"))) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", parceiroPortadorVO.asBigDecimal("CODCID"));
                DynamicVO ufVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", cidadeVO.asBigDecimal("UF"));
                DynamicVO paisVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pais", ufVO.asBigDecimal("CODPAIS"));

                fields.put("viagem.cartao.portador.endereco.cidade", cidadeVO.asString("NOMECID"));
                fields.put("viagem.cartao.portador.endereco.uf", ufVO.asString("UF"));
                fields.put("viagem.cartao.portador.endereco.pais", paisVO.asString("DESCRICAO"));
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("CEP"))) {
                fields.put("viagem.cartao.portador.endereco.cep", parceiroPortadorVO.asString("CEP"));
            }

            // Uses the same letter-to-id mapping as addFavorecido; an unmapped letter omits the
            // key.
            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("ComplementoParc.TIPMORADIA"))) {
                String tipo = parceiroPortadorVO.asString("ComplementoParc.TIPMORADIA");
                String tipoPamcard = null;

                // 1 - Próprio, 2 - Financiado, 3 - Alugado, 5 - Parente
                if ("A".equals(tipo)) {
                    tipoPamcard = "3";
                } else if ("P".equals(tipo)) {
                    tipoPamcard = "1";
                } else if ("F".equals(tipo)) {
                    tipoPamcard = "2";
                } else if ("S".equals(tipo)) {
                    tipoPamcard = "5";
                }

                if (StringUtils.isNotEmpty(tipoPamcard)) {
                    fields.put("viagem.cartao.portador.endereco.propriedade.tipo.id", tipoPamcard);
                }
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asTimestamp("ComplementoParc.TEMPORESID"))) {
                SimpleDateFormat frmData = new SimpleDateFormat("MM/yyyy");
                fields.put("viagem.cartao.portador.endereco.reside.desde", frmData.format(parceiroPortadorVO.asTimestamp("ComplementoParc.TEMPORESID")));
            }

            // Phone, FAX and operator handling mirror addFavorecido. The differences are that the
            // keys sit under "viagem.cartao.portador." and the e-mail below is trimmed.
            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("TELEFONE"))) {
                String telefone = StringUtils.copy(parceiroPortadorVO.asString("TELEFONE"), 1, 4);
                telefone = telefone.replaceAll("[^\\d]", "");
                if (StringUtils.isNotEmpty(telefone)) {
                    fields.put("viagem.cartao.portador.telefone.ddd", StringUtils.padl(telefone, 3, '0'));
                }
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("TELEFONE"))) {
                String telefone = StringUtils.copy(parceiroPortadorVO.asString("TELEFONE"), 4, 20);
                telefone = telefone.replaceAll("[^\\d]", "");
                if (StringUtils.isNotEmpty(telefone)) {
                    fields.put("viagem.cartao.portador.telefone.numero", telefone);
                }
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("FAX"))) {
                String telefone = StringUtils.copy(parceiroPortadorVO.asString("FAX"), 1, 4);
                telefone = telefone.replaceAll("[^\\d]", "");
                if (StringUtils.isNotEmpty(telefone)) {
                    fields.put("viagem.cartao.portador.celular.ddd", StringUtils.padl(telefone, 3, '0'));
                }
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("FAX"))) {
                String telefone = StringUtils.copy(parceiroPortadorVO.asString("FAX"), 4, 20);
                telefone = telefone.replaceAll("[^\\d]", "");
                if (StringUtils.isNotEmpty(telefone)) {
                    fields.put("viagem.cartao.portador.celular.numero", telefone);
                }
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("OPERADORACELULAR"))) {
                fields.put("viagem.cartao.portador.celular.operadora.id", parceiroPortadorVO.asString("OPERADORACELULAR").trim());
            }

            if (StringUtils.isNotEmpty(parceiroPortadorVO.asString("EMAIL"))) {
                fields.put("viagem.cartao.portador.email", parceiroPortadorVO.asString("EMAIL").trim());
            }

            // For a non-"F" partner the card also carries a company block taken from the partner
            // itself, not the holder. It contains the name chosen by the same CAMPONOMEPARCPAMC
            // rule, the CGC_CPF as cnpj and the RNTRC, which is put even when empty.
            if (!"F".equals(parceiroVO.asString("TIPPESSOA"))) {
                if ("R".equals(configVO.asString("CAMPONOMEPARCPAMC"))) {
                    fields.put("viagem.cartao.empresa.nome", parceiroVO.asString("RAZAOSOCIAL").replace("&", "E"));
                } else {
                    fields.put("viagem.cartao.empresa.nome", parceiroVO.asString("NOMEPARC").replace("&", "E"));
                }
                fields.put("viagem.cartao.empresa.cnpj", parceiroVO.asString("CGC_CPF"));
                fields.put("viagem.cartao.empresa.rntrc", parceiroVO.asString("RNTRC"));
            }

            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
            xmlBody.append("   <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <web:execute>");
            xmlBody.append("            <arg0>");
            // The context element selects the remote operation. The other methods post the same
            // envelope with the contexts InsertTrip, UpdateValuesFreightContract, PayParcel and
            // PayToll.
            xmlBody.append("                <context>InsertCardFreight</context>");
            // Keys are appended as raw text. Values have "&", "<" and ">" escaped, so data with
            // these characters keeps the XML valid.
            for (Map.Entry<String, String> field : fields.entrySet()) {
                xmlBody.append("            <fields>");
                xmlBody.append("                <key>").append(field.getKey()).append("</key>");
                xmlBody.append("                <value>").append(escaparXml(field.getValue())).append("</value>");
                xmlBody.append("            </fields>");
            }
            xmlBody.append("            </arg0>");
            xmlBody.append("        </web:execute>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            // With IMPRIMIRXMLLOG "S", the full request, including document and card numbers, is
            // printed to standard output. The reply is printed the same way before its status is
            // checked.
            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Envio InsertCardFreight: " + xmlBody.toString());
            }

            // AssinadorNFe.getInstance is called with the certificate company's CGC, and the
            // session property "https.no.mutual.auth" is set to "false", before the HTTP client is
            // created. The getInstance result is not kept. The same two steps come before every
            // post in this class.
            AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
            SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");

            HttpClient hc = new HttpClient();
            // AMBIENTE "P" selects the production address. Any other value, including null,
            // selects the pre-production address, so a configuration left blank talks to
            // pre-production.
            PostMethod post = new PostMethod(("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional"
                    : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional"));
            // The request goes out with no-cache headers, an empty SOAPAction header and a
            // text/xml body encoded as UTF-8.
            post.addRequestHeader("Cache-Control", "no-cache");
            post.addRequestHeader("Pragma", "no-cache");
            post.addRequestHeader("SOAPAction", "");
            post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
            Document docResponse = null;
            int result = 0;
            // executeMethod returns the HTTP status. Transport errors are printed and rethrown as
            // a plain Exception that carries only the message text.
            try {
                result = hc.executeMethod(post);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
            }

            // The body is read, and optionally logged, before the status check, so even a non-200
            // reply body reaches the log.
            String responseSoap = post.getResponseBodyAsString();

            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Retorno InsertCardFreight: " + responseSoap);
            }

            // Any status other than 200, such as a 500 carrying a SOAP fault, is reported as a
            // connection failure with the returned code in the message.
            if (result != 200) {
                throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
            }

            try {
                // A body that cannot be parsed raises a RuntimeException that keeps the parse
                // error as its cause, unlike the checked Exception used for the other failures.
                docResponse = XMLUtils.buildDocumentFromString(responseSoap);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
            }

            Element rootResponse = docResponse.getRootElement();
            // Every fields element under executeResponse and return is read into a key/value map.
            // A key returned twice keeps its last value, and a key that is absent reads as null.
            Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");

            Map<String, String> fieldsKey = new HashMap<String, String>();
            for (Element fieldElem : fieldsElem) {
                fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
            }

            StringBuffer msgRetorno = new StringBuffer();
            String descricao = fieldsKey.get("mensagem.descricao");
            String codigo = fieldsKey.get("mensagem.codigo");
            // Only the reply code "0" counts as success. A missing code is null and goes to the
            // failure branch, which returns the service description after a fixed prefix instead
            // of throwing.
            if ("0".equals(codigo)) {
                // The card is marked INTEGRADO only on success, through the persistent entity
                // loaded at the start.
                cartaoVO.setProperty("INTEGRADO", "S");
                persistentCartoes.setValueObject((EntityVO) cartaoVO);

                msgRetorno.append(descricao);
            } else {
                msgRetorno.append("Não foi possível cadastrar o cartão.\n\nMensagem retornada pelo Pamcard: ");
                msgRetorno.append(descricao);
            }
            // The message is returned after the finally block has ended the session; exceptions
            // thrown above also end it before they propagate.
            mensagem = msgRetorno.toString();
        } finally {
            // Ends the session opened by SanNFeSession.init on every path, including validation
            // errors and failed calls.
            SanNFeSession.end();
        }
        return mensagem;
    }

    /**
     * Creates a one-parcel trip under the context "InsertTrip" that pays valorAdiantamento to the
     * driver's card in NROCARTAOADIANT. The client id and the payer document both use
     * pagamentoPamcardVO's CODIGO. The vehicle category comes from the vehicle's composition or
     * its TmsTipoRodado row, and origin and destination are both the driver's city code. On reply
     * code "0" it sets IDCONTRATO on pagamentoPamcardVO from "viagem.id" and returns the
     * description; any other code throws. It does not write pagamentoPamcardVO back and does not
     * open a SanNFeSession itself.
     */
    public static String enviarAdiantamentoPamcard(DynamicVO motoristaVO, DynamicVO configVO, DynamicVO pagamentoPamcardVO, BigDecimal valorAdiantamento) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Map<String, String> fields = new LinkedHashMap<String, String>();

        // A TIPOTRANSPORTADOR of "TAC" is rejected before anything else is looked up.
        if ("TAC".equals(motoristaVO.asString("TIPOTRANSPORTADOR"))) {
            throw new Exception("Proprietário não cadastrado para usar Viagem.");
        }

        // The certificate company rule is the same as in cadastrarCartaoPamcard. configVO arrives
        // from the caller, and this method does no per-company substitution itself.
        BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");

        if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
            codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
        }

        DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);
        fields.put("viagem.id.cliente", String.valueOf(pagamentoPamcardVO.asInt("CODIGO")));
        fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));
        // 7 = Número do Pagador (campo pamcard) com numero da nossa seq de
        // pamcard.Código
        fields.put("viagem.documento1.tipo", "7");
        // The document number repeats CODIGO, which is already sent as "viagem.id.cliente".
        // "documento.qtde" stays "1" because no other document is added.
        fields.put("viagem.documento1.numero", String.valueOf(pagamentoPamcardVO.asInt("CODIGO")));
        fields.put("viagem.documento.qtde", "1");

        // The adiantamento card number is mandatory. When it is missing, the method throws with
        // the driver's code and name before the vehicle is read.
        if (StringUtils.isEmpty(motoristaVO.asString("NROCARTAOADIANT"))) {
            throw new Exception(String.format("Não foi localizado o nro do cartão para pagar o adiantamento ao motorista %s-%s.", motoristaVO.asBigDecimal("CODPARC"), motoristaVO.asString("NOMEPARC")));
        }

        fields.put("viagem.cartao.numero", motoristaVO.asString("NROCARTAOADIANT"));

        DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{pagamentoPamcardVO.asBigDecimal("CODVEICULO")});

        // The category comes from the first TmsComposicao row for the vehicle. When there is no
        // such row, or its CODCATEGPAMCARD is empty, the vehicle's CODTIPRD must be filled and its
        // TmsTipoRodado row must carry CODCATEG; otherwise the method throws with the plate or an
        // instruction.
        Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{veiculoVO.asBigDecimal("CODVEICULO")}));

        String categoriaPamcard = "";
        if (composicoes.size() > 0) {
            DynamicVO composicaoVO = composicoes.iterator().next();
            categoriaPamcard = composicaoVO.asString("CODCATEGPAMCARD");
        }

        if (StringUtils.isEmpty(categoriaPamcard)) {
            if (veiculoVO.asString("CODTIPRD") == null) {
                throw new Exception(String.format("Veículo %s não possui o campo Tipo de Rodado preenchido.", veiculoVO.asString("PLACA")));
            }
            DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", veiculoVO.asString("CODTIPRD"));

            if (StringUtils.isEmpty(tipoRodadoVO.asString("CODCATEG"))) {
                throw new Exception("Não foi informado a 'Categoria do Veículo Pamcard' no cadastro de Tipo de Rodado.");
            }
            categoriaPamcard = tipoRodadoVO.asString("CODCATEG");
        }

        fields.put("viagem.veiculo.placa", veiculoVO.asString("PLACA"));
        fields.put("viagem.veiculo.categoria", categoriaPamcard);

        // The departure date is the current date, formatted by TimeUtils.formataDDMMYYYY.
        fields.put("viagem.data.partida", TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));

        String codIbgeOrigem = null;
        // Origin is the city in the driver's CODCID. Its CODMUNFIS must be positive; otherwise
        // codIbgeOrigem stays null and the method throws naming the city.
        DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", motoristaVO.asBigDecimal("CODCID"));

        if (cidadeVO.asInt("CODMUNFIS") > 0) {
            codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
        }

        if (codIbgeOrigem == null) {
            throw new Exception("Não foi localizado o campo 'Mun. domicílio fiscal' para a cidade " + cidadeVO.asString("NOMECID"));
        }

        fields.put("viagem.origem.cidade.ibge", codIbgeOrigem);
        // Destination is set to the same city code as origin.
        fields.put("viagem.destino.cidade.ibge", codIbgeOrigem);

        // The trip has exactly one parcel, the adiantamento. Its value is valorAdiantamento passed
        // through getRounded with scale 2, and efetivacao.tipo "2" and status.id "2" are fixed
        // values.
        fields.put("viagem.parcela.qtde", "1");
        fields.put("viagem.parcela1.efetivacao.tipo", "2");
        fields.put("viagem.parcela1.valor", BigDecimalUtil.getRounded(valorAdiantamento, 2).toString());
        // 1 = Adiantamento
        fields.put("viagem.parcela1.tipo", "1");

        fields.put("viagem.parcela1.status.id", "2");

        // 2 = Adiantamento
        fields.put("viagem.parcela1.numero.cliente", "2");

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
        xmlBody.append("   <soapenv:Header/>");
        xmlBody.append("    <soapenv:Body>");
        xmlBody.append("        <web:execute>");
        xmlBody.append("            <arg0>");
        xmlBody.append("                <context>InsertTrip</context>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xmlBody.append("            <fields>");
            xmlBody.append("                <key>").append(field.getKey()).append("</key>");
            xmlBody.append("                <value>").append(escaparXml(field.getValue())).append("</value>");
            xmlBody.append("            </fields>");

        }
        xmlBody.append("            </arg0>");
        xmlBody.append("        </web:execute>");
        xmlBody.append("    </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
            System.out.println("Envio InsertTrip: " + xmlBody.toString());

        }

        Document docResponse = null;
        AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
        SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");
        HttpClient hc = new HttpClient();
        PostMethod post = new PostMethod(("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional"
                : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional"));
        post.addRequestHeader("Cache-Control", "no-cache");
        post.addRequestHeader("Pragma", "no-cache");
        post.addRequestHeader("SOAPAction", "");
        post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
        int result = 0;
        try {
            result = hc.executeMethod(post);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
        }

        String responseSoap = post.getResponseBodyAsString();

        if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
            System.out.println("Retorno InsertTrip: " + responseSoap);
        }

        // The status check, XML parsing and reply map follow the same steps as in
        // cadastrarCartaoPamcard.
        if (result != 200) {
            throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
        }

        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
        }

        Element rootResponse = docResponse.getRootElement();
        Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");

        Map<String, String> fieldsKey = new HashMap<String, String>();
        for (Element fieldElem : fieldsElem) {
            fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
        }

        StringBuffer msgRetorno = new StringBuffer();
        String descricao = fieldsKey.get("mensagem.descricao");
        String codigo = fieldsKey.get("mensagem.codigo");
        // "viagem.id" from the reply is kept, because on success it becomes IDCONTRATO.
        String viagemId = fieldsKey.get("viagem.id");

        // On success only the in-memory IDCONTRATO changes. On failure the method throws with the
        // driver's code and name before the service description, so a returned value never carries
        // an error here.
        if ("0".equals(codigo)) {
            pagamentoPamcardVO.setProperty("IDCONTRATO", viagemId);
            msgRetorno.append(descricao);
            return msgRetorno.toString();
        } else {
            msgRetorno.append(String.format("Não foi possível incluir o adiantamento do motorista %s-%s: ", motoristaVO.asBigDecimal("CODPARC"), motoristaVO.asString("NOMEPARC")));
            msgRetorno.append(descricao);
            throw new Exception(msgRetorno.toString());
        }
    }

    /**
     * Updates the afretamento's freight contract under the context "UpdateValuesFreightContract".
     * It sends the NUCIOT number, up to two parcels (adiantamento and saldo), the gross freight
     * and one item per charge row, then pays the saldo on success. When USAACESSOPGTOPAMCARD is
     * "S" it stops after the update and returns a fixed text; otherwise it delegates to
     * efetivarSaldoPamcard with the certificate company it resolved. A missing NUCIOT, a charge
     * type without CODITEMPAMCARD or a reply code other than "0" throws.
     */
    public static String pagarSaldoCIOTPamcard(JapeSession.SessionHandle hnd, final EntityFacade dwfEntityFacade, DynamicVO afretamentoVO, final DynamicVO configVO, final DynamicVO finSaldoVO)
            throws Exception {
        Map<String, String> fields = new LinkedHashMap<String, String>();

        BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");

        if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
            codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
        }

        DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);
        // The client id is the afretamento's CODPGTO, the same value that efetivarSaldoPamcard,
        // pagarPedagio and pagarAdiantamentoCIOT use to address this contract.
        fields.put("viagem.id.cliente", afretamentoVO.asBigDecimal("CODPGTO").toString());
        fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));

        // An empty NUCIOT stops the update before any parcel or item is built.
        if (StringUtils.isEmpty(afretamentoVO.asString("NUCIOT"))) {
            throw new Exception("Não foi encotrado o CIOT, não será possível prosseguir.");
        } else {
            fields.put("viagem.antt.ciot.numero", afretamentoVO.asString("NUCIOT"));
        }

        // Parcels are numbered in the order they are added. With both an adiantamento and a saldo,
        // the adiantamento is parcela1, the saldo is parcela2 and qtde is "2". With only a saldo,
        // it becomes parcela1 and qtde is "1"; with neither, qtde is "0". The adiantamento needs
        // both a favored type and VLRADIANT above zero, and it carries only its value and
        // numero.cliente.
        int qtdParcelas = 0;
        if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") != null && afretamentoVO.asDouble("VLRADIANT") > 0) {
            qtdParcelas++;
            fields.put("viagem.parcela" + qtdParcelas + ".valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRADIANT"), 2).toString());
            // 2 = Adiantamento
            fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente", "2");
        }

        if (afretamentoVO.asString("TIPOFAVORECIDOSALDO") != null) {
            qtdParcelas++;
            fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo", "1");
            // The saldo value comes from the saldo financial record's VLRDESDOB, not from the
            // afretamento. This parcel also gets efetivacao.tipo "1", a subtipo, today's date and
            // status.id "2".
            fields.put("viagem.parcela" + qtdParcelas + ".valor", BigDecimalUtil.getRounded(finSaldoVO.asBigDecimalOrZero("VLRDESDOB"), 2).toString());
            // 3 = Crédito
            fields.put("viagem.parcela" + qtdParcelas + ".subtipo", "3");
            // Data de pagamento atual do saldo de frete na Pamcard.
            fields.put("viagem.parcela" + qtdParcelas + ".data", TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));
            // 3 = Saldo de frete
            fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente", "3");
            fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
        }

        // Written after both optional parcels, so it always equals the number of parcel blocks
        // sent.
        fields.put("viagem.parcela.qtde", String.valueOf(qtdParcelas));

        // Valor bruto do frete acertado.
        fields.put("viagem.frete.valor.bruto", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2).toString());

        int qtdItemFrete = 0;
        // Charge rows of this afretamento are taken when CODTIPCOB is greater than 3 and different
        // from 8, ordered by SEQUENCIA. Codes 1 to 3 and 8 are never listed, while 4 to 7 and 9 or
        // higher are.
        FinderWrapper finder = new FinderWrapper("TmsItensAfretamento",
                "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB > 3 AND this.CODTIPCOB <> 8",
                new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")});
        finder.setOrderBy("this.SEQUENCIA");
        Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        for (DynamicVO itemAftVO : itensAfretamento) {
            qtdItemFrete++;
            // Each charge type must carry a non-zero CODITEMPAMCARD, which becomes the item type.
            // The first type without one throws, naming the charge type, before any request is
            // sent.
            DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoCobrancaAfretamento", itemAftVO.asBigDecimal("CODTIPCOB"));
            if (tipoCobrancaVO.asInt("CODITEMPAMCARD") == 0) {
                throw new Exception(String.format("Não foi localizado o código do item no Pamcard informado no tipo de cobrança para o afretamento %s-%s",
                        tipoCobrancaVO.asBigDecimal("CODTIPCOB"), tipoCobrancaVO.asString("DESCRICAO")));
            }

            fields.put("viagem.frete.item" + qtdItemFrete + ".tipo", tipoCobrancaVO.asBigDecimal("CODITEMPAMCARD").toString());
            fields.put("viagem.frete.item" + qtdItemFrete + ".valor", BigDecimalUtil.getRounded(itemAftVO.asBigDecimalOrZero("VALOR"), 2).toString());
        }

        // The item count equals the highest index used, or "0" when no charge row qualifies.
        fields.put("viagem.frete.item.qtde", String.valueOf(qtdItemFrete));

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
        xmlBody.append("   <soapenv:Header/>");
        xmlBody.append("    <soapenv:Body>");
        xmlBody.append("        <web:execute>");
        xmlBody.append("            <arg0>");
        xmlBody.append("                <context>UpdateValuesFreightContract</context>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xmlBody.append("            <fields>");
            xmlBody.append("                <key>").append(field.getKey()).append("</key>");
            xmlBody.append("                <value>").append(escaparXml(field.getValue())).append("</value>");
            xmlBody.append("            </fields>");

        }
        xmlBody.append("            </arg0>");
        xmlBody.append("        </web:execute>");
        xmlBody.append("    </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
            System.out.println("Envio UpdateValuesFreightContract: " + xmlBody.toString());
        }

        AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
        SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");

        HttpClient hc = new HttpClient();
        PostMethod post = new PostMethod(("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional"
                : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional"));
        post.addRequestHeader("Cache-Control", "no-cache");
        post.addRequestHeader("Pragma", "no-cache");
        post.addRequestHeader("SOAPAction", "");
        post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
        Document docResponse = null;
        int result = 0;
        try {
            result = hc.executeMethod(post);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
        }

        String responseSoap = post.getResponseBodyAsString();

        if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
            System.out.println("Retorno UpdateValuesFreightContract: " + responseSoap);
        }

        if (result != 200) {
            throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
        }

        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
        }

        Element rootResponse = docResponse.getRootElement();
        Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");

        Map<String, String> fieldsKey = new HashMap<String, String>();
        for (Element fieldElem : fieldsElem) {
            fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
        }

        String descricao = fieldsKey.get("mensagem.descricao");
        String codigo = fieldsKey.get("mensagem.codigo");
        // Only code "0" continues. Any other code throws with the service description, so the
        // saldo is never paid or settled after a failed update.
        if ("0".equals(codigo)) {
            // Com acesso de pagamento Pamcard configurado, o saldo não é efetivado aqui.
            if ("S".equals(configVO.asString("USAACESSOPGTOPAMCARD"))) {
                // With this setting the saldo is neither sent through PayParcel nor settled
                // locally by this method.
                return "Pagamento de Saldo CIOT efetivado.";
            }
            // Passes on the empresaCertificadoVO resolved here, so both requests send the same
            // contractor document.
            return efetivarSaldoPamcard(hnd, dwfEntityFacade, afretamentoVO, configVO, empresaCertificadoVO, finSaldoVO);
        } else {
            StringBuffer msgRetorno = new StringBuffer();
            msgRetorno.append("Não foi possível atualizar o contrato do frete.\n\n");
            msgRetorno.append(descricao);

            throw new Exception(msgRetorno.toString());
        }
    }

    /**
     * Pays the saldo parcel (numero.cliente "3") of the contract addressed by CODPGTO under the
     * context "PayParcel". On reply code "0" it settles the saldo record through baixarSaldo, but
     * only when FORMAPGTOSALDO equals IPamcardConstantes.CARTAO, and it returns the service
     * description. If that settlement fails, the remote payment has already gone through, so it
     * queues an e-mail for users whose PODEALTERARPEF is 'S' and throws a message naming the
     * afretamento and the record number. Any other reply code throws.
     */
    public static String efetivarSaldoPamcard(JapeSession.SessionHandle hnd, final EntityFacade dwfEntityFacade, DynamicVO afretamentoVO, DynamicVO configVO, DynamicVO empresaCertificadoVO, final DynamicVO finSaldoVO)
            throws Exception {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("viagem.id.cliente", afretamentoVO.asBigDecimal("CODPGTO").toString());
        fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));
        // Exactly one parcel is paid, identified by its client number "3", the number
        // pagarSaldoCIOTPamcard gave the saldo parcel.
        fields.put("viagem.parcela.qtde", "1");
        fields.put("viagem.parcela1.numero.cliente", "3");

        // The NUCIOT number is optional here and is added only when filled.
        if (StringUtils.isNotEmpty(afretamentoVO.asString("NUCIOT"))) {
            fields.put("viagem.antt.ciot.numero", afretamentoVO.asString("NUCIOT"));
        }

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
        xmlBody.append("   <soapenv:Header/>");
        xmlBody.append("    <soapenv:Body>");
        xmlBody.append("        <web:execute>");
        xmlBody.append("            <arg0>");
        xmlBody.append("                <context>PayParcel</context>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xmlBody.append("            <fields>");
            xmlBody.append("                <key>").append(field.getKey()).append("</key>");
            xmlBody.append("                <value>").append(escaparXml(field.getValue())).append("</value>");
            xmlBody.append("            </fields>");
        }
        xmlBody.append("            </arg0>");
        xmlBody.append("        </web:execute>");
        xmlBody.append("    </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
            System.out.println("Envio PayParcel: " + xmlBody.toString());
        }
        AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
        SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");

        HttpClient hc = new HttpClient();
        PostMethod post = new PostMethod(("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional"
                : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional"));
        post.addRequestHeader("Cache-Control", "no-cache");
        post.addRequestHeader("Pragma", "no-cache");
        post.addRequestHeader("SOAPAction", "");
        post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
        Document docResponse = null;
        int result = 0;

        try {
            result = hc.executeMethod(post);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
        }

        String responseSoap = post.getResponseBodyAsString();

        if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
            System.out.println("Retorno PayParcel: " + responseSoap);
        }

        if (result != 200) {
            throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
        }

        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
        }

        Element rootResponse = docResponse.getRootElement();
        Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");

        Map<String, String> fieldsKey = new HashMap<String, String>();
        for (Element fieldElem : fieldsElem) {
            fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
        }

        String descricao = fieldsKey.get("mensagem.descricao");
        String codigo = fieldsKey.get("mensagem.codigo");
        if ("0".equals(codigo)) {
            // The logged-in user id from the current service context is used both as the settling
            // user and as the sender of the failure e-mail.
            BigDecimal usuarioLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
            // The try covers only the settlement and the return, so a settlement error is caught
            // here. Earlier errors, such as a failed call, propagate unchanged.
            try {
                // Só baixa o financeiro quando o saldo é pago através do cartão.
                if (IPamcardConstantes.CARTAO.equals(afretamentoVO.asString("FORMAPGTOSALDO"))) {
                    baixarSaldo(hnd, finSaldoVO.asBigDecimal("NUFIN"), configVO, usuarioLogado);
                }

                // The service description is returned both when a settlement ran and when the form
                // was not CARTAO and nothing was settled.
                return descricao;
            } catch (Exception e) {
                e.printStackTrace();
                String mensagem = String.format(
                        "Foi feito o pagamento do saldo da Empresa %s e Ordem de carga %s no Pamcard, porém não foi possível realizar a baixa do saldo no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
                        afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), finSaldoVO.asBigDecimal("NUFIN"), e.getMessage());

                // The notice is queued in a separate execWithTX block that runs after the failed
                // settlement and before the rethrow.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        BigDecimal codFila = null;
                        Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

                        ArrayList<String> emails = new ArrayList<String>();

                        // Collects the non-empty EMAIL of each user with PODEALTERARPEF 'S'. When
                        // there is no such address, no queue row is created, but the exception
                        // below is still thrown.
                        for (PersistentLocalEntity persistent : persistentUsuarios) {
                            DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
                            String email = usuarioVO.asString("EMAIL");
                            if (StringUtils.getEmptyAsNull(email) != null) {
                                emails.add(email);
                            }
                        }

                        for (int i = 0; i < emails.size(); i++) {
                            String email = emails.get(i);
                            // The first address becomes the main MSDFilaMensagem row. Its CODFILA,
                            // read back from the created entity, links each further address as an
                            // MSDDestFilaMensagem row, so three addresses give one queue row and
                            // two destination rows.
                            if (i == 0) {
                                DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
                                emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
                                // The message goes through an ISO-8859-1 byte round trip before
                                // being stored as a char array. Any character outside that charset
                                // is replaced by '?' in the stored text.
                                emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
                                emailFilaVO.setProperty("EMAIL", email.trim());
                                emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
                                // Tipo "E" Sempre iremos usar somente emails.
                                emailFilaVO.setProperty("TIPOENVIO", "E");
                                // Tipo de conexão não utilizado para enviar somente emails.
                                emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
                                // The row is created with at most three send attempts and the
                                // status "Pendente"; TIPOENVIO and CODCON follow the comments
                                // above.
                                emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
                                emailFilaVO.setProperty("STATUS", "Pendente");
                                PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
                                emailFilaVO = (DynamicVO) emailEntity.getValueObject();
                                codFila = emailFilaVO.asBigDecimal("CODFILA");
                            } else {
                                DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
                                emailCCVO.setProperty("CODFILA", codFila);
                                emailCCVO.setProperty("EMAIL", email.trim());
                                dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
                            }
                        }
                    }
                });
                // The queued notice and the thrown exception carry the same text, with company,
                // load order, record number and the settlement error.
                throw new Exception(mensagem);
            }
        } else {
            // A failed PayParcel throws with the service description after a fixed prefix.
            StringBuffer msgRetorno = new StringBuffer();
            msgRetorno.append("Não foi possível atualizar o contrato do frete.\n\nMensagem do Pamcard:");
            msgRetorno.append(descricao);

            throw new Exception(msgRetorno.toString());
        }
    }

    /**
     * Settles the saldo record nuFin the same way baixarAdiantamento settles an adiantamento, but
     * with the operation type CODTIPOPERSAL and without the pending-release check. The three
     * configuration fields it needs are checked before the transaction block opens, so a missing
     * setting fails without touching the record.
     */
    private static void baixarSaldo(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final DynamicVO configVO, final BigDecimal usuarioLogado) throws Exception {
        if (configVO.asBigDecimal("CODCTABCOINT") == null) {
            throw new Exception("Não foi configurada a conta bancária que será utilizado nos financeiros do Pamcard. Verifique a tela de TMS->Cadastro->Configuração TMS.");
        }

        if (configVO.asBigDecimal("CODTIPTIT") == null) {
            throw new Exception("Não foi configurado o tipo de título que será utilizado nos financeiros do Pamcard. Verifique a tela de TMS->Cadastro->Configuração TMS.");
        }

        if (configVO.asBigDecimal("CODTIPOPERSAL") == null) {
            throw new Exception(
                    "Não foi configurado o 'Tipo Operação Baixa Saldo PEF' que será utilizado nos financeiros do Pamcard. Verifique a tela de TMS->Cadastro->Configuração TMS.");
        }

        // Inside the block the order matches baixarAdiantamento. It raises the PEF flag, stamps
        // the record with title type, account and bank, builds the settlement data, overrides
        // account and operation type, settles, and lowers the flag in finally.
        hnd.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                try {
                    Timestamp dtBaixa = TimeUtils.getNow();
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);

                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{configVO.asBigDecimal("CODCTABCOINT")});

                    PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
                    DynamicVO finVO = (DynamicVO) persistent.getValueObject();
                    finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTIT"));
                    finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
                    persistent.setValueObject((EntityVO) finVO);

                    BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
                    DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
                    dadosBaixa.getDadosBancarios().setCodConta(ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
                    dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERSAL"));
                    helper.baixar(dadosBaixa);
                } finally {
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
                }
            }
        });
    }

    /**
     * Pays the pedágio of a confirmed afretamento under the context "PayToll". On reply code "0"
     * it marks "efetivado" in the service response and updates the stored pedágio when the service
     * reports a different loaded amount. It also records the receipt number and supplier partner,
     * and settles each pedágio charge row that has a financial record through baixarAdiantamento.
     * A failed reply is returned as text rather than thrown, while a settlement failure queues an
     * e-mail and throws.
     */
    public static String pagarPedagio(JapeSession.SessionHandle hnd, BigDecimal codEmp, BigDecimal ordemCarga, BigDecimal codAfretamento, BigDecimal usuarioLogado) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

        // Per-company configuration is chosen by the codEmp argument, with the same first-row rule
        // and error message as in cadastrarCartaoPamcard.
        if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
            Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp}));

            if (configsEmpresa.size() == 0) {
                throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
            }

            configVO = (DynamicVO) configsEmpresa.iterator().next();
        }

        PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAfretamento});
        DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

        // The afretamento must have STATUS "CONFIRMADO" and a CODPGTO before anything is sent.
        if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
            throw new Exception("O afretamento deve estar confirmado.");
        }

        if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
            throw new Exception("Não foi localizado o nro da viagem/contrato do Pamcard.");
        }

        // The payment row is loaded from CODPGTO, and its IDCONTRATO is later stored as
        // NRORECIBOPEDAG inside the transaction block.
        PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));
        DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();

        BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");

        if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
            codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
        }

        DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);

        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("viagem.id.cliente", afretamentoVO.asBigDecimal("CODPGTO").toString());
        fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));

        if (StringUtils.isNotEmpty(afretamentoVO.asString("NUCIOT"))) {
            fields.put("viagem.antt.ciot.numero", afretamentoVO.asString("NUCIOT"));
        }

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
        xmlBody.append("   <soapenv:Header/>");
        xmlBody.append("    <soapenv:Body>");
        xmlBody.append("        <web:execute>");
        xmlBody.append("            <arg0>");
        xmlBody.append("                <context>PayToll</context>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xmlBody.append("            <fields>");
            xmlBody.append("                <key>").append(field.getKey()).append("</key>");
            xmlBody.append("                <value>").append(escaparXml(field.getValue())).append("</value>");
            xmlBody.append("            </fields>");
        }
        xmlBody.append("            </arg0>");
        xmlBody.append("        </web:execute>");
        xmlBody.append("    </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
            System.out.println("Envio PayToll: " + xmlBody.toString());
        }

        AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
        SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");

        HttpClient hc = new HttpClient();
        PostMethod post = new PostMethod(("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional"
                : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional"));
        post.addRequestHeader("Cache-Control", "no-cache");
        post.addRequestHeader("Pragma", "no-cache");
        post.addRequestHeader("SOAPAction", "");
        post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
        Document docResponse = null;
        int result = 0;

        try {
            result = hc.executeMethod(post);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
        }

        String responseSoap = post.getResponseBodyAsString();

        if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
            System.out.println("Retorno PayToll: " + responseSoap);
        }

        if (result != 200) {
            throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
        }

        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
        }

        Element rootResponse = docResponse.getRootElement();
        Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");

        Map<String, String> fieldsKey = new HashMap<String, String>();
        for (Element fieldElem : fieldsElem) {
            fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
        }

        String descricao = fieldsKey.get("mensagem.descricao");
        String codigo = fieldsKey.get("mensagem.codigo");
        if ("0".equals(codigo)) {
            // Adds an "efetivado" element to the body of the current service response before the
            // local updates run.
            XMLUtils.addCDATAContentElement(ServiceContext.getCurrent().getBodyElement(), "efetivado", true);
            // The anonymous block needs a final reference to the configuration chosen above, so it
            // is copied here.
            final DynamicVO configFinalVO = configVO;
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    // The afretamento is reloaded inside the block instead of reusing the earlier
                    // value object, so the update starts from the row as stored at this point.
                    PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAfretamento});
                    DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
                    BigDecimal vlrPedagio = afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO");
                    // The loaded amount reported in "viagem.pedagio.valor.carregado" replaces the
                    // stored VLRPEDAGIO when present. Without it, the stored value is compared
                    // with itself and nothing is recalculated.
                    if (StringUtils.isNotEmpty(fieldsKey.get("viagem.pedagio.valor.carregado"))) {
                        vlrPedagio = new BigDecimal(fieldsKey.get("viagem.pedagio.valor.carregado"));
                    }

                    // The two amounts are compared as doubles. A stored 120.00 against a reported
                    // "120.5" differs and triggers the update, while equal amounts skip it, and
                    // then only the receipt and supplier are set.
                    if (afretamentoVO.asDouble("VLRPEDAGIO") != vlrPedagio.doubleValue()) {
                        // STATUS is cleared for the intermediate save that stores the new pedágio.
                        // The freight item is then updated through IntegracaoService with the
                        // session property "nao.validar.tms" set to TRUE. Afterwards the
                        // afretamento is reloaded, so the final save starts from the row as that
                        // call left it, with STATUS set back to "CONFIRMADO".
                        afretamentoVO.setProperty("STATUS", null);
                        afretamentoVO.setProperty("VLRPEDAGIO", vlrPedagio);
                        persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

                        JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);
                        IntegracaoService.atualizarItemFrete(dwfEntityFacade, afretamentoVO, IPamcardConstantes.PEDAGIO_FRETE, vlrPedagio);

                        persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
                                new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")});
                        afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
                        afretamentoVO.setProperty("STATUS", "CONFIRMADO");
                    }

                    // The receipt number is the payment row's IDCONTRATO and the supplier partner
                    // is CODPARCFORNPAM from the chosen configuration. Both are set whether or not
                    // the pedágio changed.
                    afretamentoVO.setProperty("NRORECIBOPEDAG", pagamentoVO.asString("IDCONTRATO"));
                    afretamentoVO.setProperty("CODPARCFORN", configFinalVO.asBigDecimal("CODPARCFORNPAM"));

                    persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
                }
            });

            // Pedágio charge rows are found with the keys of the afretamento loaded before the
            // block, filtered by the PEDAGIO_FRETE charge type.
            Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.PEDAGIO_FRETE}));

            for (DynamicVO itemAftVO : itensAfretamento) {
                // Only rows with a positive NUFIN are settled. The loop stops at the first
                // failure, because the catch queues an e-mail and throws, so later rows stay
                // unsettled.
                if (itemAftVO.asInt("NUFIN") > 0) {
                    try {
                        // configVO here is the possibly per-company row, so the settlement uses
                        // that row's account, title type and CODTIPOPERBADIANT.
                        baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
                    } catch (Exception e) {
                        e.printStackTrace();
                        String mensagem = String.format(
                                "Foi efetivada o pagamento do pedágio da Empresa %s e Ordem de carga %s no Pamcard, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
                                afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), itemAftVO.asBigDecimal("NUFIN"), e.getMessage());
                        // Queues the notice the same way as efetivarSaldoPamcard: the first
                        // non-empty address goes in an MSDFilaMensagem row, and the rest become
                        // MSDDestFilaMensagem rows linked by its CODFILA. Only the subject and the
                        // message text differ.
                        hnd.execWithTX(new JapeSession.TXBlock() {
                            @Override
                            public void doWithTx() throws Exception {
                                Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

                                ArrayList<String> emails = new ArrayList<String>();
                                BigDecimal codFila = null;
                                for (PersistentLocalEntity persistent : persistentUsuarios) {
                                    DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
                                    String email = usuarioVO.asString("EMAIL");
                                    if (StringUtils.getEmptyAsNull(email) != null) {
                                        emails.add(email);
                                    }
                                }

                                for (int i = 0; i < emails.size(); i++) {
                                    String email = emails.get(i);
                                    if (i == 0) {
                                        DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
                                        emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de pedágio afretamento");
                                        emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
                                        emailFilaVO.setProperty("EMAIL", email.trim());
                                        emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
                                        // Tipo "E" Sempre iremos usar somente emails.
                                        emailFilaVO.setProperty("TIPOENVIO", "E");
                                        // Tipo de conexão não utilizado para enviar somente emails.
                                        emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
                                        emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
                                        emailFilaVO.setProperty("STATUS", "Pendente");
                                        PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
                                        emailFilaVO = (DynamicVO) emailEntity.getValueObject();
                                        codFila = emailFilaVO.asBigDecimal("CODFILA");
                                    } else {
                                        DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
                                        emailCCVO.setProperty("CODFILA", codFila);
                                        emailCCVO.setProperty("EMAIL", email.trim());
                                        dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
                                    }
                                }
                            }
                        });
                        throw new Exception(mensagem);
                    }
                }
            }
            // Returns the service description once every qualifying row has been settled.
            return descricao;
        } else {
            // A failed reply is returned, not thrown, so callers must inspect the text; no local
            // data has changed on this path.
            return "Não foi possível efetivar o pagamento do pedágio.\n\nMensagem retornada pelo Pamcard: " + descricao;
        }
    }

    /**
     * Confirms the adiantamento of an afretamento whose STATUSPGTO is "CE" or "VE". When none of
     * the adiantamento charge rows has a financial record, it only moves STATUSPGTO to "CF" or
     * "VF" locally and returns without calling the remote service. Otherwise it applies the
     * deposit block, handles an already confirmed status by settling pending records, and tests
     * the status write. It then sends "PayParcel" for parcel "2" and, on reply code "0", writes
     * the status and settles card-paid adiantamento records. A failed reply returns text;
     * settlement failures throw.
     */
    public static String pagarAdiantamentoCIOT(JapeSession.SessionHandle hnd, BigDecimal codEmp, BigDecimal ordemCarga, BigDecimal codAfretamento, BigDecimal usuarioLogado) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Assigned only on the path that calls the remote service.
        int result;

        PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAfretamento});
        DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

        if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
            throw new Exception("O afretamento deve estar confirmado.");
        }

        // Only an issued contract ("CE") or trip ("VE") passes, so the "VF"/"CF" branch below is
        // reached only if the status changes between these reads.
        if (!"CE".equals(afretamentoVO.asString("STATUSPGTO")) && !"VE".equals(afretamentoVO.asString("STATUSPGTO"))) {
            throw new Exception("O afretamento deve estar com o contrato emitido.");
        }

        // Adiantamento charge rows of this afretamento, filtered by the ADIANTAMENTO_FRETE charge
        // type. The same collection is reused by every settlement loop below.
        Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
                "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE}));

        // Becomes true at the first row with a non-null NUFIN. An empty collection leaves it false
        // and takes the local-only path.
        boolean possuiFinanceiroAdiantamento = false;
        if (itensAfretamento.size() > 0) {
            for (DynamicVO itemAftVO : itensAfretamento) {
                if (itemAftVO.asBigDecimal("NUFIN") != null) {
                    possuiFinanceiroAdiantamento = true;
                    break;
                }
            }
        }

        if (!possuiFinanceiroAdiantamento) {
            // No remote call is made on this path; the status moves locally and the success text
            // is returned at once.
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    // An issued contract becomes "CF", an issued trip "VF".
                    afretamentoVO.setProperty("STATUSPGTO", "CE".equals(afretamentoVO.asString("STATUSPGTO")) ? "CF" : "VF");
                    persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
                }
            });
            return "Efetivação realizada com sucesso.";
        } else {
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp}));

                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }
                configVO = (DynamicVO) configsEmpresa.iterator().next();
            }

            // With BLOQEFETIVDEPOSITO "S" in the chosen configuration, a deposit-paid adiantamento
            // cannot be confirmed by this method.
            if (IPamcardConstantes.DEPOSITO.equals(afretamentoVO.asString("FORMAPGTOADIANT")) && "S".equals(configVO.asString("BLOQEFETIVDEPOSITO"))) {
                throw new Exception("Efetivação do pagamento através de depósito em conta deve ser feito pelo departamento financeiro.");
            }

            // For an already confirmed status, each adiantamento record is loaded by NUFIN and
            // settled when DHBAIXA is null and BAIXARFINADIANTPAM is "S". If at least one was
            // settled the method returns success; otherwise it throws that the trip or contract
            // was already confirmed. A settlement failure in this branch throws with the record
            // number but queues no e-mail.
            if ("VF".equals(afretamentoVO.asString("STATUSPGTO")) || "CF".equals(afretamentoVO.asString("STATUSPGTO"))) {
                boolean baixou = false;
                for (DynamicVO itemAftVO : itensAfretamento) {
                    DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
                    if (finVO.asTimestamp("DHBAIXA") == null && "S".equals(configVO.asString("BAIXARFINADIANTPAM"))) {
                        try {
                            baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
                            baixou = true;
                        } catch (Exception e) {
                            throw new Exception(String.format(
                                    "Foi efetivada a viagem/contrato no Pamcard, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
                                    itemAftVO.asBigDecimal("NUFIN"), e.getMessage()));
                        }
                    }
                }

                if (baixou) {
                    return "Efetivação realizada com sucesso. Financeiro(s) baixado(s)";
                } else {
                    throw new Exception("Viagem/contrato já efetivada. Não é possível efetivar novamente.");
                }
            }

            BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");

            if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
                codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
            }

            DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);

            Map<String, String> fields = new LinkedHashMap<String, String>();
            // CODPGTO is required before the trial write, because it is the client id sent below.
            if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
                throw new Exception("Não foi localizado o nro da viagem/contrato do Pamcard.");
            }

            // The status is captured before the trial write, because that write changes STATUSPGTO
            // on the in-memory afretamentoVO. Both the trial write and the real write map "CE" to
            // "CF" and anything else to "VF" from this captured value.
            final String statusAtualPagamento = afretamentoVO.asString("STATUSPGTO");

            // Testa a gravação do novo status; a transação é sempre desfeita.
            try {
                // ServiceCanceledException is the only exception swallowed by the catches below. A
                // write rejected for any other reason is rethrown, which stops the method before
                // the remote call.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        afretamentoVO.setProperty("STATUSPGTO", "CE".equals(statusAtualPagamento) ? "CF" : "VF");
                        persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
                        throw new ServiceCanceledException();
                    }
                });
            } catch (ServiceCanceledException e) {
            } catch (Exception e) {
                throw e;
            }

            // The fields are built only after the trial write has passed, using the same CODPGTO
            // and certificate company as the other contract calls.
            fields.put("viagem.id.cliente", afretamentoVO.asBigDecimal("CODPGTO").toString());
            fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));

            fields.put("viagem.parcela.qtde", "1");
            // Pays only the adiantamento parcel, identified by its client number "2".
            fields.put("viagem.parcela1.numero.cliente", "2");

            if (StringUtils.isNotEmpty(afretamentoVO.asString("NUCIOT"))) {
                fields.put("viagem.antt.ciot.numero", afretamentoVO.asString("NUCIOT"));
            }

            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
            xmlBody.append("   <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <web:execute>");
            xmlBody.append("            <arg0>");
            xmlBody.append("                <context>PayParcel</context>");
            for (Map.Entry<String, String> field : fields.entrySet()) {
                xmlBody.append("            <fields>");
                xmlBody.append("                <key>").append(field.getKey()).append("</key>");
                xmlBody.append("                <value>").append(escaparXml(field.getValue())).append("</value>");
                xmlBody.append("            </fields>");
            }
            xmlBody.append("            </arg0>");
            xmlBody.append("        </web:execute>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Envio PayParcel: " + xmlBody.toString());
            }

            AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
            SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");

            HttpClient hc = new HttpClient();
            PostMethod post = new PostMethod(("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional"
                    : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional"));
            post.addRequestHeader("Cache-Control", "no-cache");
            post.addRequestHeader("Pragma", "no-cache");
            post.addRequestHeader("SOAPAction", "");
            post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
            Document docResponse = null;

            result = 0;
            try {
                result = hc.executeMethod(post);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
            }
            String responseSoap = post.getResponseBodyAsString();

            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Retorno PayParcel: " + responseSoap);
            }

            if (result != 200) {
                throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
            }

            try {
                docResponse = XMLUtils.buildDocumentFromString(responseSoap);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
            }

            Element rootResponse = docResponse.getRootElement();
            Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");

            Map<String, String> fieldsKey = new HashMap<String, String>();
            for (Element fieldElem : fieldsElem) {
                fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
            }

            String descricao = fieldsKey.get("mensagem.descricao");
            String codigo = fieldsKey.get("mensagem.codigo");
            if ("0".equals(codigo)) {
                // Marks "efetivado" in the current service response, then writes the new status in
                // its own block before settling any record.
                XMLUtils.addCDATAContentElement(ServiceContext.getCurrent().getBodyElement(), "efetivado", true);
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        afretamentoVO.setProperty("STATUSPGTO", "CE".equals(statusAtualPagamento) ? "CF" : "VF");
                        persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
                    }
                });

                for (DynamicVO itemAftVO : itensAfretamento) {
                    if (itemAftVO.asInt("NUFIN") > 0) {
                        // A record is settled only when its NUFIN is positive, BAIXARFINADIANTPAM
                        // is "S" and the adiantamento form is CARTAO. The first failure queues an
                        // e-mail for users with PODEALTERARPEF 'S' and throws, leaving later
                        // records unsettled.
                        if ("S".equals(configVO.asString("BAIXARFINADIANTPAM")) && IPamcardConstantes.CARTAO.equals(afretamentoVO.asString("FORMAPGTOADIANT"))) {
                            try {
                                baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
                            } catch (Exception e) {
                                e.printStackTrace();
                                String mensagem = String.format(
                                        "Foi efetivada a viagem/contrato da Empresa %s e Ordem de carga %s no Pamcard, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
                                        afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), itemAftVO.asBigDecimal("NUFIN"), e.getMessage());
                                hnd.execWithTX(new JapeSession.TXBlock() {
                                    @Override
                                    public void doWithTx() throws Exception {
                                        Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

                                        ArrayList<String> emails = new ArrayList<String>();
                                        BigDecimal codFila = null;
                                        for (PersistentLocalEntity persistent : persistentUsuarios) {
                                            DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
                                            String email = usuarioVO.asString("EMAIL");
                                            if (StringUtils.getEmptyAsNull(email) != null) {
                                                emails.add(email);
                                            }
                                        }

                                        for (int i = 0; i < emails.size(); i++) {
                                            String email = emails.get(i);
                                            if (i == 0) {
                                                DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
                                                emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
                                                emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
                                                emailFilaVO.setProperty("EMAIL", email.trim());
                                                emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
                                                // Tipo "E" Sempre iremos usar somente emails.
                                                emailFilaVO.setProperty("TIPOENVIO", "E");
                                                // Tipo de conexão não utilizado para enviar somente emails.
                                                emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
                                                emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
                                                emailFilaVO.setProperty("STATUS", "Pendente");
                                                PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
                                                emailFilaVO = (DynamicVO) emailEntity.getValueObject();
                                                codFila = emailFilaVO.asBigDecimal("CODFILA");
                                            } else {
                                                DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
                                                emailCCVO.setProperty("CODFILA", codFila);
                                                emailCCVO.setProperty("EMAIL", email.trim());
                                                dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
                                            }
                                        }
                                    }
                                });
                                throw new Exception(mensagem);
                            }
                        }
                    }
                }
                return descricao;
            } else {
                // A failed reply returns text and leaves STATUSPGTO as stored, since only the
                // trial write ran.
                return "Não foi possível efetivar a viagem/contrato.\n\nMensagem retornada pelo Pamcard: " + descricao;
            }
        }
    }

    /**
     * Computes the discounts, additions, INSS, IRRF, SEST/SENAT, net value and saldo of an
     * afretamento and sets them on afretamentoVO without saving it; STATUS is set to null. Taxes
     * are computed only for an owner of type "F". They use the tax table in force at the
     * afretamento's inclusion time and the totals of the owner's other confirmed afretamentos in
     * the same month. As a result, IRRF and SEST/SENAT are charged only for what this afretamento
     * adds to the month, and INSS is capped by a monthly ceiling. It refuses to run while the
     * owner has other afretamentos in status "CALCULADO" in that month.
     */
    public static final void calcularValoresAfretamento(DynamicVO afretamentoVO) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // A JDBC session is opened for the two NativeSql queries built on jdbc and is closed
            // in the finally block on every path.
            jdbc.openSession();
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            BigDecimal vlrDesconto = null;
            BigDecimal vlrAcrescimo = null;
            BigDecimal baseImposto = BigDecimal.ZERO;
            BigDecimal baseINSS = BigDecimal.ZERO;
            BigDecimal baseIRRF = BigDecimal.ZERO;
            BigDecimal vlrINSS = BigDecimal.ZERO;
            BigDecimal vlrIRRF = BigDecimal.ZERO;
            BigDecimal vlrSESTSENAT = BigDecimal.ZERO;
            BigDecimal baseSESTSENAT = BigDecimal.ZERO;

            BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
            BigDecimal ordemCarga = afretamentoVO.asBigDecimal("ORDEMCARGA");

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});

            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{ordemCargaVO.asBigDecimal("CODVEICULO")});

            // With USAPARCDIFAFT "S", the owner is the afretamento's CODPARC when set, falling
            // back to the vehicle's CODPARCPROPANTT; otherwise it is always the vehicle's. The two
            // SQL queries below apply the same rule, so they match the same owner.
            BigDecimal codParcDono = "S".equals(configVO.asString("USAPARCDIFAFT")) ? nvlBigDecimal(afretamentoVO.asBigDecimal("CODPARC"), veiculoVO.asBigDecimal("CODPARCPROPANTT"))
                    : veiculoVO.asBigDecimal("CODPARCPROPANTT");
            DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDono);

            // Both sums cover only MANUAL rows: SUBTRAIR rows for vlrDesconto and SOMAR rows for
            // vlrAcrescimo. NVL makes each sum zero when no row matches.
            vlrDesconto = NativeSql.getBigDecimal("NVL(SUM(VALOR), 0)", "TMSORDAFTITE",
                    "CODEMP = ? AND ORDEMCARGA = ? AND CODAFT = ? AND TIPOPER = 'SUBTRAIR' AND TIPOVALOR = 'MANUAL'",
                    new Object[]{codEmp, ordemCarga, afretamentoVO.asBigDecimal("CODAFT")});
            vlrAcrescimo = NativeSql.getBigDecimal("NVL(SUM(VALOR), 0)", "TMSORDAFTITE",
                    "CODEMP = ? AND ORDEMCARGA = ? AND CODAFT = ? AND TIPOPER = 'SOMAR' AND TIPOVALOR = 'MANUAL'",
                    new Object[]{codEmp, ordemCarga, afretamentoVO.asBigDecimal("CODAFT")});

            Timestamp dhReferenciaCalculo = afretamentoVO.asTimestamp("DHINCLUSAOAFRETAMENTO");
            // Selects the tax rows whose REFERENCIA is the greatest one not later than the
            // afretamento's inclusion time. With references R1 < R2 and an inclusion time between
            // them, R1's rows are used. The first row returned is the one used.
            Collection<DynamicVO> tipoImpostos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsImpostosAfretamento",
                    "this.REFERENCIA = (SELECT MAX(IMP2.REFERENCIA) FROM TMSIMPOSTOAFT IMP2 WHERE IMP2.REFERENCIA <= ?)", new Object[]{dhReferenciaCalculo}));

            // With no tax row the method throws a message built by formataHtml, carrying a title,
            // a reason and a suggested action.
            if (tipoImpostos.size() == 0) {
                throw new Exception(formataHtml("Ação não permitida!", "Não foi encontrado configuração dos impostos do afretamento.",
                        "Preencha os dados dos impostos na tela 'Impostos afretamento'"));
            }

            DynamicVO tipoImpostosVO = tipoImpostos.iterator().next();
            // A null flag counts as "N", so vlrDesconto and vlrAcrescimo stay out of the tax base
            // unless the flag is explicitly "S".
            String usaDescBaseImp = nvlString(tipoImpostosVO.asString("USADESCBASEIMP"), "N");
            String usaAcresBaseImp = nvlString(tipoImpostosVO.asString("USAACRESBASEIMP"), "N");

            // Counts the owner's other afretamentos in status "CALCULADO" in the same month as
            // this one; the last clause excludes the current order by company and order number.
            // Any count above zero throws, so those afretamentos must be confirmed or removed
            // first.
            String strWhere = " OC.ORDEMCARGA = AFRET.ORDEMCARGA";
            strWhere += " AND OC.CODEMP = AFRET.CODEMP";
            strWhere += " AND OC.CODVEICULO = VEI.CODVEICULO";
            strWhere += " AND CASE WHEN ? = 'S' THEN NVL(AFRET.CODPARC, VEI.CODPARCPROPANTT) ELSE VEI.CODPARCPROPANTT END = ?";
            strWhere += " AND AFRET.STATUS = 'CALCULADO'";
            // TRUNC with 'MM' cuts both times to the first day of their month, so two times match
            // when they share month and year.
            strWhere += " AND TRUNC(AFRET.DHINCLUSAOAFRETAMENTO, 'MM') = TRUNC(?, 'MM')";
            strWhere += " AND (OC.CODEMP <> ? OR (OC.CODEMP = ? AND OC.ORDEMCARGA <> ?))";
            BigDecimal contAfretamento = NativeSql.getBigDecimal("COUNT(1)", "TGFORD OC, TMSORDAFT AFRET, TGFVEI VEI", strWhere,
                    new Object[]{configVO.asString("USAPARCDIFAFT"), codParcDono, dhReferenciaCalculo, codEmp, codEmp, ordemCarga});

            if (BigDecimalUtil.getValueOrZero(contAfretamento).intValue() > 0) {
                throw new Exception(formataHtml("Ação não permitida!", "Existem afretamentos calculados e não confirmados para parceiro neste mês.",
                        "Confirme os afretamentos calculados antes ou os exclua para liberar o cálculo de novos afretamentos."));
            }

            // Totals the owner's confirmed afretamentos of the same month, other than this order.
            // Each row's base is VLRFRTACERT, plus VLRACRES and minus VLRDESC when the matching
            // flags are "S", minus VLRVALEABASTE, and the INSS, IRRF and SEST/SENAT already
            // charged are summed beside it. NVL keeps every total at zero when no row matches.
            NativeSql sqlImpostosAnteriores = new NativeSql(jdbc);
            sqlImpostosAnteriores.appendSql(" SELECT NVL(SUM(NVL(AFRET.VLRFRTACERT, 0) + (CASE WHEN :USAACRESBASEIMP = 'S' THEN NVL(AFRET.VLRACRES, 0) ELSE 0 END)"
                    + " - (CASE WHEN :USADESCBASEIMP = 'S' THEN NVL(AFRET.VLRDESC, 0) ELSE 0 END) - NVL(AFRET.VLRVALEABASTE, 0)), 0),");
            sqlImpostosAnteriores.appendSql("   NVL(SUM(NVL(AFRET.VLRINSS, 0)), 0),");
            sqlImpostosAnteriores.appendSql("   NVL(SUM(NVL(AFRET.VLRIRRF, 0)), 0),");
            sqlImpostosAnteriores.appendSql("   NVL(SUM(NVL(AFRET.VLRSESTSENAT, 0)), 0)");
            sqlImpostosAnteriores.appendSql(" FROM TGFORD OC, TMSORDAFT AFRET, TGFVEI VEI");
            sqlImpostosAnteriores.appendSql(" WHERE OC.ORDEMCARGA = AFRET.ORDEMCARGA");
            sqlImpostosAnteriores.appendSql("   AND OC.CODEMP = AFRET.CODEMP");
            sqlImpostosAnteriores.appendSql("   AND (OC.CODEMP <> :CODEMP OR OC.ORDEMCARGA <> :ORDEMCARGA)");
            sqlImpostosAnteriores.appendSql("   AND OC.CODVEICULO = VEI.CODVEICULO");
            sqlImpostosAnteriores
                    .appendSql("   AND CASE WHEN :USAPARCDIFAFT = 'S' THEN NVL(AFRET.CODPARC, VEI.CODPARCPROPANTT) ELSE VEI.CODPARCPROPANTT END = :CODPARCDONO");
            sqlImpostosAnteriores.appendSql("   AND AFRET.STATUS = 'CONFIRMADO'");
            sqlImpostosAnteriores.appendSql("   AND TRUNC(AFRET.DHINCLUSAOAFRETAMENTO, 'MM') = TRUNC(:DTREFCALCIMPOSTO, 'MM')");
            sqlImpostosAnteriores.setNamedParameter("CODEMP", codEmp);
            sqlImpostosAnteriores.setNamedParameter("ORDEMCARGA", ordemCarga);
            sqlImpostosAnteriores.setNamedParameter("USAPARCDIFAFT", configVO.asString("USAPARCDIFAFT"));
            sqlImpostosAnteriores.setNamedParameter("USADESCBASEIMP", usaDescBaseImp);
            sqlImpostosAnteriores.setNamedParameter("USAACRESBASEIMP", usaAcresBaseImp);
            sqlImpostosAnteriores.setNamedParameter("CODPARCDONO", codParcDono);
            sqlImpostosAnteriores.setNamedParameter("DTREFCALCIMPOSTO", dhReferenciaCalculo);
            ResultSet rsImpostosAnteriores = sqlImpostosAnteriores.executeQuery();
            BigDecimal totBaseImposto = BigDecimal.ZERO;
            BigDecimal vlrTotINSS = BigDecimal.ZERO;
            BigDecimal vlrTotIRRF = BigDecimal.ZERO;
            BigDecimal vlrTotSESTSENAT = BigDecimal.ZERO;
            // The aggregate query returns one row; the zero defaults above are kept only if no row
            // comes back.
            if (rsImpostosAnteriores.next()) {
                totBaseImposto = rsImpostosAnteriores.getBigDecimal(1);
                vlrTotINSS = rsImpostosAnteriores.getBigDecimal(2);
                vlrTotIRRF = rsImpostosAnteriores.getBigDecimal(3);
                vlrTotSESTSENAT = rsImpostosAnteriores.getBigDecimal(4);
            }
            rsImpostosAnteriores.close();

            // Current base: VLRFRTACERT minus vlrDesconto and plus vlrAcrescimo when their flags
            // are "S", minus VLRVALEABASTE. Example: VLRFRTACERT 1000, vlrDesconto 100 with flag
            // "S", vlrAcrescimo 50 with flag "N" and VLRVALEABASTE 200 give 1000 - 100 + 0 - 200 =
            // 700.
            if ("F".equals(parceiroVO.asString("TIPPESSOA"))) {
                baseImposto = afretamentoVO.asBigDecimalOrZero("VLRFRTACERT").subtract("S".equals(usaDescBaseImp) ? vlrDesconto : BigDecimal.ZERO)
                        .add("S".equals(usaAcresBaseImp) ? vlrAcrescimo : BigDecimal.ZERO).subtract(afretamentoVO.asBigDecimalOrZero("VLRVALEABASTE"));
                // The INSS base is a percentage of this afretamento's base only, and INSS is a
                // percentage of that. With 20 and 11 percent, a base of 700 gives 140 and then
                // 15.40.
                baseINSS = BigDecimalUtil.getRounded(baseImposto.multiply(tipoImpostosVO.asBigDecimalOrZero("PERCCALBASEINSS")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
                vlrINSS = BigDecimalUtil.getRounded(baseINSS.multiply(tipoImpostosVO.asBigDecimalOrZero("PERCBASEINSS")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);

                // Caps the month's INSS at VLRTETOINSS. With a ceiling of 600 and 590 already
                // charged, 15.40 would reach 605.40, so only 10.00 is charged; with 600 or more
                // already charged, nothing is.
                if (!(vlrTotINSS.add(vlrINSS).doubleValue() <= tipoImpostosVO.asDouble("VLRTETOINSS"))) {
                    if (vlrTotINSS.doubleValue() >= tipoImpostosVO.asDouble("VLRTETOINSS")) {
                        vlrINSS = BigDecimal.ZERO;
                    } else {
                        vlrINSS = BigDecimalUtil.getRounded(tipoImpostosVO.asBigDecimalOrZero("VLRTETOINSS").subtract(vlrTotINSS), 2);
                    }
                }

                // From here on the base includes the month's confirmed base, so IRRF and
                // SEST/SENAT are computed on the cumulative amount. The IRRF base then deducts all
                // INSS of the month, including this afretamento's. Example: 700 plus 4300 gives
                // 5000; with 80 percent and no earlier INSS, 4000 - 15.40 = 3984.60.
                baseImposto = baseImposto.add(totBaseImposto);
                baseIRRF = baseImposto.multiply(tipoImpostosVO.asBigDecimalOrZero("PERCCALBASEIRRF")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)
                        .subtract(vlrINSS.add(vlrTotINSS));

                // Picks the IRRF bracket, in the same reference, whose LIMFAIXA is the smallest
                // one strictly above the base. With limits 2000, 3000 and 5000, a base of 2500
                // uses the 3000 row and a base of exactly 3000 uses the 5000 row. A base above
                // every limit finds no row, leaving rate, deduction and dependent value at zero.
                NativeSql sqlFaixa = new NativeSql(jdbc);
                sqlFaixa.appendSql(" SELECT ALIQUOTA, VLRDEDUCAO, VLRDEPENDENTE");
                sqlFaixa.appendSql(" FROM TMSIMPFAIIRRF");
                sqlFaixa.appendSql(" WHERE REFERENCIA = (SELECT MAX(IMP2.REFERENCIA)");
                sqlFaixa.appendSql("                     FROM TMSIMPOSTOAFT IMP2");
                sqlFaixa.appendSql("                     WHERE IMP2.REFERENCIA <= :DTREFCALCIMPOSTO)");
                sqlFaixa.appendSql("     AND LIMFAIXA = (SELECT MIN(LIMFAIXA)");
                sqlFaixa.appendSql("                     FROM TMSIMPFAIIRRF");
                sqlFaixa.appendSql("                     WHERE REFERENCIA = (SELECT MAX(IMP2.REFERENCIA)");
                sqlFaixa.appendSql("                                         FROM TMSIMPOSTOAFT IMP2");
                sqlFaixa.appendSql("                                         WHERE IMP2.REFERENCIA <= :DTREFCALCIMPOSTO)");
                sqlFaixa.appendSql("                       AND LIMFAIXA > :BASEIRRF)");
                sqlFaixa.setNamedParameter("DTREFCALCIMPOSTO", dhReferenciaCalculo);
                sqlFaixa.setNamedParameter("BASEIRRF", baseIRRF);
                ResultSet rsFaixa = sqlFaixa.executeQuery();
                BigDecimal aliqIRRF = BigDecimal.ZERO;
                BigDecimal deducaoIRRF = BigDecimal.ZERO;
                BigDecimal vlrDependenteIRRF = BigDecimal.ZERO;
                if (rsFaixa.next()) {
                    aliqIRRF = rsFaixa.getBigDecimal(1);
                    deducaoIRRF = rsFaixa.getBigDecimal(2);
                    vlrDependenteIRRF = rsFaixa.getBigDecimal(3);
                }
                rsFaixa.close();

                // IRRF is the base times the rate over 100, minus the bracket deduction, minus the
                // per-dependent value times QTDDEPENDENTES. Base 2500, rate 15, deduction 300, 50
                // per dependent and two dependents give 375 - 300 - 100 = -25, which the checks
                // below bring to zero.
                vlrIRRF = BigDecimalUtil.getRounded(baseIRRF.multiply(aliqIRRF).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX).subtract(deducaoIRRF)
                        .subtract(vlrDependenteIRRF.multiply(parceiroVO.asBigDecimalOrZero("QTDDEPENDENTES"))), 2);

                // SEST/SENAT follows the same two-step percentage as INSS, but on the cumulative
                // base and without a ceiling.
                baseSESTSENAT = BigDecimalUtil.getRounded(
                        baseImposto.multiply(tipoImpostosVO.asBigDecimalOrZero("PERCCALCBASESESTSENAT")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
                vlrSESTSENAT = BigDecimalUtil
                        .getRounded(baseSESTSENAT.multiply(tipoImpostosVO.asBigDecimalOrZero("PERCBASESESTSENAT")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);

                // The minimum test runs on the month's cumulative IRRF before the amount already
                // charged is subtracted. With the flag "S", a cumulative 8 becomes 0, and 0 minus
                // 20 already charged gives -20, which is clamped to 0 below.
                if ("S".equals(tipoImpostosVO.asString("GERAIRRFACIMA10")) && vlrIRRF.doubleValue() < 10) {
                    vlrIRRF = BigDecimal.ZERO;
                }
                // Only the increase over the month's charged totals is kept for this afretamento,
                // and a negative increase is clamped to zero rather than refunded.
                vlrIRRF = BigDecimalUtil.getRounded(vlrIRRF.subtract(vlrTotIRRF), 2);
                vlrSESTSENAT = BigDecimalUtil.getRounded(vlrSESTSENAT.subtract(vlrTotSESTSENAT), 2);
                if (vlrSESTSENAT.doubleValue() < 0) {
                    vlrSESTSENAT = BigDecimal.ZERO;
                }
                if (vlrIRRF.doubleValue() < 0) {
                    vlrIRRF = BigDecimal.ZERO;
                }
            }

            // Every tax field is written even for non-"F" owners, whose tax values stay at their
            // zero defaults; nvlBigDecimal turns a null sum into zero.
            afretamentoVO.setProperty("STATUS", null);
            afretamentoVO.setProperty("VLRDESC", nvlBigDecimal(vlrDesconto, BigDecimal.ZERO));
            afretamentoVO.setProperty("VLRACRES", nvlBigDecimal(vlrAcrescimo, BigDecimal.ZERO));
            afretamentoVO.setProperty("VLRINSS", nvlBigDecimal(vlrINSS, BigDecimal.ZERO));
            afretamentoVO.setProperty("BASEINSS", nvlBigDecimal(baseINSS, BigDecimal.ZERO));
            afretamentoVO.setProperty("VLRIRRF", nvlBigDecimal(vlrIRRF, BigDecimal.ZERO));
            afretamentoVO.setProperty("BASEIRRF", nvlBigDecimal(baseIRRF, BigDecimal.ZERO));
            afretamentoVO.setProperty("VLRSESTSENAT", nvlBigDecimal(vlrSESTSENAT, BigDecimal.ZERO));

            // Net value: freight minus IRRF, INSS and SEST/SENAT, plus VLRACRES, minus VLRDESC and
            // VLRTAXASEGURO, plus VLRPEDAGIO, minus VLRVALEABASTE, all read back from
            // afretamentoVO after the setProperty calls above. Example: 1000 - 0 - 15.40 - 10 + 50
            // - 100 - 20 + 80 - 200 = 784.60. With VLRADIANT 300, the saldo is 784.60 - 300 - 80 =
            // 404.60, because the pedágio added to the net is subtracted again from the saldo.
            BigDecimal vlrLiquido = afretamentoVO.asBigDecimalOrZero("VLRFRTACERT").subtract(afretamentoVO.asBigDecimalOrZero("VLRIRRF"));
            vlrLiquido = vlrLiquido.subtract(afretamentoVO.asBigDecimalOrZero("VLRINSS")).subtract(afretamentoVO.asBigDecimalOrZero("VLRSESTSENAT"));
            vlrLiquido = vlrLiquido.add(afretamentoVO.asBigDecimalOrZero("VLRACRES")).subtract(afretamentoVO.asBigDecimalOrZero("VLRDESC"));
            vlrLiquido = vlrLiquido.subtract(afretamentoVO.asBigDecimalOrZero("VLRTAXASEGURO")).add(afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"))
                    .subtract(afretamentoVO.asBigDecimalOrZero("VLRVALEABASTE"));
            afretamentoVO.setProperty("VLRLIQ", vlrLiquido);
            afretamentoVO.setProperty("VLRSALDOFRETE", vlrLiquido.subtract(afretamentoVO.asBigDecimalOrZero("VLRADIANT")).subtract(afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO")));
        } finally {
            // Closes the JDBC session even when a query or a validation throws.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Builds a left-aligned HTML paragraph that starts with a bold "Atenção:" and the title.
     * "Motivo:" and "Solução:" lines are added only when those texts are non-empty.
     * formataHtml("A", null, "B") gives the title line, then "<br/><b>Solução:</b> B", then
     * "<br/></p>".
     */
    public static String formataHtml(String titulo, String motivo, String solucao) {
        String mensagem = "<p align=\"left\"><b>Atenção:</b> " + titulo;
        if (StringUtils.isNotEmpty(motivo)) {
            mensagem += "<br/><b>Motivo:</b> " + motivo;
        }
        if (StringUtils.isNotEmpty(solucao)) {
            mensagem += "<br/><b>Solução:</b> " + solucao;
        }
        mensagem += "<br/></p>";

        return mensagem;
    }

    /**
     * Returns obj1 unless it is null, in which case it returns obj2, which may itself be null.
     */
    public static String nvlString(String obj1, String obj2) {
        return obj1 == null ? obj2 : obj1;
    }

    /**
     * Same rule as nvlString, for BigDecimal. It is used for the owner fallback and for the zero
     * defaults in calcularValoresAfretamento.
     */
    private static BigDecimal nvlBigDecimal(BigDecimal obj1, BigDecimal obj2) {
        return obj1 == null ? obj2 : obj1;
    }

    /**
     * Escapes the three characters that break element content. "&" is replaced first so the
     * entities produced by the later replacements are not escaped again: "A<B & C" becomes "A&lt;B
     * &amp; C". Quotes are left unchanged, which element text allows. A null value comes back as
     * null.
     */
    private static String escaparXml(String valor) {
        if (valor == null) {
            return null;
        }
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
