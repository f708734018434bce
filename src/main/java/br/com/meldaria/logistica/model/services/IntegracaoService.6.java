package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.SemPararHelper;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.Element;

public class IntegracaoService {

	/**
	 * Only looks up the current context. No purchase is made and nothing is added to the response.
	 */
	public void comprarPedagioCartaoRepom() throws Exception {
		ServiceContext.getCurrent();
	}

	public void obterCustoRotaSemParar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "ordemCarga");

			PersistentLocalEntity persistent = null;
			BigDecimal codRota = null;
			DynamicVO rotaVO = null;

			// A company and an order above zero take the route from the stored order. Otherwise
			// the request must carry codRota itself. Missing attributes read as zero, so omitting
			// both paths ends in one of the two exceptions.
			if ((codEmp.intValue() > 0) && (ordemCarga.intValue() > 0)) {
				persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
				DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();
				codRota = ordemCargaVO.asBigDecimal("CODROTA");
				if ((codRota == null) || (codRota.intValue() == 0)) {
					throw new Exception("Rota deve ser informada na Viagem.");
				}
			} else {
				codRota = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codRota");
				if (codRota.intValue() == 0) {
					throw new Exception("Nenhuma rota informada para obter custo.");
				}
			}

			rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[]{codRota});

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			if (StringUtils.getEmptyAsNull(rotaVO.asString("AD_DESCRROTA")) == null) {
				throw new Exception("Nome da rota n\u00e3o informado para obter custo.");
			}

			Element custoElem = new Element("custo");
			// With no active configuration the response still holds an empty "custo" element
			// rather than an error. Callers must treat a missing "valor" as "no cost available".
			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				// When several rows are marked active, whichever one the finder returns first is
				// used. Every method in this class follows the same rule.
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();
				String nomeRota = rotaVO.asString("AD_DESCRROTA");
				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				BigDecimal custo = semPararHelper.obterCustoRota(nomeRota, configVO.asString("PLACADEF"), configVO.asInt("NEIXOSDEF"));
				XMLUtils.addCDATAContentElement(custoElem, "valor", custo);
			}

			ctx.getBodyElement().addContent(custoElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void importarRotasSemParar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Only checks that "params" is present. No attribute of it is read.
			XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			Element custoElem = new Element("lista");
			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();
				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				// The listed routes are not copied into the response. The "lista" element is
				// always sent empty.
				semPararHelper.listaRotas();
			}

			ctx.getBodyElement().addContent(custoElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void comprarViagemSemParar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// These reads have no zero default, unlike the cost lookup, so the request must name a
			// valid order key for the lookup below.
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");


			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
			DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();

			// Either test alone makes an existing receipt number block a new purchase: a non-null
			// value with no positive integer part still counts as already bought.
			if ((ordemCargaVO.asBigDecimal("AD_NUMCPAPEDAG") != null) || (ordemCargaVO.asInt("AD_NUMCPAPEDAG") > 0)) {
				throw new Exception("Viagem j\u00e1 possui Nro Recibo Ped\u00e1gio.");
			}

			if ((ordemCargaVO.asBigDecimal("CODROTA") == null) || (ordemCargaVO.asInt("CODROTA") == 0)) {
				throw new Exception("Rota deve ser informada na Viagem.");
			}

			DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[]{ordemCargaVO.asBigDecimal("CODROTA")});
			if (StringUtils.getEmptyAsNull(rotaVO.asString("AD_DESCRROTA")) == null) {
				throw new Exception("Nome da rota deve ser informada na compra da viagem.");
			}

			String rota = rotaVO.asString("AD_DESCRROTA");
			String placaCarreta = null;
			BigDecimal nEixos = null;
			BigDecimal codCarreta = null;

			// The trailer is picked from CODVEI3, then CODVEI2, then CODVEI1, so the last filled
			// slot wins. Only when all three are null does the tractor from CODVEICULO supply the
			// plate and axle count.
			if (ordemCargaVO.asBigDecimal("CODVEI3") != null) {
				codCarreta = ordemCargaVO.asBigDecimal("CODVEI3");
			}
			if ((codCarreta == null) && (ordemCargaVO.asBigDecimal("CODVEI2") != null)) {
				codCarreta = ordemCargaVO.asBigDecimal("CODVEI2");
			}
			if ((codCarreta == null) && (ordemCargaVO.asBigDecimal("CODVEI1") != null)) {
				codCarreta = ordemCargaVO.asBigDecimal("CODVEI1");
			}

			Element compraElem = new Element("viagem");

			BigDecimal nroViagem = null;
			if (codCarreta != null) {
				DynamicVO carreta1VO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codCarreta);
				placaCarreta = carreta1VO.asString("PLACA");
				nEixos = carreta1VO.asBigDecimalOrZero("NUMEIXOS");
			} else {
				DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
				codCarreta = veiculoVO.asBigDecimal("CODVEICULO");
				placaCarreta = veiculoVO.asString("PLACA");
				nEixos = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
			}

			// Both a blank plate and a zero axle count stop the purchase before the provider is
			// called. NUMEIXOS read as null becomes zero, so a missing value is rejected here as
			// well.
			if ((StringUtils.getEmptyAsNull(placaCarreta) == null) || (nEixos.intValue() == 0)) {
				throw new Exception(String.format("Placa do Ve\u00EDculo (%s) e/ou Nro.Eixos (%f), s\u00e3o inv\u00e1lidos para comprar a viagem.", codCarreta, nEixos));
			}

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();

				BigDecimal codParcSemParar = configVO.asBigDecimalOrZero("CODPARC");

				if (codParcSemParar.intValue() == 0) {
					throw new Exception("Parceiro n\u00e3o informado nas Configura\u00e7\u00F5es do Sem Parar. Verifique!");
				}

				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				nroViagem = semPararHelper.comprarViagem(rota, placaCarreta, nEixos.intValue());
				XMLUtils.addCDATAContentElement(compraElem, "numero", nroViagem);
				// The order is only updated when the provider returns a number above zero. The
				// returned number is echoed to the caller either way. This step writes the partner
				// and the "TG" marker but never AD_NUMCPAPEDAG.
				if (nroViagem.intValue() > 0) {
					ordemCargaVO.setProperty("AD_CODPARCPEDAG", codParcSemParar);
					ordemCargaVO.setProperty("AD_DISPPEDAG", "TG");
					persistent.setValueObject((EntityVO) ordemCargaVO);
				}
			}

			ctx.getBodyElement().addContent(compraElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void cancelarViagemSemParar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");

			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
			DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();

			BigDecimal viagem = ordemCargaVO.asBigDecimalOrZero("AD_NUMCPAPEDAG");

			// Zero, a negative number or a missing receipt number, which reads as zero, all mean
			// there is nothing to cancel.
			if (viagem.intValue() < 1) {
				throw new Exception("Nro Recibo Ped\u00e1gio n\u00e3o encontrado.");
			}

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			Element custoElem = new Element("lista");
			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();
				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				// The order key goes to the helper along with the receipt number, so any update of
				// the order after cancelling happens there and not in this method.
				semPararHelper.cancelarViagem(viagem, codEmp, ordemCarga);
			}

			ctx.getBodyElement().addContent(custoElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void imprimirReciboSemParar() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");

			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
			DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();

			BigDecimal nroRecibo = ordemCargaVO.asBigDecimalOrZero("AD_NUMCPAPEDAG");
			BigDecimal idSessao = null;

			if (nroRecibo.intValue() < 1) {
				throw new Exception("N\u00e3o foi encontrado o Nro de Recibo do Sem Parar nesta Viagem.");
			}

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			Element imprimirElem = new Element("imprimir");

			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();
				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				idSessao = semPararHelper.getIdSessao();

				// The print link is only built when the helper opened a session. Without one the
				// "imprimir" element goes back empty and no error is raised.
				if ((nroRecibo.intValue() > 0) && (idSessao != null)) {
					String url = "https://apphom.viafacil.com.br:9443/vpnew/imprimirValePedagioSTP.do";
					// Only the exact value "PRO" selects the production host. Any other value,
					// null included, falls back to the homologation host.
					if ("PRO".equals(configVO.asString("AMBIENTE"))) {
						url = "https://app.viafacil.com.br/vpnew/imprimirValePedagioSTP.do";
					}
					XMLUtils.addCDATAContentElement(imprimirElem, "url", url);
					XMLUtils.addCDATAContentElement(imprimirElem, "sessao", idSessao);
					XMLUtils.addCDATAContentElement(imprimirElem, "viagem", nroRecibo);
				}
			}

			ctx.getBodyElement().addContent(imprimirElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	public void obterReciboViagem() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");

			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
			DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();

			BigDecimal viagem = ordemCargaVO.asBigDecimalOrZero("AD_NUMCPAPEDAG");

			if (viagem.intValue() < 1) {
				throw new Exception("N\u00e3o foi encontrado o Nro de Recibo do Sem Parar nesta Viagem.");
			}

			Collection<DynamicVO> configuracoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TMSCONFSEMPARAR", "this.ATIVO = 'S'"));

			if ((configuracoes != null) && (!configuracoes.isEmpty())) {
				DynamicVO configVO = (DynamicVO) configuracoes.iterator().next();

				// NURFERECIBO names the report model. A zero or missing value is rejected before
				// any call to the provider.
				BigDecimal nuRfe = configVO.asBigDecimalOrZero("NURFERECIBO");

				if (nuRfe.intValue() == 0) {
					throw new Exception("Modelo do relat\u00f3rio de recibo, n\u00e3o informado nas configura\u00e7\u00f5es do Sem Parar");
				}

				SemPararHelper semPararHelper = new SemPararHelper(dwfEntityFacade, configVO);
				JRDataSource dsRecibo = semPararHelper.obterReciboViagem(viagem, codEmp, ordemCarga);

				final ReportManager reportManager = ReportManager.getInstance();
				final Report reciboReport = reportManager.getReport(nuRfe, EntityFacadeFactory.getDWFFacade());
				// The report gets both the helper's data source and the open JDBC connection. That
				// is why the connection is kept in jdbc and closed in the finally block.
				final JasperPrint jasperPrint = reciboReport.buildJasperPrint(new HashMap<>(), dsRecibo, jdbc.getConnection());
				// A report with no pages is treated as cancelled, so no empty PDF file is ever
				// stored.
				if ((jasperPrint == null) || (jasperPrint.getPages().size() <= 0)) {
					throw new Exception("Impress\u00e3o cancelada.\nNenhuma p\u00e1gina a apresentar.");
				}

				byte[] bytes = null;
				// The file is created with no content. The PDF is written afterwards through its
				// output stream.
				SessionFile fileReport = SessionFile.createSessionFile("reciboViagem.pdf", "application/pdf", bytes);

				JasperExportManager.exportReportToPdfStream(jasperPrint, fileReport.getOutputStream());
				// The file is stored in the parent session under a freshly generated key. The same
				// key is registered for temporary-file cleanup and is returned as "chave" so the
				// client can fetch the PDF.
				HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				String chaveSessaoArquivo = UIDGenerator.getNextID();
				session.setAttribute(chaveSessaoArquivo, fileReport);

				LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chaveSessaoArquivo, fileReport);
				ctx.getBodyElement().setAttribute("chave", chaveSessaoArquivo);
			}

		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the order in
			// which they were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
