/*
 * Recomputes a manifest's weight total and unit whenever a note linked to it is inserted, updated
 * or deleted. The event row supplies only the NUVIAG and SEQMDFE pair, and the sum comes from a
 * fresh query of all notes with that pair. TIPOUNDMDFE in the TMS configuration decides what is
 * summed. When it is empty, CT-e note weights are used. Otherwise, per-note measurement rows split
 * into gross and net weight. The result is written to the first matching Manifesto.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class NotasMDFListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    public void afterUpdate(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        atualizarPeso(vo);
    }

    public void afterInsert(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        atualizarPeso(vo);
    }

    /**
     * A delete recomputes from whatever notes the query still returns for the pair, so the total
     * follows the removal.
     */
    public void afterDelete(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        atualizarPeso(vo);
    }

    private void atualizarPeso(final DynamicVO vo) throws Exception {
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        
        Collection<DynamicVO> notasMDfe = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotasMDF", "this.NUVIAG = ? AND this.SEQMDFE = ?", 
                                                        new Object[] { vo.asBigDecimal("NUVIAG"), vo.asBigDecimal("SEQMDFE") }));
        BigDecimal pesoBruto = BigDecimal.ZERO;
        BigDecimal pesoLiquido = BigDecimal.ZERO;
        // "01" is the unit kept when no measurement row supplies one.
        String unidadePesoBruto = "01";
        String unidadePesoLiquido = "01";
        
        DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
        
        for (DynamicVO notas : notasMDfe) {
            // The configuration is the same for every note, so all notes take the same branch.
            if (StringUtils.isEmpty(configTmsVO.asString("TIPOUNDMDFE"))) {
                Collection<DynamicVO> notasCte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", 
                                                    new Object[] { notas.asBigDecimal("NUNOTA") }));
                for (DynamicVO notaVO : notasCte) {
                    pesoBruto = pesoBruto.add(notaVO.asBigDecimalOrZero("PESO"));
                }
            } else {
                Collection<DynamicVO> unidadesCte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", 
                                                        new Object[] { notas.asBigDecimal("NUNOTA") }));
                
                for (DynamicVO unidadeVO : unidadesCte) {
                    // The comparison ignores case, and net weight is matched both with and without
                    // the accent. Rows of any other TIPMED are ignored.
                    if ("PESO BRUTO".equalsIgnoreCase(unidadeVO.asString("TIPMED"))) {
                        pesoBruto = pesoBruto.add(unidadeVO.asBigDecimalOrZero("QTDMED"));
                        // Quantities add up across rows, but the unit is overwritten, so the last
                        // matching row's UNMED wins: 100 KG then 50 TON gives 150 with unit TON.
                        unidadePesoBruto = unidadeVO.asString("UNMED");
                    } else if ("PESO LIQUIDO".equalsIgnoreCase(unidadeVO.asString("TIPMED")) || "PESO LÍQUIDO".equalsIgnoreCase(unidadeVO.asString("TIPMED"))) {
                        pesoLiquido = pesoLiquido.add(unidadeVO.asBigDecimalOrZero("QTDMED"));
                        unidadePesoLiquido = unidadeVO.asString("UNMED");
                    }
                }
            }
        }
        
        final Collection<PersistentLocalEntity> manifestos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Manifesto", "this.NUVIAG = ? AND this.SEQMDFE = ?", 
                                                                    new Object[] { vo.asBigDecimal("NUVIAG"), vo.asBigDecimal("SEQMDFE") }));
        
        // With no manifest for the pair nothing is written, and only the first manifest found is
        // updated.
        if (manifestos.size() > 0) {
            PersistentLocalEntity manifestoEntity = manifestos.iterator().next();
            DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();
            
            // "PB" writes the gross sum and its unit. "PL" writes the net sum into the same
            // PESOBRUTOTOT column.
            if ("PB".equals(configTmsVO.asString("TIPOUNDMDFE"))) {
                manifestoVO.setProperty("UNMED", unidadePesoBruto);
                manifestoVO.setProperty("PESOBRUTOTOT", pesoBruto);
            }else if ("PL".equals(configTmsVO.asString("TIPOUNDMDFE"))) {
                manifestoVO.setProperty("UNMED", unidadePesoLiquido);
                manifestoVO.setProperty("PESOBRUTOTOT", pesoLiquido);
            }else {
                manifestoVO.setProperty("UNMED", "01");
                manifestoVO.setProperty("PESOBRUTOTOT", pesoBruto);
            }

            manifestoEntity.setValueObject((EntityVO) manifestoVO);
        }
    }
    
}
