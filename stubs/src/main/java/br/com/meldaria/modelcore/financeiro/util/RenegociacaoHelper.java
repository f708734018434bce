package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host's renegotiation of financial titles: gives the renegotiation a number
 * (NURENEG), saves its installments as new TGFFIN rows carrying that number, and closes the
 * original titles (NURENEG set, RECDESP 0). The stand-in host has no limit rules, so a
 * renegotiation never requests a limit release.
 */
public class RenegociacaoHelper {

    private BigDecimal codigoUsuario;
    private DadosRenegociacao dadosRenegociacao;
    private final Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();

    public void setCodigoUsuario(BigDecimal codigoUsuario) {
        this.codigoUsuario = codigoUsuario;
    }

    public void setDadosRenegociacao(DadosRenegociacao dadosRenegociacao) {
        this.dadosRenegociacao = dadosRenegociacao;
    }

    public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
        return liberacoesSolicitadas;
    }

    /**
     * Renegotiates the original titles into the installments of the renegotiation data. Only a
     * renegotiation that saves its installments (gravarParcelas) is part of the stand-in.
     */
    public void renegociar(Collection<PersistentLocalEntity> titulosOriginais, boolean gravarParcelas) throws Exception {
        if (!gravarParcelas) {
            throw new UnsupportedOperationException("Renegociação sem gravar as parcelas não disponível no stand-in do host.");
        }
        DadosRenegociacao dados = dadosRenegociacao;
        if (dados == null) {
            throw new Exception("Dados da renegociação não informados.");
        }
        if (dados.getTitParcelados().isEmpty()) {
            throw new Exception("Renegociação sem parcelas.");
        }
        Set<BigDecimal> originaisInformados = new HashSet<BigDecimal>();
        for (DadosRenegociacao.Financeiro original : dados.getTitOriginais()) {
            originaisInformados.add(original.getNufin());
        }

        BigDecimal nuReneg = dados.getNureneg();
        if (nuReneg == null || nuReneg.signum() == 0) {
            nuReneg = NumeracaoFinanceiro.proximo("TGFFIN", "NURENEG");
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        for (PersistentLocalEntity titulo : titulosOriginais) {
            DynamicVO finVO = (DynamicVO) titulo.getValueObject();
            BigDecimal nuFin = finVO.asBigDecimal("NUFIN");
            if (!originaisInformados.contains(nuFin)) {
                throw new Exception(String.format("Financeiro %s não consta nos títulos originais da renegociação.", nuFin));
            }
            if (finVO.asTimestamp("DHBAIXA") != null) {
                throw new Exception(String.format("Financeiro %s já está baixado e não pode ser renegociado.", nuFin));
            }
            if (finVO.asBigDecimal("NURENEG") != null && finVO.asBigDecimal("NURENEG").signum() != 0) {
                throw new Exception(String.format("Financeiro %s já pertence à renegociação %s.", nuFin, finVO.asBigDecimal("NURENEG")));
            }
        }

        for (DynamicVO parcelaVO : dados.getTitParcelados()) {
            parcelaVO.setProperty("NURENEG", nuReneg);
            dwfEntityFacade.createEntity("Financeiro", (EntityVO) parcelaVO);
        }
        for (PersistentLocalEntity titulo : titulosOriginais) {
            DynamicVO finVO = (DynamicVO) titulo.getValueObject();
            finVO.setProperty("NURENEG", nuReneg);
            finVO.setProperty("RECDESP", BigDecimal.ZERO);
            titulo.setValueObject((EntityVO) finVO);
        }
        dados.setNureneg(nuReneg);
    }
}
