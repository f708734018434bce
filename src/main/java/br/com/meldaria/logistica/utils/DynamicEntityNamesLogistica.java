/*
 * Holds string constants that name dynamic entities, so code can refer to each entity through a
 * compile-time constant instead of repeating the literal. Each value is the constant's name
 * written in mixed case without underscores. The values fall into a first group with the Tms
 * prefix and a second with the Tcf prefix. Nothing else is declared, so the interface only
 * supplies these values to classes that reference or implement it.
 */
package br.com.meldaria.logistica.utils;

import java.io.Serializable;

/**
 * Fields in an interface are implicitly public, static and final, so any class implementing this
 * interface can use the names unqualified.
 */
public interface DynamicEntityNamesLogistica extends Serializable {

    /**
     * Because these are compile-time constant strings, Java inlines their values into referencing
     * classes, and a changed value takes effect there only after those classes are recompiled.
     */
    String TMS_CONF_AVERBACAO = "TmsConfAverbacao";
    String TMS_HIST_AVERBACAO = "TmsHistAverbacao";
    String TMS_COMPOSICAO = "TmsComposicao";
    String TMS_COMPOSICAO_CTE = "TmsComposicaoCte";
    String TMS_CONFIGURACAO = "TmsConfiguracao";
    String TMS_HISTORICO_KM = "TmsHistoricoKm";
    String TMS_PEDIDO = "TmsPedido";
    String TMS_ROTEIRO = "TmsRoteiro";
    String TMS_FECHAMENTO_VIAGEM = "TmsFechamentoViagem";
    String TMS_AFRETAMENTO = "TmsAfretamento";
    String TMS_ITENS_AFRETAMENTO = "TmsItensAfretamento";
    String TMS_TIPO_COBRANCA_AFRETAMENTO = "TmsTipoCobrancaAfretamento";
    String TMS_PAGAMENTO_AFRETAMENTO = "TmsPagamentoAfretamento";
    String TMS_MENSAGENS_REPOM = "TmsMensagensRepom";
    String TMS_TIPO_RODADO = "TmsTipoRodado";
    String TMS_CONFIG_EMPRESAS = "TmsConfigEmpresas";
    String TMS_CONFIGURACOES_TOP = "TmsConfiguracoesTop";
    String TMS_NOTAS = "TmsNotas";
    String TMS_ITENS_NOTA = "TmsItensNota";
    String TMS_ORDEM_CARREGAMENTO = "TmsOrdemCarregamento";
    String TMS_CALL_CENTER = "TmsCallCenter";
    String TMS_CTE_ORIGEM = "TmsCteOrigem";
    String TMS_TABELA_FRETE = "TmsTabelaFrete";
    String TMS_TABELA_PRECOS = "TmsTabelaPrecos";
    String TMS_TABELA_FRETE_DISTRIBUICAO = "TmsTabelaFreteDistribuicao";
    String TMS_FAIXAS_ADICIONAL_ENTREGA = "TmsFaixasAdicionalEntrega";
    String TMS_FAIXA_PESO_TABELA_FRETE = "TmsFaixaPesoTabelaFrete";
    String TMS_CTE_ORDEM_CARREGAMENTO = "TmsCteOrdemCarregamento";
    String TMS_TIPO_VEICULO = "TmsTipoVeiculo";
    String TMS_VALORES_ADIC_TABELA_FRETE = "TmsValoresAdicTabelaFrete";
    String TMS_CANHOTO = "TmsCanhoto";
    String TMS_RATEIO_ITEM_VEICULO = "TmsRateioItemVeiculo";
    String TMS_OCORRENCIA_CTE = "TmsOcorrenciaCte";
    String TMS_OCORRENCIAS_CALL_CENTER = "TmsOcorrenciasCallCenter";
    String TMS_QUEBRA_PRODUTO = "TmsQuebraProduto";
    String TMS_MARCA_VEICULO = "TmsMarcaVeiculo";
    String TMS_MODELO_VEICULO = "TmsModeloVeiculo";
    String TMS_FAIXA_VOLUME_TABELA_FRETE = "TmsFaixaVolumeTabelaFrete";
    String TMS_FAIXA_QTD_ENTREGAS = "TmsFaixaQtdEntregas";
    String TMS_ROTAS_TABELA_FRETE = "TmsRotasTabelaFrete";
    String TMS_CARTOES_PARCEIRO = "TmsCartoesParceiro";
    String TMS_CONTAS_PARCEIRO = "TmsContasParceiro";
    String TMS_IMPOSTOS_AFRETAMENTO = "TmsImpostosAfretamento";
    /**
     * The value keeps the upper-case MDFe spelling, so any lookup by literal must match that case
     * exactly rather than the usual one-capital pattern.
     */
    String TMS_HISTORICO_MDFE = "TmsHistoricoMDFe";
    String TMS_HISTORICO_COMPOSICAO = "TmsHistoricoComposicao";
    String TMS_TIPO_CARROCERIA = "TmsTipoCarroceria";
    String TMS_EMISSOR_PEDAGIO = "TmsEmissorPedagio";
    String TMS_ACERTO_ABASTECIMENTO = "TmsAcertoAbastecimento";
    /**
     * Unlike its neighbours, this value starts with View rather than Tms, even though it sits in
     * the Tms group.
     */
    String VIEW_VMS_FINANCEIROS_FECHAMENTO = "ViewVmsFinanceirosFechamento";
    /**
     * Entries follow no alphabetical order, so a new name can be appended at the end of its group.
     */
    String TMS_AGENDADOR_PROCEDA = "TmsAgendadorProceda";

    //Gestao de Frotas
    String TCF_CADASTRO_PNEU = "TcfCadastroPneu";
    /**
     * From here on every value starts with Tcf, matching the TCF_ constant prefix.
     */
    String TCF_CONFIGURACAO = "TcfConfiguracao";
    String TCF_ITEM_PNEU = "TcfItemPneu";
    String TCF_HISTORICO_MOVIMENT_PNEU = "TcfHistoricoMovimentPneu";
    String TCF_TOP_TRANSFERENCIA_PNEUS = "TcfTopTransferenciaPneus";
    String TCF_ORDEM_SERVICO = "TcfOrdemServico";
    String TCF_PRODUTOS = "TcfProdutos";
    String TCF_SERVICOS = "TcfServicos";
    String TCF_ABASTECIMENTO = "TcfAbastecimento";
    String TCF_ITEM_ABASTECIMENTO = "TcfItemAbastecimento";
    String TCF_MANUTENCAO_VEICULO = "TcfManutencaoVeiculo";
    String TCF_MANUTENCAO_SERVICO = "TcfManutencaoServico";
    String TCF_EIXO = "TcfEixo";
    String TCF_POSICAO = "TcfPosicao";
    String TCF_CONTROLE_PORTARIA = "TcfControlePortaria";
    String TCF_PLANO_MANUTENCAO = "TcfPlanoManutencao";
    String TCF_VIDAS_PNEU = "TcfVidasPneu";
    String TCF_COMBUSTIVEL = "TcfCombustivel";
    String TCF_MOD_CHECK_LIST = "TcfModCheckList";
    String TCF_TIPO_CHECK_LIST = "TcfTipoCheckList";
    String TCF_ITEM_CHECK_LIST = "TcfItemCheckList";


}
