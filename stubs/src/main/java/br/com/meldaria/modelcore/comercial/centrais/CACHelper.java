package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.FinanceiroNota;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import javax.ejb.ObjectNotFoundException;

/**
 * Stand-in for the host's purchase/sales central (Central de Compra e Venda): includes or changes
 * a note header (TGFCAB, entity CabecalhoNota) and its items (TGFITE, entity ItemNota) from the
 * XML the screens send (one child element per field; dates as dd/MM/yyyy[ HH:mm:ss]), keeps the
 * header's VLRNOTA as the sum of its items (and a confirmed note's financial title in step with
 * it, see FinanceiroNota), and answers with the keys written. Of the tax rules it applies only the
 * plainest (see tributar: a CT-e's ICMS, an NFS-e's ISS, from a rate the host's tables hold); it
 * applies no other commercial rules (prices, stock, lots), so it raises no rule errors, limit
 * releases or client events; a failed write throws.
 */
public class CACHelper {

    private final List<LoteAutomaticoHelper> listeners = new ArrayList<LoteAutomaticoHelper>();

    public void addIncluirAlterarListener(LoteAutomaticoHelper listener) {
        listeners.add(listener);
    }

    /** Includes the header (empty NUNOTA) or changes it; the state holds the row written. */
    public BarramentoRegra incluirAlterarCabecalho(ServiceContext ctx, Element cabecalho) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Map<String, Object> campos = lerCampos(dwfEntityFacade, "TGFCAB", cabecalho);
        BigDecimal nuNota = (BigDecimal) campos.get("NUNOTA");
        DynamicVO cabVO;
        if (nuNota == null) {
            cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
            preencher(cabVO, campos);
            if (cabVO.asString("STATUSNOTA") == null) {
                cabVO.setProperty("STATUSNOTA", "A");
            }
            if (cabVO.asBigDecimal("VLRNOTA") == null) {
                cabVO.setProperty("VLRNOTA", BigDecimal.ZERO);
            }
            // Without DHTIPOPER the central takes the operation type's version in force (latest DHALTER).
            if (cabVO.asTimestamp("DHTIPOPER") == null && cabVO.asBigDecimal("CODTIPOPER") != null) {
                cabVO.setProperty("DHTIPOPER", NativeSql.getTimestamp("MAX(DHALTER)", "TGFTOP", "CODTIPOPER = ?",
                        new Object[] { cabVO.asBigDecimal("CODTIPOPER") }));
            }
            cabVO = (DynamicVO) dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO).getValueObject();
        } else {
            PersistentLocalEntity cabecalhoNota = getCabecalho(dwfEntityFacade, nuNota);
            cabVO = (DynamicVO) cabecalhoNota.getValueObject();
            preencher(cabVO, campos);
            cabecalhoNota.setValueObject((EntityVO) cabVO);
        }

        BarramentoRegra barramento = BarramentoRegra.build(CACHelper.class, null, autenticacao(ctx));
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        barramento.setState(new PrePersistEntityState(dao, cabVO));
        barramento.getDadosBarramento().getPksEnvolvidas().add(chave(dao, cabVO));
        return barramento;
    }

    /**
     * Includes the items of itens (an empty SEQUENCIA gets the next one) or changes those whose
     * SEQUENCIA exists. The stand-in raises no client events, so silencioso changes nothing.
     */
    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext ctx, Element itens,
            boolean silencioso) throws Exception {
        return incluirAlterarItem(nuNota, ctx, itens, silencioso, null);
    }

    /** As above, and saves the already changed item value objects itensAlterados. */
    public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext ctx, Element itens,
            boolean silencioso, Collection<DynamicVO> itensAlterados) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO) getCabecalho(dwfEntityFacade, nuNota).getValueObject();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("ItemNota");
        BarramentoRegra.DadosBarramento dados = new BarramentoRegra.DadosBarramento();

        if (itens != null) {
            for (Object filho : itens.getChildren("item")) {
                Map<String, Object> campos = lerCampos(dwfEntityFacade, "TGFITE", (Element) filho);
                campos.put("NUNOTA", nuNota);
                BigDecimal sequencia = (BigDecimal) campos.get("SEQUENCIA");
                PersistentLocalEntity existente = null;
                try {
                    existente = sequencia == null ? null
                            : dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, sequencia });
                } catch (ObjectNotFoundException e) {
                    // item novo com a sequência informada
                }
                DynamicVO itemVO;
                if (existente != null) {
                    itemVO = (DynamicVO) existente.getValueObject();
                    preencher(itemVO, campos);
                    calcularTotal(itemVO, campos);
                    tributar(cabVO, itemVO, campos);
                    existente.setValueObject((EntityVO) itemVO);
                } else {
                    if (sequencia == null) {
                        campos.put("SEQUENCIA", proximaSequencia(nuNota));
                    }
                    itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                    preencher(itemVO, campos);
                    calcularTotal(itemVO, campos);
                    tributar(cabVO, itemVO, campos);
                    itemVO = (DynamicVO) dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO).getValueObject();
                }
                dados.getPksEnvolvidas().add(chave(dao, itemVO));
            }
        }

        if (itensAlterados != null) {
            for (DynamicVO itemVO : itensAlterados) {
                PersistentLocalEntity item = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
                        new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
                if (item == null) {
                    throw new Exception(String.format("Item %s da nota %s não encontrado.", itemVO.asBigDecimal("SEQUENCIA"),
                            itemVO.asBigDecimal("NUNOTA")));
                }
                item.setValueObject((EntityVO) itemVO);
                dados.getPksEnvolvidas().add(chave(dao, itemVO));
            }
        }

        atualizarTotalNota(dwfEntityFacade, nuNota);
        return dados;
    }

    private static PersistentLocalEntity getCabecalho(EntityFacade dwfEntityFacade, BigDecimal nuNota) throws Exception {
        PersistentLocalEntity cabecalhoNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
        if (cabecalhoNota == null) {
            throw new Exception(String.format("Nota %s não encontrada.", nuNota));
        }
        return cabecalhoNota;
    }

    /** VLRTOT = QTDNEG * VLRUNIT when the item was not sent with its total. */
    private static void calcularTotal(DynamicVO itemVO, Map<String, Object> campos) {
        if (campos.get("VLRTOT") == null && itemVO.asBigDecimal("QTDNEG") != null && itemVO.asBigDecimal("VLRUNIT") != null) {
            itemVO.setProperty("VLRTOT", itemVO.asBigDecimal("QTDNEG").multiply(itemVO.asBigDecimal("VLRUNIT"))
                    .setScale(2, RoundingMode.HALF_UP));
        }
    }

    /**
     * The tax step, at its plainest: an item of a CT-e (operation type with CTE set, NFSE not N) gets the
     * ICMS rate of the state where the transport starts (TSIUFS.ALIQICMS of the state of CODCIDINICTE), an
     * item of an NFS-e (NFSE N) the ISS rate of that city (TSICID.ALIQISS); base VLRTOT - VLRDESC, value
     * base x rate / 100 (ALIQICMS, BASEICMS, VLRICMS or ALIQISS, BASEISS, VLRISS). An item sent with its
     * own VLRICMS (a tax line) keeps it; without a rate, or on other notes, the item is not taxed.
     */
    private static void tributar(DynamicVO cabVO, DynamicVO itemVO, Map<String, Object> campos) throws Exception {
        if (campos.get("VLRICMS") != null || cabVO.asBigDecimal("CODTIPOPER") == null || cabVO.asBigDecimal("CODCIDINICTE") == null) {
            return;
        }
        Object[] top = new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") };
        String versao = "CODTIPOPER = ? AND DHALTER = ?";
        boolean nfse = "N".equals(NativeSql.getString("NFSE", "TGFTOP", versao, top));
        boolean cte = !nfse && NativeSql.getString("CTE", "TGFTOP", versao, top) != null;
        BigDecimal aliquota = null;
        if (nfse) {
            aliquota = NativeSql.getBigDecimal("ALIQISS", "TSICID", "CODCID = ?", new Object[] { cabVO.asBigDecimal("CODCIDINICTE") });
        } else if (cte) {
            aliquota = NativeSql.getBigDecimal("UFS.ALIQICMS", "TSICID CID JOIN TSIUFS UFS ON UFS.CODUF = CID.UF",
                    "CID.CODCID = ?", new Object[] { cabVO.asBigDecimal("CODCIDINICTE") });
        }
        if (aliquota == null || aliquota.signum() == 0) {
            return;
        }
        BigDecimal base = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
        BigDecimal valor = base.multiply(aliquota).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        itemVO.setProperty(nfse ? "ALIQISS" : "ALIQICMS", aliquota);
        itemVO.setProperty(nfse ? "BASEISS" : "BASEICMS", base);
        itemVO.setProperty(nfse ? "VLRISS" : "VLRICMS", valor);
    }

    private static BigDecimal proximaSequencia(BigDecimal nuNota) throws Exception {
        BigDecimal ultima = NativeSql.getBigDecimal("MAX(SEQUENCIA)", "TGFITE", "NUNOTA = ?", new Object[] { nuNota });
        return ultima == null || ultima.signum() < 0 ? BigDecimal.ONE : ultima.add(BigDecimal.ONE);
    }

    private static void atualizarTotalNota(EntityFacade dwfEntityFacade, BigDecimal nuNota) throws Exception {
        BigDecimal total = NativeSql.getBigDecimal("SUM(COALESCE(VLRTOT, 0) - COALESCE(VLRDESC, 0))", "TGFITE", "NUNOTA = ?",
                new Object[] { nuNota });
        PersistentLocalEntity cabecalhoNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
        DynamicVO cabVO = (DynamicVO) cabecalhoNota.getValueObject();
        cabVO.setProperty("VLRNOTA", total == null ? BigDecimal.ZERO : total);
        cabecalhoNota.setValueObject((EntityVO) cabVO);
        if ("L".equals(cabVO.asString("STATUSNOTA"))) {
            FinanceiroNota.regerar(dwfEntityFacade, (DynamicVO) cabecalhoNota.getValueObject());
        }
    }

    private static EntityPrimaryKey chave(EntityDAO dao, DynamicVO vo) {
        EntityPropertyDescriptor[] fds = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
        Object[] valores = new Object[fds.length];
        for (int i = 0; i < fds.length; i++) {
            valores[i] = vo.getProperty(fds[i].getField().getName());
        }
        return new EntityPrimaryKey(valores);
    }

    private static AuthenticationInfo autenticacao(ServiceContext ctx) {
        Object autenticacao = ctx == null ? null : ctx.getAutentication();
        return autenticacao instanceof AuthenticationInfo ? (AuthenticationInfo) autenticacao : AuthenticationInfo.getCurrent();
    }

    private static void preencher(DynamicVO vo, Map<String, Object> campos) {
        for (Map.Entry<String, Object> campo : campos.entrySet()) {
            vo.setProperty(campo.getKey(), campo.getValue());
        }
    }

    /** The element's child fields, converted to the type of the table's column of the same name. */
    private static Map<String, Object> lerCampos(EntityFacade dwfEntityFacade, String tabela, Element registro) throws Exception {
        Map<String, Integer> tipos = tiposColunas(dwfEntityFacade, tabela);
        Map<String, Object> campos = new LinkedHashMap<String, Object>();
        for (Object filho : registro.getChildren()) {
            Element campo = (Element) filho;
            String nome = campo.getName().toUpperCase();
            Integer tipo = tipos.get(nome);
            if (tipo == null) {
                throw new Exception(String.format("Campo %s não existe em %s.", nome, tabela));
            }
            campos.put(nome, converter(nome, campo.getText(), tipo.intValue()));
        }
        return campos;
    }

    private static Object converter(String nome, String texto, int tipo) throws Exception {
        if (texto == null || texto.trim().isEmpty()) {
            return texto == null || texto.isEmpty() || !isTexto(tipo) ? null : texto;
        }
        String valor = texto.trim();
        switch (tipo) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                try {
                    return new BigDecimal(valor);
                } catch (NumberFormatException e) {
                    throw new Exception(String.format("Valor '%s' inválido para o campo numérico %s.", valor, nome));
                }
            case Types.DATE:
            case Types.TIMESTAMP:
                try {
                    String formato = valor.length() > 10 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy";
                    SimpleDateFormat sdf = new SimpleDateFormat(formato);
                    sdf.setLenient(false);
                    return new Timestamp(sdf.parse(valor).getTime());
                } catch (ParseException e) {
                    throw new Exception(String.format("Data '%s' inválida para o campo %s.", valor, nome));
                }
            default:
                return texto;
        }
    }

    private static boolean isTexto(int tipo) {
        return tipo == Types.CHAR || tipo == Types.VARCHAR || tipo == Types.LONGVARCHAR || tipo == Types.NCHAR
                || tipo == Types.NVARCHAR;
    }

    private static Map<String, Integer> tiposColunas(EntityFacade dwfEntityFacade, String tabela) throws Exception {
        Map<String, Integer> tipos = new HashMap<String, Integer>();
        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
        jdbc.openSession();
        try {
            PreparedStatement ps = jdbc.getPreparedStatement("SELECT * FROM " + tabela + " WHERE 1 = 0");
            try {
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    tipos.put(md.getColumnName(i).toUpperCase(), Integer.valueOf(md.getColumnType(i)));
                }
                rs.close();
            } finally {
                ps.close();
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return tipos;
    }
}
