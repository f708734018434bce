package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.PamcardHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {

	public void emitirContratoPamcard() throws Exception {
 		JapeSession.SessionHandle hnd = null;
 		try {
 
 			hnd = JapeSession.open();
 
 			ServiceContext ctx = ServiceContext.getCurrent();
 			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
 
 			// NF-e session is restarted and opened here so the certificate chosen later by
 			// AssinadorNFe applies to the HTTPS call. The finally block closes it again.
 			SanNFe.getInstance().setReStart();
 			SanNFe.getInstance();
 			SanNFeSession.init();
 			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
 			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
 			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
 			BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
 
 			// Session property set before any entity is loaded or changed here; every later find
 			// and write in this method runs with it.
 			JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
 
 			PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] { codEmp, ordemCarga, codAft });
 			DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

 			// Only a charter in CONFIRMADO status can get a contract.
 			if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
 				throw new Exception("O afretamento deve estar confirmado.");
 			}

 			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
 			// With per-company configuration on, the first company configuration row replaces the
 			// general one. Every later config field is read from that row.
 			if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
 				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
 				if (configsEmpresa.size() == 0) {
 					throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
 				}
 				configVO = (DynamicVO) configsEmpresa.iterator().next();
 			}

 			if (configVO.asBigDecimal("CODEMP") == null) {
 				throw new Exception("Não foi configurada a empresa que será utilizado nas integrações com a Pamcard. Verifique a tela de TMS->Configurações.");
 			}

 			Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE }));
 			boolean possuiFinanceiroAdiantamento = false;
 			if (itensAfretamentoAdiantamento.size() > 0) {
 				for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
 					if (itemAftVO.asBigDecimal("NUFIN") != null) {
 						possuiFinanceiroAdiantamento = true;
 						break;
 					}
 				}
 			}

 			// The advance financial entry is required only when the configuration demands it and
 			// there is a positive advance value. Any one item with NUFIN is enough.
 			if ("S".equals(configVO.asString("EXIGEFINAFRE")) && !possuiFinanceiroAdiantamento && afretamentoVO.asDouble("VLRADIANT") > 0) {
 				throw new Exception("Não será possível realizar o pagamento pelo Pamcard, pois não foi localizado o financeiro de adiantamento. Para fazer o pagamento pelo Pamcard o Veículo deve ser de Terceiros.");
 			}

 			Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.SALDO_FRETE }));
 			boolean possuiFinanceiroSaldo = false;
 			if (itensAfretamentoSaldo.size() > 0) {
 				for (DynamicVO itemAftVO : itensAfretamentoSaldo) {
 					if (itemAftVO.asBigDecimal("NUFIN") != null) {
 						possuiFinanceiroSaldo = true;
 						break;
 					}
 				}
 			}

 			// Same rule for the balance: a positive balance needs at least one balance item with a
 			// financial entry when EXIGEFINAFRE is "S".
 			if ("S".equals(configVO.asString("EXIGEFINAFRE")) && !possuiFinanceiroSaldo && afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
 				throw new Exception("Não será possível realizar o pagamento pelo Pamcard, pois não foi localizado o financeiro de saldo. Para fazer o pagamento pelo Pamcard o Veículo deve ser de Terceiros.");
 			}

 			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
 			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
 			if (veiculoVO.asString("CODTIPRD") == null) {
 				throw new Exception(String.format("Não será possível realizar o pagamento pelo Pamcard, pois não foi preenchido o campo 'Tipo de Rodado' para o Veículo %s-%s.", veiculoVO.asBigDecimal("CODVEICULO"), veiculoVO.asString("PLACA")));
 			}
 			DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", veiculoVO.asString("CODTIPRD"));
 			if (ordemCargaVO.asBigDecimal("CODPARCPROPANTT") == null) {
 				throw new Exception("Não foi preenchido o campo Parceiro ANTT na tela da Viagem.");
 			}
 			DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
 			DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
 			BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
 			// containsProperty is checked first because the company-specific row may not have this
 			// column.
 			if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
 				codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
 			}

 			DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);

 			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[] { veiculoVO.asBigDecimal("CODVEICULO") }));
 			if (composicoes.size() == 0) {
 				throw new Exception(String.format("Não foi localizado a composição para o Veículo %s. Configure este veículo na tela Composição de Veículos antes.", veiculoVO.asBigDecimal("CODVEICULO")));
 			}
 			// Only the first composition of the vehicle is used; its Pamcard category has priority
 			// over the wheel type category.
 			DynamicVO composicaoVO = (DynamicVO) composicoes.iterator().next();

 			// LinkedHashMap keeps insertion order, so fields go into the request in the order they
 			// are added below. The count keys (".qtde") follow the items they count.
 			Map<String, String> fields = new LinkedHashMap<String, String>();
 			String tipoTransportador = ordemCargaVO.asString("TIPOTRANSPORTADOR");
 			// For these carrier types, an existing freight letter blocks CIOT issuing.
 			if (("CTC".equals(tipoTransportador) || "ETCTAC".equals(tipoTransportador)) && (afretamentoVO.asBigDecimal("NUMCARTAFRETE") != null)) {
 				throw new Exception("Não será possível emitir CIOT, pois já foi gerado a Carta Frete.");
 			}

 			// A positive CODPGTO means a contract was already issued for this charter, so a second
 			// contract is refused. This check runs before the payment row is created.
 			if (afretamentoVO.asInt("CODPGTO") > 0) {
 				throw new Exception("Contrato já emitido para este afretamento.");
 			}

 			DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
 			pagamentoPamcardVO.setProperty("TIPO", "CP");
 			pagamentoPamcardVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
 			pagamentoPamcardVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
 			pagamentoPamcardVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
 			pagamentoPamcardVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));

 			// The payment row is created before the request is sent so its generated CODIGO can go
 			// out as viagem.id.cliente. If the call or the response then fails, this row stays
 			// without IDCONTRATO.
 			PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento",(EntityVO) pagamentoPamcardVO);
 			pagamentoPamcardVO = (DynamicVO) persistentPamcard.getValueObject();
 			fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC")); // se não tiver a empresa certificada utilizar a empresa do configuracoes
 			fields.put("viagem.id.cliente", String.valueOf(pagamentoPamcardVO.asInt("CODIGO")));
 			fields.put("viagem.contrato.numero", String.valueOf(afretamentoVO.asInt("CODAFT")));
 			// Unit document type "1" is sent with the CNPJ of the requesting company, not the
 			// certificate company.
 			if ("S".equals(configVO.asString("EMPVIAGEMUNIDADE"))) {
 				DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
 				fields.put("viagem.unidade.documento.tipo", "1");
 				fields.put("viagem.unidade.documento.numero", empresaVO.asString("CGC"));
 			}

 			int qtdFavorecidos = 1;
 			if (afretamentoVO.asString("TIPOFAVORECIDOSALDO") == null) {
 				throw new Exception("Não foi localizado o favorecido para o pagamento do saldo do frete.");
 			}

 			// Two payees are sent when the balance payee type differs from a non-null advance
 			// payee type, or when the balance payee type is "3". Otherwise only the ANTT owner
 			// goes out. qtdFavorecidos ends as 1 or 2.
 			if (!afretamentoVO.asString("TIPOFAVORECIDOSALDO").equals(StringUtils.getNullAsEmpty(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) && afretamentoVO.asString("TIPOFAVORECIDOADIANT") != null) {

 				// Owner is always payee 1 with type "1". The driver, with type "3", is added as
 				// payee 2 only in the two-payee cases.
 				PamcardHelper.addFavorecido(dwfEntityFacade, configVO, fields, "1", proprietarioAnttVO, qtdFavorecidos, afretamentoVO);
 				qtdFavorecidos++;
 				PamcardHelper.addFavorecido(dwfEntityFacade, configVO, fields, "3", motoristaVO, qtdFavorecidos, afretamentoVO);

 			} else if ("3".equals(afretamentoVO.asString("TIPOFAVORECIDOSALDO"))) {

 				PamcardHelper.addFavorecido(dwfEntityFacade, configVO, fields, "1", proprietarioAnttVO, qtdFavorecidos, afretamentoVO);
 				qtdFavorecidos++;
 				PamcardHelper.addFavorecido(dwfEntityFacade, configVO, fields, "3", motoristaVO, qtdFavorecidos, afretamentoVO);

 			} else {

 				PamcardHelper.addFavorecido(dwfEntityFacade, configVO, fields,"1", proprietarioAnttVO, qtdFavorecidos, afretamentoVO);

 			}

 			// Count must match how many favorecido blocks addFavorecido wrote, since each block is
 			// numbered by qtdFavorecidos.
 			fields.put("viagem.favorecido.qtde", String.valueOf(qtdFavorecidos));

 			// A single vehicle is always sent, numbered 1.
 			int qtdVeiculos = 1;
 			fields.put("viagem.veiculo" + qtdVeiculos + ".placa", veiculoVO.asString("PLACA"));
 			fields.put("viagem.veiculo" + qtdVeiculos + ".rntrc", veiculoVO.asString("ANTT"));

 			fields.put("viagem.veiculo.qtde", String.valueOf(qtdVeiculos));
 			if (StringUtils.isNotEmpty(composicaoVO.asString("CODCATEGPAMCARD"))) {
 				fields.put("viagem.veiculo.categoria", composicaoVO.asString("CODCATEGPAMCARD"));
 			} else if (StringUtils.isNotEmpty(tipoRodadoVO.asString("CODCATEG"))) {
 				fields.put("viagem.veiculo.categoria", tipoRodadoVO.asString("CODCATEG"));
 			} else {
 				throw new Exception("Não foi informado a 'Categoria do Veículo Pamcard' na Composição do Veículo.");
 			}

 			String dataSaida = null;
 			// Departure is sent only when it is after today (by date only). A past or missing
 			// departure date is replaced by today's date.
 			if (StringUtils.isNotEmpty(ordemCargaVO.asTimestamp("DHSAIDA")) && TimeUtils.compareOnlyDates(ordemCargaVO.asTimestamp("DHSAIDA"), TimeUtils.getNow()) > 0) {
 				dataSaida = TimeUtils.formataDDMMYYYY(ordemCargaVO.asTimestamp("DHSAIDA"));
 			} else {
 				dataSaida = TimeUtils.formataDDMMYYYY(TimeUtils.getNow());
 			}

 			// Expected arrival is required because it is sent as the trip end date.
 			if (StringUtils.isEmpty(ordemCargaVO.asTimestamp("DHPREVCGD"))) {
 				throw new Exception("Para emitir o contrato com a Pamcard é necessário informar a data de previsão de chegada.");
 			}

 			fields.put("viagem.data.partida", dataSaida);
 			fields.put("viagem.data.termino", TimeUtils.formataDDMMYYYY(ordemCargaVO.asTimestamp("DHPREVCGD")));

 			String codIbgeOrigem = null;
 			String codIbgeDestino = null;
 			String cepOrigem = null;
 			String cepDestino = null;
 			BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCREM");
 			BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");
 			BigDecimal distanciaPercorrida = ordemCargaVO.asBigDecimalOrZero("DISTANCIA");

 			// Base filter for the trip's documents. It keeps notes linked to a CT-e of this
 			// company and load order whose CT-e status is A or S, or whose operation type is
 			// configured for routing and either allows unconfirmed notes or has status L. The
 			// extra partner filters below are appended to it.
 			String strWhereBaseComposicao = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND " +
 												  "(this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L')))) ";

 			Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao, new Object[] { codEmp, ordemCarga }));
 			if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDORIGEM"))) {
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
 				if (cidadeVO.asInt("CODMUNFIS") > 0) {
 					codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
 				}
 			}

 			// The manifest city is used only when exactly one document is found; with none or
 			// several, the origin cannot be inferred and stays null.
 			if (codIbgeOrigem == null && composicaoManifesto.size() == 1) {
 				DynamicVO cabVO = (DynamicVO) composicaoManifesto.iterator().next();
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", cabVO.asBigDecimalOrZero("CODCIDINICTE"));
 				if (cidadeVO.asInt("CODMUNFIS") > 0) {
 					codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
 				}
 			}

 			if (codIbgeOrigem == null) {
 				throw new Exception("Não foi localizado a cidade de origem ou o campo 'Mun. domicílio fiscal' não foi configurado.");
 			}

 			if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDDESTINO"))) {
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
 				if (cidadeVO.asInt("CODMUNFIS") > 0) {
 					codIbgeDestino = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
 				}
 			}

 			// Same rule as for origin: the destination city is taken from the CT-e only when it is
 			// the single document in the manifest.
 			if (codIbgeDestino == null && composicaoManifesto.size() == 1) {
 				DynamicVO cabVO = (DynamicVO) composicaoManifesto.iterator().next();
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", cabVO.asBigDecimalOrZero("CODCIDFIMCTE"));
 				if (cidadeVO.asInt("CODMUNFIS") > 0) {
 					codIbgeDestino = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
 				}
 			}

 			if (codIbgeDestino == null) {
 				throw new Exception("Não foi localizado a cidade de destino no manifesto ou o campo 'Mun. domicílio fiscal' não foi configurado.");
 			}

 			// When no sender partner is set on the trip, the origin partner is looked up among the
 			// trip's documents: first a consignee in the origin city, then a sender in that city.
 			// The first match wins.
 			if (codParcOrigem == null) {
 				if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") == null) {
 					throw new Exception("Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem.");
 				}
 				Collection<DynamicVO> composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDORIGEM") }));
 				if (composicaoManifesto2.size() > 0) {
 					DynamicVO notaVO = (DynamicVO) composicaoManifesto2.iterator().next();
 					codParcOrigem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
 				}
 				if (codParcOrigem == null) {
 					composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDORIGEM") }));
 					if (composicaoManifesto2.size() > 0) {
 						DynamicVO notaVO = (DynamicVO) composicaoManifesto2.iterator().next();
 						codParcOrigem = notaVO.asBigDecimal("CODPARCREMETENTE");
 					}
 				}
 			}

 			// At this point every lookup failed. The error names the origin city so the user can
 			// fix the sender or the city.
 			if (codParcOrigem == null) {
 				if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") == null) {
 					throw new Exception("Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem.");
 				}
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
 				throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. Por favor verifique o remetente ou a cidade de origem.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
 			}

 			DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcOrigem);
 			cepOrigem = parceiroRemetenteVO.asString("CEP");

 			// Destination partner uses zero instead of null (asBigDecimalOrZero), so emptiness is
 			// tested as value 0. The redispatch partner in the destination city is tried first,
 			// then the recipient.
 			if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
 				if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") == null) {
 					throw new Exception("Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem.");
 				}

 				Collection<DynamicVO> composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO") }));
 				if (composicaoManifesto2.size() > 0) {
 					DynamicVO novaVO = (DynamicVO) composicaoManifesto2.iterator().next();
 					codParcDestino = novaVO.asBigDecimal("CODPARCREDESPACHO");
 				}
 				if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
 					composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO") }));
 					if (composicaoManifesto2.size() > 0) {
 						DynamicVO novaVO = (DynamicVO) composicaoManifesto2.iterator().next();
 						codParcDestino = novaVO.asBigDecimal("CODPARCDEST");
 					}
 				}
 			}

 			if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
 				if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") == null) {
 					throw new Exception("Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem.");
 				}
 				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
 				throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
 			}

 			DynamicVO parceiroDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDestino);
 			cepDestino = parceiroDestinoVO.asString("CEP");

 			// Distance comes from the trip, then from the route, then from the partner-to-partner
 			// route table. intValue() truncates, so 0.9 km counts as zero and the next source is
 			// tried.
 			if (distanciaPercorrida.intValue() == 0 && ordemCargaVO.asInt("CODROTA") > 0) {
 				DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));
 				distanciaPercorrida = rotaVO.asBigDecimalOrZero("DISTANCIA");
 			}

 			if (distanciaPercorrida.intValue() == 0 && codParcOrigem != null && codParcDestino != null) {
 				Collection<DynamicVO> distancias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RotaCarga", "this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[] { codParcOrigem, codParcDestino }));
 				if (distancias.size() > 0) {
 					DynamicVO distanciaVO = (DynamicVO) distancias.iterator().next();
 					distanciaPercorrida = distanciaVO.asBigDecimalOrZero("DISTANCIA");
 				}
 			}

 			// Distance is left out when every source gave less than 1 km.
 			if (distanciaPercorrida.intValue() > 0) {
 				fields.put("viagem.distancia.km", distanciaPercorrida.toString());
 			}

 			fields.put("viagem.origem.cidade.ibge", codIbgeOrigem);
 			fields.put("viagem.origem.cidade.cep", cepOrigem);
 			fields.put("viagem.destino.cidade.ibge", codIbgeDestino);
 			fields.put("viagem.destino.cidade.cep", cepDestino);

 			// Intermediate stops are sent only when the charter asks for them. Mode "R" uses the
 			// route sequence and "N" uses the trip notes; any other mode sends none.
 			if ("S".equals(afretamentoVO.asString("USARPONTOSINTERMEDIARIOS"))) {
 				if ("R".equals(configVO.asString("TIPOENTREGAPAMCARD"))) { // Rota
 					if (ordemCargaVO.asInt("CODROTA") > 0) {

 						int qtdPontos = 0;
 						FinderWrapper finderPontos = new FinderWrapper("SequenciaEntrega", "this.CODROTA = ?", new Object[] {ordemCargaVO.asBigDecimal("CODROTA")});
 						finderPontos.setOrderBy("this.SEQUENCIA");
 						Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderPontos);
 						for (DynamicVO sequenciaVO : sequenciaEntrega) {
 							qtdPontos++;
 							DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", sequenciaVO.asBigDecimal("CODCID"));
 							if (StringUtils.isNotEmpty(cidadeVO.asString("CEPCID"))) {
 								fields.put("viagem.ponto" + qtdPontos + ".cidade.cep", cidadeVO.asString("CEPCID"));
 							}
 							fields.put("viagem.ponto" + qtdPontos + ".cidade.nome", cidadeVO.asString("NOMECID"));
 							fields.put("viagem.ponto" + qtdPontos + ".estado.nome", cidadeVO.asString("UnidadeFederativa.DESCRICAO"));
 							fields.put("viagem.ponto" + qtdPontos + ".pais.nome", cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
 							fields.put("viagem.ponto" + qtdPontos + ".cidade.ibge", StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS")));

 							// Coordinates are sent only for toll type "T" and only when both
 							// latitude and longitude are filled.
 							if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) && StringUtils.isNotEmpty(cidadeVO.asString("LONGITUDE")) && StringUtils.isNotEmpty(cidadeVO.asString("LATITUDE"))) {
 								fields.put("viagem.ponto" + qtdPontos + ".cidade.latitude", cidadeVO.asString("LATITUDE"));
 								fields.put("viagem.ponto" + qtdPontos + ".cidade.longitude", cidadeVO.asString("LONGITUDE"));
 							}
 						}
 						// Stop count is written even when the route has no sequence, in which case
 						// it is "0".
 						fields.put("viagem.ponto.qtde", String.valueOf(qtdPontos));
 					}
 				} else if ("N".equals(configVO.asString("TIPOENTREGAPAMCARD"))) { // Notas
 					int qtdPontos = 0;
 					FinderWrapper finderEntregas = new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[] {ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")});
 					finderEntregas.setOrderBy("SEQENTREGA");
 					Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderEntregas);
 					// List of recipients already added as stops, so several notes for the same
 					// recipient give one stop. Stops follow the first occurrence in SEQENTREGA
 					// order.
 					Collection<BigDecimal> parceirosIncluidos = new ArrayList<BigDecimal>();
 					for (DynamicVO notaVO : sequenciaEntrega) {
 						if (!parceirosIncluidos.contains(notaVO.asBigDecimal("CODPARCDEST"))) {
 							parceirosIncluidos.add(notaVO.asBigDecimal("CODPARCDEST"));
 							qtdPontos++;
 							DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));
 							DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");

 							fields.put("viagem.ponto" + qtdPontos + ".cidade.cep", parceiroVO.asString("CEP"));
 							fields.put("viagem.ponto" + qtdPontos + ".cidade.nome", cidadeVO.asString("NOMECID"));

 							fields.put("viagem.ponto" + qtdPontos + ".estado.nome", cidadeVO.asString("UnidadeFederativa.DESCRICAO"));
 							fields.put("viagem.ponto" + qtdPontos + ".pais.nome", cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
 							fields.put("viagem.ponto" + qtdPontos + ".cidade.ibge", StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS")));

 							if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) && StringUtils.isNotEmpty(cidadeVO.asString("LONGITUDE")) && StringUtils.isNotEmpty(cidadeVO.asString("LATITUDE"))) {
 								fields.put("viagem.ponto" + qtdPontos + ".cidade.latitude", cidadeVO.asString("LATITUDE"));
 								fields.put("viagem.ponto" + qtdPontos + ".cidade.longitude", cidadeVO.asString("LONGITUDE"));
 							}
 						}
 					}
 					fields.put("viagem.ponto.qtde", String.valueOf(qtdPontos));
 				}
 			}

 			// The toll block is sent only when a toll payee type is set. Card payment "P" also
 			// requires a card number, and tag payment "T" requires the tag issuer.
 			if (StringUtils.isNotEmpty(afretamentoVO.asString("TIPOFAVORECIDOPEDAGIO"))) {
 				if ("P".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
 					fields.put("viagem.pedagio.solucao.id", "5");
 					if (StringUtils.isEmpty(afretamentoVO.asString("NROCARTAOPEDAGIO"))) {
 						throw new Exception("Não foi informado o nro do cartão para pagar o pedágio.");
 					}
 					fields.put("viagem.pedagio.cartao.numero", afretamentoVO.asString("NROCARTAOPEDAGIO"));
 				} else if ("S".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
 					fields.put("viagem.pedagio.solucao.id", "4");
 				} else if ("DB".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
 					fields.put("viagem.pedagio.solucao.id", "1");
 				} else if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {
 					fields.put("viagem.pedagio.solucao.id", "6");
 					if (afretamentoVO.asBigDecimal("CODEMISORPED") == null) {
 						throw new Exception("Para emitir o vale pedágio pela Pamcard, será necessário preencher o Emissor da tag do pedágio.");
 					}
 					fields.put("viagem.pedagio.tag.emissor.id", afretamentoVO.asBigDecimal("CODEMISORPED").toString());
 				}

 				if (!"S".equals(afretamentoVO.asString("ROTEIRIZAR"))) {
 					// The toll value is sent only when routing is not requested ("S"). Type 8
 					// items are summed, and a zero total stops the emission.
 					Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = 8", new Object[] { codEmp, ordemCarga, codAft }));
 					BigDecimal valorPedagio = BigDecimal.ZERO;
 					for (DynamicVO pedagioVO : itensAfretamento) {
 						valorPedagio = valorPedagio.add(pedagioVO.asBigDecimalOrZero("VALOR"));
 					}
 					// Example: items of 12.50 and 7.50 give 20.00, which is sent as "20.00". Items
 					// that add up to 0 are rejected.
 					if (valorPedagio.doubleValue() == 0) {
 						throw new Exception("Foi informado as informações para fazer o pagamento do pedágio à Pamcard, mas não foi encontrado o item Vale pedágio.");
 					}
 					fields.put("viagem.pedagio.valor", BigDecimalUtil.getRounded(valorPedagio, 2).toString());
 				}

 				fields.put("viagem.pedagio.roteirizar.tipo", "1");
 				// Empty flags are sent as "N".
 				fields.put("viagem.pedagio.roteirizar", StringUtils.isEmpty(afretamentoVO.asString("ROTEIRIZAR")) ? "N" : afretamentoVO.asString("ROTEIRIZAR"));
 				fields.put("viagem.pedagio.status.id", "2");
 				fields.put("viagem.pedagio.idavolta", StringUtils.isEmpty(afretamentoVO.asString("PEDAGIOIDAVOLTA")) ? "N" : afretamentoVO.asString("PEDAGIOIDAVOLTA"));
 			}

 			DynamicVO prodPredominanteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", ordemCargaVO.asBigDecimal("CODPROD"));
 			// Nature and cargo type of the main product are required; per-document nature is
 			// optional and is sent only when positive.
 			if (prodPredominanteVO.asInt("CODNATPAMCARD") == 0) {
 				throw new Exception(String.format("O campo 'Natureza do Produto Pamcard' no produto predomintante %s deve ser informado.", prodPredominanteVO.asBigDecimal("CODPROD")));
 			}
 			if (StringUtils.isEmpty(prodPredominanteVO.asString("TIPCARGAPAMCARD"))) {
 				throw new Exception(String.format("O campo 'Tipo de Carga Pamcard' no produto predomintante %s deve ser informado.", prodPredominanteVO.asBigDecimal("CODPROD")));
 			}
 			fields.put("viagem.carga.tipo", prodPredominanteVO.asString("TIPCARGAPAMCARD").trim());
 			// Nature code is left-padded to 4 digits, e.g. 12 becomes "0012". A value of 0 is
 			// rejected just above.
 			fields.put("viagem.carga.natureza", StringUtils.padl(String.valueOf(prodPredominanteVO.asInt("CODNATPAMCARD")), 4, '0'));
 			fields.put("viagem.carga.peso", BigDecimalUtil.getRounded(ordemCargaVO.asBigDecimalOrZero("PESOTOTAL"), 2).toString());

 			int qtdNotas = 0;
 			for (DynamicVO cteVO : composicaoManifesto) {
 				BigDecimal vlrMercadorias = BigDecimal.ZERO;
 				String tipoNf = null;
 				// Documents are numbered from 1 in the order of composicaoManifesto, the same set
 				// used to infer the cities.
 				qtdNotas++;
 				Collection<DynamicVO> configs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfiguracoesTop", "this.CODTIPOPER = ?", new Object[] { cteVO.asBigDecimal("CODTIPOPER") }));
 				if (configs.size() > 0) {
 					DynamicVO configTopVO = (DynamicVO) configs.iterator().next();
 					tipoNf = configTopVO.asString("TIPDOCPAMCARD");
 				}
 				// A document type set on the operation's configuration has priority. Without it,
 				// CT-e status A or S gives "5" and keeps the goods value at zero before the linked
 				// notes are added.
 				if (tipoNf != null) {
 					vlrMercadorias = cteVO.asBigDecimalOrZero("VLRNOTA");
 					fields.put("viagem.documento" + qtdNotas + ".tipo", tipoNf);
 				} else if ("A".equals(cteVO.asString("STATUSCTE")) || "S".equals(cteVO.asString("STATUSCTE"))) {
 					fields.put("viagem.documento" + qtdNotas + ".tipo", "5");
 				} else if ("A".equals(cteVO.asString("STATUSNFSE"))) {
 					vlrMercadorias = cteVO.asBigDecimalOrZero("VLRNOTA");
 					fields.put("viagem.documento" + qtdNotas + ".tipo", "6");
 				} else if ("A".equals(cteVO.asString("STATUSNFE"))) {
 					vlrMercadorias = cteVO.asBigDecimalOrZero("VLRNOTA");
 					fields.put("viagem.documento" + qtdNotas + ".tipo", "6");
 				} else {
 					vlrMercadorias = cteVO.asBigDecimalOrZero("VLRNOTA");
 					fields.put("viagem.documento" + qtdNotas + ".tipo", "7");
 				}

 				fields.put("viagem.documento" + qtdNotas + ".numero", String.valueOf(cteVO.asInt("NUMNOTA")));
 				fields.put("viagem.documento" + qtdNotas + ".serie", cteVO.asString("SERIENOTA"));
 				fields.put("viagem.documento" + qtdNotas + ".quantidade", "0.00");

 				// The product of the document falls back to the trip's main product.
 				BigDecimal codProduto = cteVO.asBigDecimal("CODPRODPRED");
 				if (codProduto == null) {
 					codProduto = ordemCargaVO.asBigDecimal("CODPROD");
 				}
 				if (codProduto != null) {
 					DynamicVO prodPredominanteCteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProduto);
 					if (prodPredominanteCteVO.asInt("CODNATPAMCARD") > 0) {
 						fields.put("viagem.documento" + qtdNotas + ".natureza", StringUtils.padl(String.valueOf(prodPredominanteCteVO.asInt("CODNATPAMCARD")), 4, '0'));
 					}
 				}

 				// Goods value is this document's own value (except in the CT-e case) plus the
 				// values of its linked notes. Example: 1000.00 plus linked notes of 250.00 and
 				// 50.00 gives "1300.00".
 				Collection<DynamicVO> notasConhecimento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));
 				for (DynamicVO notaCteVO : notasConhecimento) {
 					vlrMercadorias = vlrMercadorias.add(notaCteVO.asBigDecimalOrZero("VLRNOTA"));
 				}

 				fields.put("viagem.documento" + qtdNotas + ".mercadoria.valor", BigDecimalUtil.getRounded(vlrMercadorias, 2).toString());

 				int qtdPessoas = 0;
 				if (cteVO.asInt("CODPARCREMETENTE") > 0 || ordemCargaVO.asInt("CODPARCREM") > 0) {
 					qtdPessoas++;
 					DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", (cteVO.asInt("CODPARCREMETENTE") > 0 ? cteVO.asBigDecimal("CODPARCREMETENTE") : ordemCargaVO.asBigDecimal("CODPARCREM")));
 					fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".tipo", "1");
 					// A partner whose document is all zeros is replaced by the consignee, or the
 					// collection partner, when one is set. Otherwise the type entry is written
 					// without the partner details.
 					if ("00000000000000".equals(parceiroVO.asString("CGC_CPF"))) {
 						if (cteVO.asInt("CODPARCCONSIGNATARIO") > 0 || ordemCargaVO.asInt("CODPARCCOL") > 0) {
 							DynamicVO coletaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", (cteVO.asInt("CODPARCCONSIGNATARIO") > 0 ? cteVO.asBigDecimal("CODPARCCONSIGNATARIO") : ordemCargaVO.asBigDecimal("CODPARCCOL")));
 							PamcardHelper.addInforParceiro(dwfEntityFacade, configVO, fields, coletaVO, qtdNotas, qtdPessoas);
 						}
 					} else {
 						PamcardHelper.addInforParceiro(dwfEntityFacade, configVO, fields, parceiroVO, qtdNotas, qtdPessoas);
 					}
 				}

 				if (cteVO.asInt("CODPARCDEST") > 0 || ordemCargaVO.asInt("CODPARCDEST") > 0) {
 					qtdPessoas++;
 					DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", (cteVO.asInt("CODPARCDEST") > 0 ? cteVO.asBigDecimal("CODPARCDEST") : ordemCargaVO.asBigDecimal("CODPARCDEST")));
 					fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".tipo", "2");
 					if ("00000000000000".equals(parceiroVO.asString("CGC_CPF"))) {
 						if (cteVO.asInt("CODPARCREDESPACHO") > 0 || ordemCargaVO.asInt("CODPARCENT") > 0) {
 							DynamicVO entregaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", (cteVO.asInt("CODPARCREDESPACHO") > 0 ? cteVO.asBigDecimal("CODPARCREDESPACHO") : ordemCargaVO.asBigDecimal("CODPARCENT")));
 							PamcardHelper.addInforParceiro(dwfEntityFacade, configVO, fields, entregaVO, qtdNotas, qtdPessoas);
 						}
 					} else {
 						PamcardHelper.addInforParceiro(dwfEntityFacade, configVO, fields, parceiroVO, qtdNotas, qtdPessoas);
 					}
 				}

 				// A third person of type "3" is added when the note's partner is neither the
 				// sender nor the recipient. qtdPessoas is then 1 to 3.
 				if (cteVO.asInt("CODPARCREMETENTE") != cteVO.asInt("CODPARC") && cteVO.asInt("CODPARCDEST") != cteVO.asInt("CODPARC")) {
 					qtdPessoas++;
 					DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", cteVO.asBigDecimal("CODPARC"));
 					fields.put("viagem.documento" + qtdNotas + ".pessoafiscal" + qtdPessoas + ".tipo", "3");
 					PamcardHelper.addInforParceiro(dwfEntityFacade, configVO, fields, parceiroVO, qtdNotas, qtdPessoas);
 				}

 				fields.put("viagem.documento" + qtdNotas + ".pessoafiscal.qtde", String.valueOf(qtdPessoas));
 			}

 			fields.put("viagem.documento.qtde", String.valueOf(qtdNotas));

 			int qtdParcelas = 0;

 			// These checks run after the whole request has been built, but before any installment
 			// is written, so a missing payee stops the emission before the call.
 			if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") == null && afretamentoVO.asDouble("VLRADIANT") > 0) {
 				throw new Exception("Afretamento possui valor de adiantamento, mas não foi selecionado o favorecido do adiantamento.");
 			}

 			if (afretamentoVO.asString("TIPOFAVORECIDOSALDO") == null && afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
 				throw new Exception("Afretamento possui valor de saldo, mas não foi selecionado o favorecido do saldo.");
 			}

 			// Installments are numbered in order advance, fuel voucher, balance, counting only
 			// those present. For example, with no advance the fuel voucher becomes parcela1.
 			if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") != null && afretamentoVO.asDouble("VLRADIANT") > 0) {
 				qtdParcelas++;
 				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo", "1");
 				fields.put("viagem.parcela" + qtdParcelas + ".valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRADIANT"), 2).toString());
 				fields.put("viagem.parcela" + qtdParcelas + ".subtipo", "1");
 				fields.put("viagem.parcela" + qtdParcelas + ".data", TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));
 				fields.put("viagem.parcela" + qtdParcelas + ".favorecido.tipo.id", afretamentoVO.asString("TIPOFAVORECIDOADIANT"));
 				fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente", "2");
 				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
 			}

 			// The fuel voucher uses the advance payee and sends the configured charge type as
 			// numero.cliente, which is what ties it to the item skipped in the freight loop.
 			if (afretamentoVO.asDouble("VLRVALEABASTE") > 0) {
 				if (configVO.asBigDecimal("CODTIPCOBVALEABAST") == null) {
 					throw new Exception("Para utilizar o vale abastecimento é necessário configurar o campo 'Tipo Cobrança p/ Vale Abastecimento' na tela Configuração TMS.");
 				}

 				if (afretamentoVO.asString("TIPOFAVORECIDOADIANT") == null) {
 					throw new Exception("Para utilizar o vale abastecimento é necessário configurar o campo 'Tipo Favorecido' do Adiantamento.");
 				}

 				qtdParcelas++;
 				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo", "1");
 				fields.put("viagem.parcela" + qtdParcelas + ".valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRVALEABASTE"), 2).toString());
 				fields.put("viagem.parcela" + qtdParcelas + ".subtipo", "5");
 				fields.put("viagem.parcela" + qtdParcelas + ".data", TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));
 				fields.put("viagem.parcela" + qtdParcelas + ".favorecido.tipo.id", afretamentoVO.asString("TIPOFAVORECIDOADIANT"));
 				fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente", configVO.asBigDecimal("CODTIPCOBVALEABAST").toString());
 				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
 			}

 			if (afretamentoVO.asString("TIPOFAVORECIDOSALDO") != null && afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
 				qtdParcelas++;
 				fields.put("viagem.parcela" + qtdParcelas + ".efetivacao.tipo", "1");
 				fields.put("viagem.parcela" + qtdParcelas + ".valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSALDOFRETE"), 2).toString());
 				fields.put("viagem.parcela" + qtdParcelas + ".subtipo", "3");
 				// Balance installment is dated 30 days from now, while advance and fuel voucher
 				// are dated today.
 				fields.put("viagem.parcela" + qtdParcelas + ".data", TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), 30, Calendar.DATE))));
 				fields.put("viagem.parcela" + qtdParcelas + ".favorecido.tipo.id", afretamentoVO.asString("TIPOFAVORECIDOSALDO"));
 				fields.put("viagem.parcela" + qtdParcelas + ".numero.cliente", "3");
 				fields.put("viagem.parcela" + qtdParcelas + ".status.id", "2");
 			}

 			fields.put("viagem.parcela.qtde", String.valueOf(qtdParcelas));
 			fields.put("viagem.frete.valor.bruto",BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2).toString());

 			int qtdItemFrete = 0;
 			// Only charge types above 3 with a nonzero value are sent as freight items. Type 8 is
 			// left out because the toll total is sent separately as viagem.pedagio.valor.
 			FinderWrapper finder = new FinderWrapper("TmsItensAfretamento","this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB > 3 AND this.CODTIPCOB <> 8 AND nullValue(this.VALOR, 0) <> 0", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") });
 			finder.setOrderBy("this.SEQUENCIA");
 			Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(finder);
 			for (DynamicVO itemAftVO : itensAfretamento) {
 				// Skipped here because the fuel voucher was already sent as its own installment;
 				// sending it as a freight item too would count it twice. Skipped items do not
 				// increase qtdItemFrete, so item numbers stay consecutive.
 				if (afretamentoVO.asDouble("VLRVALEABASTE") > 0 && configVO.asInt("CODTIPCOBVALEABAST") == itemAftVO.asInt("CODTIPCOB")) {
 					continue; // o item de Vale abastecimento ja foi incluido como parcela, por isso deve ser desconsiderado seu item de frete.
 				}
 				qtdItemFrete++;
 				DynamicVO tipoCobrancaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoCobrancaAfretamento", itemAftVO.asBigDecimal("CODTIPCOB"));
 				if (tipoCobrancaVO.asInt("CODITEMPAMCARD") == 0) {
 					throw new Exception(String.format("Não foi localizado o código do item no Pamcard informado no tipo de cobrança para o afretamento %s-%s", tipoCobrancaVO.asBigDecimal("CODTIPCOB"), tipoCobrancaVO.asString("DESCRICAO")));
 				}
 				fields.put("viagem.frete.item" + qtdItemFrete + ".tipo", tipoCobrancaVO.asBigDecimal("CODITEMPAMCARD").toString());
 				fields.put("viagem.frete.item" + qtdItemFrete + ".valor", BigDecimalUtil.getRounded(itemAftVO.asBigDecimalOrZero("VALOR"), 2).toString());
 			}
 			fields.put("viagem.frete.item.qtde", String.valueOf(qtdItemFrete));

 			fields.put("viagem.veiculo.altodesempenho.indicador", "N");
 			// The CIOT issuer client is sent only for the company's own vehicles with a customer
 			// partner on the trip. Document type "2" is used for individuals ("F") and "1"
 			// otherwise.
 			if ("S".equals(veiculoVO.asString("PROPRIO")) && ordemCargaVO.asBigDecimal("CODPARCCLI") != null) {
 				DynamicVO parceiroPagadorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCCLI"));
 				fields.put("viagem.ciot.emissor.cliente.documento.tipo", "F".equals(parceiroPagadorVO.asString("TIPPESSOA")) ? "2" : "1");
 				fields.put("viagem.ciot.emissor.cliente.documento.numero", parceiroPagadorVO.asString("CGC_CPF"));
 				// "&" in the name is replaced by "E" before sending. The general escaping in the
 				// loop below would otherwise turn it into an entity.
 				if ("R".equals(configVO.asString("CAMPONOMEPARCPAMC"))) {
 					fields.put("viagem.ciot.emissor.cliente.nome", StringUtils.getNullAsEmpty(parceiroPagadorVO.asString("RAZAOSOCIAL")).replaceAll("&", "E"));
 				} else {
 					fields.put("viagem.ciot.emissor.cliente.nome", StringUtils.getNullAsEmpty(parceiroPagadorVO.asString("NOMEPARC")).replaceAll("&", "E"));
 				}
 				if (StringUtils.isNotEmpty(parceiroPagadorVO.asString("RNTRC"))) {
 					fields.put("viagem.ciot.emissor.cliente.rntrc", parceiroPagadorVO.asString("RNTRC"));
 				}
 			}

 			StringBuilder xmlBody = new StringBuilder();
 			xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
 			xmlBody.append("   <soapenv:Header/>");
 			xmlBody.append("    <soapenv:Body>");
 			xmlBody.append("        <web:execute>");
 			xmlBody.append("            <arg0>");
 			xmlBody.append("                <context>InsertFreightContract</context>");

 			// Each map entry becomes one key/value pair. A null value is appended as the text
 			// "null".
 			for (Map.Entry<String, String> field : fields.entrySet()) {
 				// escapa os caracteres reservados do XML no valor
 				String value = field.getValue() == null ? null : field.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
 				xmlBody.append("            <fields>");
 				xmlBody.append("                <key>").append(field.getKey()).append("</key>");
 				xmlBody.append("                <value>").append(value).append("</value>");
 				xmlBody.append("            </fields>");
 			}

 			xmlBody.append("            </arg0>");
 			xmlBody.append("        </web:execute>");
 			xmlBody.append("    </soapenv:Body>");
 			xmlBody.append("</soapenv:Envelope>");

 			// Request and response are logged to stdout only when IMPRIMIRXMLLOG is "S". The log
 			// holds every field sent, including partner documents.
 			if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
 				System.out.println("Envio InsertFreightContract: " + xmlBody.toString());
 			}

 			// Certificate is picked by the CNPJ of the certificate company chosen above
 			// (CODEMPCERTIF when filled, else CODEMP of the configuration).
 			AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
 			// Session property set right before the HTTPS post so it applies to that request.
 			SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");
 			HttpClient hc = new HttpClient();
 			// AMBIENTE "P" selects the production endpoint; any other value goes to
 			// pre-production.
 			PostMethod post = new PostMethod("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional" : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional");
 			post.addRequestHeader("Cache-Control", "no-cache");
 			post.addRequestHeader("Pragma", "no-cache");
 			post.addRequestHeader("SOAPAction", "");
 			post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));

 			String responseSoap;
 			Document docResponse = null;
 			int result = 0;
 			// A transport failure is rethrown with its message. An HTTP status other than 200 is
 			// reported separately below.
 			try {
 				result = hc.executeMethod(post);
 			} catch (Exception e) {
 				e.printStackTrace();
 				throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
 			}
 
 			responseSoap = post.getResponseBodyAsString();

 			if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
 				System.out.println("Retorno InsertFreightContract: " + responseSoap);
 			}

 			// Only status 200 is parsed. A SOAP fault usually comes back with another status and
 			// is reported as a connection failure with that code.
 			if (result == 200) {
 				try {
 					docResponse = XMLUtils.buildDocumentFromString(responseSoap);
 				} catch (Exception e) {
 					e.printStackTrace();
 					throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
 				}
 			} else {
 				throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
 			}

 			Element rootResponse = docResponse.getRootElement();
 			Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");
 			Map<String, String> fieldsKey = new HashMap<String, String>();
 			// Response fields are collected into a map. A repeated key keeps the last value.
 			for (Element fieldElem : fieldsElem) {
 				fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"),XMLUtils.getContentChildAsString(fieldElem, "value"));
 			}

 			String descricao = fieldsKey.get("mensagem.descricao");
 			String codigo = fieldsKey.get("mensagem.codigo");
 			String viagemId = fieldsKey.get("viagem.id");
 			String digitoViagem = fieldsKey.get("viagem.digito");

 			StringBuffer msgRetorno = new StringBuffer();

 			// Code "0" means success; any other code shows the service description to the user and
 			// saves nothing on the charter.
 			if ("0".equals(codigo)) {

 				BigDecimal vlrPedagio = afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO");
 				// A toll value returned by the service replaces the stored one, for example when
 				// it was computed by routing.
 				if (StringUtils.isNotEmpty(fieldsKey.get("viagem.pedagio.valor"))) {
 					vlrPedagio = new BigDecimal(fieldsKey.get("viagem.pedagio.valor")); // Se retornou o valor do pedágio, utilizar para corrigir o afretamento
 				}
 				// These writes run only when the service answered with code "0". CODPGTO is filled
 				// here, and a nonzero CODPGTO makes a later call stop at the "already issued"
 				// check.
 				afretamentoVO.setProperty("NUCIOT", fieldsKey.get("viagem.antt.ciot.numero"));
 				afretamentoVO.setProperty("CODPGTO", pagamentoPamcardVO.asBigDecimal("CODIGO"));
 				afretamentoVO.setProperty("STATUSPGTO", "CE");
 				persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

 				// Comparison is done on doubles, so any difference between the stored toll value
 				// and the one the service returned, even in the last decimal, triggers the rewrite
 				// below.
 				if (afretamentoVO.asDouble("VLRPEDAGIO") != vlrPedagio.doubleValue()) {
 					// STATUS is cleared before changing VLRPEDAGIO and updating the toll item,
 					// then set back to CONFIRMADO at the end; those writes happen while the
 					// charter is not in the confirmed state.
 					afretamentoVO.setProperty("STATUS", null);
 					afretamentoVO.setProperty("VLRPEDAGIO", vlrPedagio);
 					persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

 					// Session flag set before the item update so that update runs with this
 					// property on; it stays set for the rest of the session.
 					JapeSession.putProperty("nao.validar.tms", Boolean.TRUE);
 					atualizarItemFrete(dwfEntityFacade, afretamentoVO, IPamcardConstantes.PEDAGIO_FRETE, vlrPedagio);

 					// Entity is reloaded after atualizarItemFrete because that call can change the
 					// charter row; writing the older value object back could undo those changes.
 					persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] { codEmp, ordemCarga, codAft });
 					afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

 					afretamentoVO.setProperty("STATUS", "CONFIRMADO");
 					persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
 				}
 				pagamentoPamcardVO.setProperty("NUCIOT", fieldsKey.get("viagem.antt.ciot.numero"));
 				pagamentoPamcardVO.setProperty("IDCONTRATO", viagemId);
 				pagamentoPamcardVO.setProperty("DIGITOCONTRATO", digitoViagem);
 				persistentPamcard.setValueObject((EntityVO) pagamentoPamcardVO);
 				msgRetorno.append(descricao);
 			} else {
 				msgRetorno.append("Não foi possível incluir o contrato do frete.\n\nMensagem retornada pelo Pamcard: ");
 				msgRetorno.append(descricao);
 			}

 			// The message goes into the response body in both cases, so a rejection by the service
 			// does not raise an exception here.
 			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno.toString());

 		} finally {
 			SanNFeSession.end();
 			JapeSession.close(hnd);
 		}
 	}
 }
