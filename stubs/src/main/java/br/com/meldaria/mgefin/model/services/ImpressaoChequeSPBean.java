/*
 * Answers buildImpressao by itself, as a plain object with no EJB container behind it, so the
 * javax.ejb.EJBObject methods at its end do less than that interface describes.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

import org.jdom.Element;

/**
 * Stand-in for the host's cheque-printing session bean (mge/financeiro/ejb/session/ImpressaoChequeSP), which
 * ServiceUtils.getStatelessFacade gives. buildImpressao prints the titles of the request body's
 * <parametrosImpressao> (its titulo elements: NUFIN) and answers <cheques> in the response body, one <cheque>
 * per cheque with the printed text. Options read: numeroConta (the bank account, TSICTA); ordemQuebra (the
 * title fields whose equal values make one cheque); tipoValor 1 the net value (VLRDESDOB - VLRDESC + VLRJURO +
 * VLRMULTA), else VLRDESDOB; tipoData 1 the title's due date, else valorDataFixa; alterarTipoTitulo /
 * novoTipoTitulo; baixarAutomatico: each title settled through BaixaHelper on the cheque's date, with topDespesa
 * (payables) or topReceita (receivables) and the account; gerarCopia: a copy printed after each cheque. The
 * cheque number is the titles' NOSSONUM; numbering cheques (gerarNumeroCheque, gravarNumeracao), the bank-entry
 * type (lancamentoBaixa) and the print server (usaSps) are not part of the stand-in.
 */
public class ImpressaoChequeSPBean implements ImpressaoChequeSP {

    public void buildImpressao(ServiceContext ctx) throws Exception {
        Element parametros = XMLUtils.getChild(ctx.getRequestBody(), "parametrosImpressao");
        if (parametros == null) {
            throw new Exception("Parâmetros de impressão do cheque não informados.");
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal numeroConta = XMLUtils.getAttributeAsBigDecimal(parametros, "numeroConta");
        DynamicVO contaVO = numeroConta == null ? null
                : (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", numeroConta);
        if (contaVO == null) {
            throw new Exception(String.format("Conta bancária %s não encontrada.", numeroConta));
        }
        boolean valorLiquido = "1".equals(XMLUtils.getAttributeAsString(parametros, "tipoValor"));
        boolean dataVencimento = "1".equals(XMLUtils.getAttributeAsString(parametros, "tipoData"));
        Timestamp dataFixa = new Timestamp(new SimpleDateFormat("dd/MM/yyyy")
                .parse(XMLUtils.getAttributeAsString(parametros, "valorDataFixa")).getTime());
        boolean alterarTipoTitulo = XMLUtils.getAttributeAsBoolean(parametros, "alterarTipoTitulo");
        BigDecimal novoTipoTitulo = XMLUtils.getAttributeAsBigDecimal(parametros, "novoTipoTitulo");
        boolean baixar = XMLUtils.getAttributeAsBoolean(parametros, "baixarAutomatico");
        BigDecimal topDespesa = XMLUtils.getAttributeAsBigDecimal(parametros, "topDespesa");
        BigDecimal topReceita = XMLUtils.getAttributeAsBigDecimal(parametros, "topReceita");
        boolean gerarCopia = XMLUtils.getAttributeAsBoolean(parametros, "gerarCopia");
        String ordemQuebra = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parametros, "ordemQuebra"));

        // the titles, grouped into cheques by the break fields
        Map<String, List<PersistentLocalEntity>> cheques = new LinkedHashMap<String, List<PersistentLocalEntity>>();
        for (Object tituloElem : parametros.getChildren("titulo")) {
            BigDecimal nuFin = XMLUtils.getContentAsBigDecimal((Element) tituloElem);
            PersistentLocalEntity titulo = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
            if (titulo == null) {
                throw new Exception(String.format("Financeiro %s não encontrado.", nuFin));
            }
            DynamicVO finVO = (DynamicVO) titulo.getValueObject();
            if (StringUtils.isEmpty(finVO.asString("NOSSONUM"))) {
                throw new Exception(String.format("Financeiro %s sem número de cheque (Nosso número).", nuFin));
            }
            StringBuilder quebra = new StringBuilder();
            for (String campo : ordemQuebra.split(",")) {
                if (!campo.trim().isEmpty()) {
                    quebra.append(finVO.getProperty(campo.trim())).append('|');
                }
            }
            if (!cheques.containsKey(quebra.toString())) {
                cheques.put(quebra.toString(), new ArrayList<PersistentLocalEntity>());
            }
            cheques.get(quebra.toString()).add(titulo);
        }
        if (cheques.isEmpty()) {
            throw new Exception("Nenhum título informado para a impressão do cheque.");
        }

        DynamicVO bancoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Banco", contaVO.asBigDecimal("CODBCO"));
        Element chequesElem = new Element("cheques");
        ctx.getBodyElement().addContent(chequesElem);
        for (List<PersistentLocalEntity> titulos : cheques.values()) {
            DynamicVO primeiroVO = (DynamicVO) titulos.get(0).getValueObject();
            Timestamp data = dataVencimento && primeiroVO.asTimestamp("DTVENC") != null ? primeiroVO.asTimestamp("DTVENC") : dataFixa;
            BigDecimal valor = BigDecimal.ZERO;
            StringBuilder nuFins = new StringBuilder();
            for (PersistentLocalEntity titulo : titulos) {
                DynamicVO finVO = (DynamicVO) titulo.getValueObject();
                BigDecimal vlrTitulo = finVO.asBigDecimalOrZero("VLRDESDOB");
                if (valorLiquido) {
                    vlrTitulo = vlrTitulo.subtract(finVO.asBigDecimalOrZero("VLRDESC")).add(finVO.asBigDecimalOrZero("VLRJURO"))
                            .add(finVO.asBigDecimalOrZero("VLRMULTA"));
                }
                valor = valor.add(vlrTitulo);
                nuFins.append(nuFins.length() == 0 ? "" : ",").append(finVO.asBigDecimal("NUFIN"));

                if (alterarTipoTitulo && novoTipoTitulo != null) {
                    finVO.setProperty("CODTIPTIT", novoTipoTitulo);
                    titulo.setValueObject((EntityVO) finVO);
                }
                if (baixar) {
                    BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), ctx.getAutentication().getUserID());
                    DadosBaixa dados = baixaHelper.montaDadosBaixa(data, false, false);
                    BigDecimal top = finVO.asBigDecimalOrZero("RECDESP").signum() < 0 ? topDespesa : topReceita;
                    if (top != null && top.signum() != 0) {
                        dados.getDadosAdicionais().setCodTipoOperacao(top);
                    }
                    dados.getDadosBancarios().setCodConta(numeroConta);
                    baixaHelper.baixar(dados);
                }
            }
            DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", primeiroVO.asBigDecimal("CODPARC"));
            String favorecido = parceiroVO == null ? "" : parceiroVO.asString("NOMEPARC");

            String texto = String.format("%s %s - agência %s conta %s - cheque %s%nR$ %s%nPague-se por este cheque a quantia de R$ %s a %s%n%s",
                    contaVO.asBigDecimal("CODBCO"), bancoVO == null ? "" : bancoVO.asString("NOMEBCO"), contaVO.asString("CODAGE"),
                    contaVO.asString("CODCTABCO"), primeiroVO.asString("NOSSONUM"), BigDecimalUtil.toCurrency(valor),
                    BigDecimalUtil.toCurrency(valor), favorecido, TimeUtils.formataDDMMYYYY(data));
            Element chequeElem = new Element("cheque");
            XMLUtils.addAttributeElement(chequeElem, "numero", primeiroVO.asString("NOSSONUM"));
            XMLUtils.addAttributeElement(chequeElem, "data", TimeUtils.formataDDMMYYYY(data));
            XMLUtils.addAttributeElement(chequeElem, "valor", BigDecimalUtil.getRounded(valor, 2));
            XMLUtils.addAttributeElement(chequeElem, "favorecido", favorecido);
            XMLUtils.addAttributeElement(chequeElem, "titulos", nuFins.toString());
            XMLUtils.addAttributeElement(chequeElem, "baixado", baixar ? "S" : "N");
            chequeElem.addContent(new org.jdom.CDATA(gerarCopia ? texto + "\n-- CÓPIA --\n" + texto : texto));
            chequesElem.addContent(chequeElem);
        }
    }

    /**
     * Throws UnsupportedOperationException here; under javax.ejb, getEJBHome gives the bean's
     * remote home interface.
     */
    public EJBHome getEJBHome() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws UnsupportedOperationException here, where javax.ejb has the container throw
     * RemoteException when getPrimaryKey is called on a session object.
     */
    public Object getPrimaryKey() {
        throw new UnsupportedOperationException();
    }

    /**
     * Does nothing here, so the object stays usable after the call; under javax.ejb, remove
     * removes the session object.
     */
    public void remove() {
    }

    /**
     * Throws UnsupportedOperationException here; under javax.ejb, getHandle gives a handle that
     * can later reach this object again.
     */
    public Handle getHandle() {
        throw new UnsupportedOperationException();
    }

    public boolean isIdentical(EJBObject obj) {
        return obj == this;
    }
}
