/*
 * Two request handlers for TMS orders that read parameters from the current XML request and write
 * into the current response body. Both open a Jape session and close it in finally.
 * getInfoParceiro loads a partner and returns its document, state registration and city data.
 * getSaldoPedido compares an order's requested weight and quantity with confirmed loaded orders
 * and confirmed pending load orders from two native SQL queries. It then returns a formatted text
 * summary.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import org.jdom.Element;

public class PedidosTMSService {
    /**
     * The partner key comes from the codParc attribute of the required params element. The answer
     * is one result element with four CDATA children.
     */
    public void getInfoParceiro() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;

        try {
            // The entity lookups below need this open session. The finally block closes it whether
            // or not they succeed.
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codParc");

            // The primary key is passed as a one-element array.
            DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});

            // The city relation is optional. With a city named Campinas in UF SP, CIDADE becomes
            // "Campinas - SP"; without a city it stays an empty string.
            DynamicVO cidadeVO = parcVO.asDymamicVO("Cidade");
            String cidade = "";
            if (cidadeVO != null) {
                cidade = cidadeVO.asString("NOMECID");
                cidade += " - " + cidadeVO.asString("UnidadeFederativa.UF");
            }

            Element result = new Element("result");

            // Carrega os dados do cliente no elemento de resposta
            XMLUtils.addCDATAContentElement(result, "CGC_CPF", StringUtils.formataCgcCpf(StringUtils.getNullAsEmpty(
                    parcVO.asString("CGC_CPF"))));
            // Each value goes through getNullAsEmpty, so a null attribute is written as empty
            // content.
            XMLUtils.addCDATAContentElement(result, "IDENTINSCESTAD", StringUtils.getNullAsEmpty(parcVO.asString(
                    "IDENTINSCESTAD")));
            XMLUtils.addCDATAContentElement(result, "CIDADE", StringUtils.getNullAsEmpty(cidade));
            // CODCID is read only when the city VO exists; otherwise null is passed and ends up as
            // empty text.
            XMLUtils.addCDATAContentElement(result, "CODCID", StringUtils.getNullAsEmpty(
                    cidadeVO != null ? cidadeVO.asBigDecimal("CODCID") : null));

            // The result element is attached only after every field is built, so an earlier
            // failure adds nothing to the response body.
            ctx.getBodyElement().addContent(result);

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Reads nuPedido from the params element. It writes one "mensagem" CDATA element with two
     * blocks, weight in the order's unit and quantity. Each block lists ordered, loaded, missing,
     * pending and missing-after-pending amounts.
     */
    public void getSaldoPedido() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // This wrapper backs both native queries and is closed in finally before the Jape
            // session.
            jdbc = dwfEntityFacade.getJdbcWrapper();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuPedido = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuPedido");

            // The order supplies PESO and QUANTIDADE, with nulls read as zero. The configuration
            // is always the row with key 1 and is read only for TIPOUNDCTE.
            DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[]{nuPedido});
            DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            // Soma os totais carregados do pedido
            NativeSql sqlCarregado = new NativeSql(jdbc);
            // Column 1 sums PESOTOTAL and column 2 sums QTDTOT. Column 3 sums PESOLIQ from
            // TMSNOTAS, matched per load order by CODEMP and ORDEMCARGA.
            sqlCarregado.appendSql(" SELECT SUM(ORD.PESOTOTAL), SUM(ORD.QTDTOT),");
            sqlCarregado.appendSql("   SUM((SELECT SUM(N.PESOLIQ) FROM TMSNOTAS N WHERE N.CODEMP = ORD.CODEMP AND N.ORDEMCARGA = ORD.ORDEMCARGA)) AS PESOLIQ");
            sqlCarregado.appendSql(" FROM TGFORD ORD, TMSPEDROT ROT");

            // join entre as tabelas
            sqlCarregado.appendSql(" WHERE ORD.NUPED = ROT.NUPED");
            // Each load order must match its route row by order number and route sequence. The
            // route must have ATUALIZASALDO 'S', with null treated as 'N', and only CONFIRMADO
            // orders count.
            sqlCarregado.appendSql("   AND ORD.SEQROTEIRO = ROT.SEQUENCIA");
            sqlCarregado.appendSql("   AND nullValue(ROT.ATUALIZASALDO, 'N') = 'S'");
            sqlCarregado.appendSql("   AND ORD.STATUS = 'CONFIRMADO'");

            sqlCarregado.appendSql("   AND ORD.NUPED = :NUPED");
            // The order number is bound as a named parameter. The second query binds the same name
            // to the same value.
            sqlCarregado.setNamedParameter("NUPED", nuPedido);

            ResultSet rsCarregado = sqlCarregado.executeQuery();

            BigDecimal peso = pedidoVO.asBigDecimalOrZero("PESO");
            BigDecimal quantidade = pedidoVO.asBigDecimalOrZero("QUANTIDADE");
            BigDecimal totalCarregadoLiquido = BigDecimal.ZERO;
            BigDecimal totalCarregado = BigDecimal.ZERO;
            BigDecimal totalCarregadoQtd = BigDecimal.ZERO;
            BigDecimal totalNaoCarregado = BigDecimal.ZERO;
            BigDecimal totalNaoCarregadoQtd = BigDecimal.ZERO;

            // An aggregate query without GROUP BY returns one row even when nothing matches, but
            // with NULL sums. getValueOrZero turns those into zero, so the subtractions below
            // never see null.
            if (rsCarregado.next()) {
                totalCarregado = BigDecimalUtil.getValueOrZero(rsCarregado.getBigDecimal(1));
                totalCarregadoQtd = BigDecimalUtil.getValueOrZero(rsCarregado.getBigDecimal(2));
                totalCarregadoLiquido = BigDecimalUtil.getValueOrZero(rsCarregado.getBigDecimal(3));
            }

            // With TIPOUNDCTE 'PL', the net sum replaces PESOTOTAL as the loaded weight. For
            // example, PESOTOTAL 1000 and PESOLIQ 950 report 950.
            if ("PL".equals(configTmsVO.asString("TIPOUNDCTE"))) {
                totalCarregado = totalCarregadoLiquido;
            }

            // Soma os totais das ordens que ainda não estão carregadas
            NativeSql sqlNaoCarregado = new NativeSql(jdbc);
            // Sums CONF rows of TMSORDCARREG for this order that have no TGFORD row with the same
            // order, NUORDEM and route sequence. Load orders that already became TGFORD rows are
            // excluded, so they are not counted twice.
            sqlNaoCarregado.appendSql(" SELECT SUM(CARREG.PESOSAIDA), SUM(CARREG.QUANTIDADESAIDA)");
            sqlNaoCarregado.appendSql(" FROM TMSORDCARREG CARREG");

            sqlNaoCarregado.appendSql(" WHERE NOT EXISTS (SELECT 1");
            sqlNaoCarregado.appendSql("          FROM TGFORD ORD");
            sqlNaoCarregado.appendSql("         WHERE ORD.NUPED = CARREG.NUPED");
            sqlNaoCarregado.appendSql("           AND ORD.NUORDEM = CARREG.NUORDEM");
            sqlNaoCarregado.appendSql("           AND ORD.SEQROTEIRO = CARREG.SEQROTEIRO)");

            sqlNaoCarregado.appendSql("   AND CARREG.NUPED = :NUPED");
            sqlNaoCarregado.appendSql("   AND CARREG.STATUS = 'CONF'");
            sqlNaoCarregado.setNamedParameter("NUPED", nuPedido);

            ResultSet rsNaoCarregado = sqlNaoCarregado.executeQuery();

            // Same handling as above: the single aggregate row may hold NULL sums, which become
            // zero.
            if (rsNaoCarregado.next()) {
                totalNaoCarregado = BigDecimalUtil.getValueOrZero(rsNaoCarregado.getBigDecimal(1));
                totalNaoCarregadoQtd = BigDecimalUtil.getValueOrZero(rsNaoCarregado.getBigDecimal(2));
            }

            // Carrega a unidade de medida de peso bruto
            String unidadeMedidaPesoBruto = pedidoVO.asString("CODVOLQTD");
            // Weights use zero decimals unless the unit code is "02", which gets two.
            int qtdDecimais = 0;

            if (StringUtils.isNotEmpty(unidadeMedidaPesoBruto)) {
                // Finds the unit's display text in ViewTmsUnidadeMedidaCTe by VALOR. If no row
                // matches, the raw code stays as the heading label.
                Collection<DynamicVO> unidades = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                        "ViewTmsUnidadeMedidaCTe", "this.VALOR = ?", new Object[]{unidadeMedidaPesoBruto}
                ));

                // This check has to run before the code is replaced by its description below;
                // afterwards the comparison could no longer match the code.
                if ("02".equals(unidadeMedidaPesoBruto)) {
                    qtdDecimais = 2;
                }

                if (unidades.size() > 0) {
                    // When several rows share the same VALOR, only the first returned is used.
                    DynamicVO unidadeVO = unidades.iterator().next();
                    unidadeMedidaPesoBruto = unidadeVO.asString("DESCRICAO");
                }
            }

            // Prepara a mensagem de resposta
            StringBuffer strMensagem = new StringBuffer();

            // The text mixes a <b> tag with newline characters, and all of it is sent as one CDATA
            // value.
            strMensagem.append("<b>Totais em ").append(unidadeMedidaPesoBruto).append("</b>");
            strMensagem.append("\nPedido: ").append(BigDecimalUtil.formatCurrency(peso, qtdDecimais));
            strMensagem.append("\nCarregado Viagens: ").append(BigDecimalUtil.formatCurrency(totalCarregado, qtdDecimais));
            // Missing weight is ordered minus loaded and can be negative. For example, peso 1000
            // with 1200 loaded gives -200.
            strMensagem.append("\nFaltante: ")
                    .append(BigDecimalUtil.formatCurrency(peso.subtract(totalCarregado), qtdDecimais));
            strMensagem.append("\nOrdens não carregadas: ")
                    .append(BigDecimalUtil.formatCurrency(totalNaoCarregado, qtdDecimais));
            // Also subtracts pending load orders: 1000 ordered, 600 loaded and 300 pending give
            // 100.
            strMensagem.append("\nFaltante considerando ordens: ").append(BigDecimalUtil.formatCurrency(
                    peso.subtract(totalCarregado).subtract(totalNaoCarregado), qtdDecimais
            ));

            // Totais em quantidade
            strMensagem.append("\n\n<b>Totais em quantidade</b>");
            // Quantities always use zero decimals, whatever the weight unit.
            strMensagem.append("\nPedido: ").append(BigDecimalUtil.formatCurrency(quantidade, 0));
            strMensagem.append("\nCarregado Viagens: ").append(BigDecimalUtil.formatCurrency(totalCarregadoQtd, 0));
            strMensagem.append("\nFaltante: ")
                    .append(BigDecimalUtil.formatCurrency(quantidade.subtract(totalCarregadoQtd), 0));
            strMensagem.append("\nOrdens não carregadas: ")
                    .append(BigDecimalUtil.formatCurrency(totalNaoCarregadoQtd, 0));
            strMensagem.append("\nFaltante considerando ordens: ").append(BigDecimalUtil.formatCurrency(
                    quantidade.subtract(totalCarregadoQtd).subtract(totalNaoCarregadoQtd), 0
            ));

            // Carrega o elemento de resposta com a mensagem
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", strMensagem);
        } finally {
            // Closed in reverse order of opening, JDBC first and then the Jape session. Both run
            // even when a lookup or query throws.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
