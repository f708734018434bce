package br.com.meldaria.logistica.dynaform;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.sascomm.SASComm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

// TMS
public class OrdemCargaDynaformHelperTms extends DynaformHelperAdapter {

    private String entityName;

    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

    /**
     * Altera o conteúdo da barra de ferramentas.
     *
     * @return o objeto {@link DynaformToolBarManager} configurado.
     * @throws Exception
     *             se ocorrer algum erro ao personalizar a barra de ferramentas.
     */
    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {
        // Returns null for any entity other than OrdemCarga, including when no name was set.
        if ("OrdemCarga".equals(entityName)) {

            DynaformToolBarManager toolBar = new DynaformToolBarManager();
            toolBar.setUsePersonalizedFilter(false);
            return toolBar;
        } else {
            return null;
        }
    }

    /**
     * Define os campos ignorados na tela, conforme as licenças e a
     * configuração do TMS.
     *
     * @return os campos ignorados.
     * @throws Exception
     *             se ocorrer algum erro ao montar a lista de campos.
     */
    @Override
    public Collection<String> getIgnoredFields() throws Exception {
        // Unlike the toolbar and relations methods, this list does not depend on entityName. It is
        // built fresh on every call.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<String> ignoredFields = new ArrayList<String>();

        ignoredFields.add("TGFORD.ORDEMCARGAPAI");
        ignoredFields.add("TGFORD.SEQCARGA");
        ignoredFields.add("TGFORD.DHINICIALPESAGEM");
        ignoredFields.add("TGFORD.DHFINALPESAGEM");
        ignoredFields.add("TGFORD.DTALTERROTCAT");

        ignoredFields.add("TGFORD.FRETECALC");
        ignoredFields.add("TGFORD.NUFINACERTO");
        ignoredFields.add("TGFORD.VLRDIFACERTO");
        ignoredFields.add("TGFORD.NUCAIXA");
        ignoredFields.add("TGFORD.CODUSURETORNO");
        ignoredFields.add("TGFORD.DTRETORNO");
        ignoredFields.add("TGFORD.QTDENTREGA");

        // Campos que dependem de produtos licenciados
        if (MGEUtils.isSasPresent()) {
            // Reached only when SAS is present. Without it, none of the license checks run and the
            // license-dependent fields stay off the ignored list.
            Map licenses = SASComm.getLicensedProducts();
            if( !licenses.containsKey(SASUtil.GESTAO_DE_PERFORMANCE_DO_PARCEIRO_W)) {
                ignoredFields.add("TGFORD.STATUSAVAL");
                ignoredFields.add("TGFORD.OBSMOTORISTA");
                ignoredFields.add("TGFORD.JUSTIFICATIVA");
            }
            // CODDOCA stays if either WMS_G or WMS_W is licensed. It is ignored only when both are
            // missing.
            if( ! (licenses.containsKey(SASUtil.WMS_G) ||licenses.containsKey(SASUtil.WMS_W))) {
                ignoredFields.add("TGFORD.CODDOCA");
            }
        }

        // Reads the configuration row keyed by 1. Any USAPARCDIFAFT other than "S", null included,
        // adds TMSORDAFT.CODPARC to the ignored fields.
        DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
        if (!"S".equals(configVO.asString("USAPARCDIFAFT"))) {
            ignoredFields.add("TMSORDAFT.CODPARC");
        }

        return ignoredFields;
    }

    /**
     * Define os campos invisíveis na tela.
     *
     * @return os campos invisíveis.
     * @throws Exception
     *             se ocorrer algum erro ao montar a lista de campos.
     */
    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        // Applied to every entity, not just OrdemCarga.
        Collection<String> invisibleFields = new ArrayList<String>();

        invisibleFields.add("TGFORD.CODLOCAL");
        invisibleFields.add("TGFORD.CODTIPOPERTRANSB");

        return invisibleFields;
    }

    /**
     * Remove da tela o conteúdo das tabelas filhas.
     *
     * @return os relacionamentos invisíveis.
     * @throws Exception
     *             se ocorrer algum erro ao montar a lista de relacionamentos.
     */
    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> invisibleRelationships = new ArrayList<String>();

        // For other entities the returned list is empty, never null.
        if ("OrdemCarga".equals(entityName)) {
            invisibleRelationships.add("TipoOperacao");
            invisibleRelationships.add("CabecalhoNota");
            invisibleRelationships.add("RomaneioCarga");
        }

        return invisibleRelationships;
    }

    /**
     * Acrescenta ao dataset os campos de entidades relacionadas.
     *
     * @param dataSet
     *             o elemento do dataset.
     * @throws Exception
     *             se ocorrer algum erro ao alterar o dataset.
     */
    @Override
    public void visitDataSetElement(Element dataSet) throws Exception {
        // Each call appends two entity elements, TmsPedido with ALTERAFRETE and Veiculo with
        // CODPARCPROPANTT. Visiting the same dataset twice adds them twice.
        if ("OrdemCarga".equals(entityName)) {

            Element entity = new Element("entity").setAttribute("path", "TmsPedido");
            Element field = new Element("field").setAttribute("name", "ALTERAFRETE");

            entity.addContent(field);
            dataSet.addContent(entity);

            entity = new Element("entity").setAttribute("path", "Veiculo");
            field = new Element("field").setAttribute("name", "CODPARCPROPANTT");

            entity.addContent(field);
            dataSet.addContent(entity);

        }
    }
}
