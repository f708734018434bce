package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Stand-in for the host's MDF-e (manifesto) generation of a load order: adds a manifest
 * (Manifesto: NUVIAG, next SEQMDFE) to the order's trip and links to it the order's authorized
 * CT-e notes (NotasMDF: NUVIAG, SEQMDFE, NUNOTA). Sending the MDF-e is not part of it.
 */
public class ManifestoHelpper {

    public void gerarManifesto(DynamicVO ordemCargaVO, ServiceContext ctx) throws Exception {
        BigDecimal nuViag = ordemCargaVO.asBigDecimal("NUVIAG");
        BigDecimal codEmp = ordemCargaVO.asBigDecimal("CODEMP");
        BigDecimal ordemCarga = ordemCargaVO.asBigDecimal("ORDEMCARGA");
        if (nuViag == null) {
            throw new Exception(String.format("Ordem de carga %s sem viagem: não é possível gerar o manifesto.", ordemCarga));
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<?> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
                "this.STATUSCTE IN ('A', 'S') AND this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[] { codEmp, ordemCarga }));
        if (notas.isEmpty()) {
            throw new Exception(String.format("Ordem de carga %s da empresa %s não possui CT-e autorizado para o manifesto.",
                    ordemCarga, codEmp));
        }

        FinderWrapper finder = new FinderWrapper("Manifesto", "this.NUVIAG = ?", new Object[] { nuViag });
        finder.setOrderBy("this.SEQMDFE DESC");
        finder.setMaxResults(1);
        Collection<?> manifestos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        BigDecimal seqMdfe = manifestos.isEmpty() ? BigDecimal.ONE
                : ((DynamicVO) manifestos.iterator().next()).asBigDecimalOrZero("SEQMDFE").add(BigDecimal.ONE);

        DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Manifesto");
        manifestoVO.setProperty("NUVIAG", nuViag);
        manifestoVO.setProperty("SEQMDFE", seqMdfe);
        dwfEntityFacade.createEntity("Manifesto", (EntityVO) manifestoVO);

        for (Object nota : notas) {
            DynamicVO notaMdfVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasMDF");
            notaMdfVO.setProperty("NUVIAG", nuViag);
            notaMdfVO.setProperty("SEQMDFE", seqMdfe);
            notaMdfVO.setProperty("NUNOTA", ((DynamicVO) nota).asBigDecimal("NUNOTA"));
            dwfEntityFacade.createEntity("NotasMDF", (EntityVO) notaMdfVO);
        }
    }
}
