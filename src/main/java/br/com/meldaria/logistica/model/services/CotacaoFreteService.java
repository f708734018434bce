/*
 * Implements the freight quotation operations, each inside its own Jape session closed in a
 * finally block. calcularValorFrete passes request attributes to a stored procedure and returns
 * its output value. enviarEmail inserts one MSDFilaMensagem row per address. gerarPedido copies a
 * model order and its first route into a new TmsPedido and TmsRoteiro. Each reads the params child
 * of the current request body and writes results into the response body element.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.Collection;

import org.jdom.Element;

public class CotacaoFreteService {

	/**
	 * Returns the freight value computed by STP_CALCULA_VLRFRETE_TMS for the origin/destination
	 * partners and cities, cargo value, weight and volume taken from params.
	 */
	public void calcularValorFrete() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// A JDBC session is opened on the wrapper from the DWF facade; the finally block
			// closes it before the Jape session.
			jdbc.openSession();
			
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codParcOrig = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codParcOrig");
			BigDecimal codParcDest = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codParcDest");
			BigDecimal codCidOrig = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codCidOrig");
			BigDecimal codCidDest = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codCidDest");
			BigDecimal vlrMercadoria = XMLUtils.getAttributeAsBigDecimal(paramsElem, "vlrMercadoria");
			BigDecimal peso = XMLUtils.getAttributeAsBigDecimal(paramsElem, "peso");
			BigDecimal m3 = XMLUtils.getAttributeAsBigDecimal(paramsElem, "m3");
			
			Connection conn;
			CallableStatement cstmt;
			
			conn = jdbc.getConnection();
			
			// Seven inputs in the order origin partner, destination partner, origin city,
			// destination city, cargo value, weight, m3; the eighth placeholder is the DECIMAL
			// output.
			cstmt = conn
					.prepareCall("{call STP_CALCULA_VLRFRETE_TMS (?, ?, ?, ?, ?, ?, ?, ?)}");
			cstmt.setBigDecimal(1, codParcOrig);
			cstmt.setBigDecimal(2, codParcDest);
			cstmt.setBigDecimal(3, codCidOrig);
			cstmt.setBigDecimal(4, codCidDest);
			cstmt.setBigDecimal(5, vlrMercadoria);
			cstmt.setBigDecimal(6, peso);
			cstmt.setBigDecimal(7, m3);
			cstmt.registerOutParameter(8, Types.DECIMAL);
			cstmt.execute();
			
			// The procedure's output parameter 8 goes into the response as vlrFrete.
			XMLUtils.addContentElement(ctx.getBodyElement(), "vlrFrete", cstmt.getBigDecimal(8));
		} finally {	    
	        JdbcWrapper.closeSession(jdbc);
	        JapeSession.close(hnd);
	    }
	}

	/**
	 * Reads a semicolon-separated address list plus subject and message, and creates a pending
	 * queue entry for each non-empty address. Example: "a@x; ;b@x;" splits into "a@x", " ", "b@x",
	 * and the blank piece is skipped only if StringUtils.isNotEmpty rejects it.
	 */
	public void enviarEmail() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal usuarioLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			String emails = XMLUtils.getContentChildAsString(paramsElem, "emails");
			String assunto = XMLUtils.getContentChildAsString(paramsElem, "assunto");
			String mensagem = XMLUtils.getContentChildAsString(paramsElem, "mensagem");

			// emails must be present: a missing child would leave it null and split would throw
			// before any row is created.
			for (String email : emails.split(";")) {
				if (StringUtils.isNotEmpty(email)) {
					DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
					
					emailFilaVO.setProperty("ASSUNTO", assunto);
					// The getBytes/new String round trip through ISO-8859-1 replaces characters
					// outside that charset with '?'; the result is stored as a char array.
					emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
					// Surrounding spaces are trimmed from each address, e.g. " b@x" is stored as
					// "b@x".
					emailFilaVO.setProperty("EMAIL", email.trim());
					emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
					emailFilaVO.setProperty("TIPOENVIO", "E");
					// Each entry is created with sender set to the logged-in user, type "E",
					// status "Pendente" and a limit of 3 send attempts.
					emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
					emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
					emailFilaVO.setProperty("STATUS", "Pendente");

					dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
				}
			}
		} finally {	    
	        JapeSession.close(hnd);
	    }
	}

	/**
	 * Builds a new order from the model order number in TmsConfiguracao key 1, then copies the
	 * model's lowest-SEQUENCIA route with the request's partners, cities and freight value, and
	 * returns the new NUPED.
	 */
	public void gerarPedido() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codParcOrig = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codParcOrig");
			BigDecimal codParcDest = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codParcDest");
			BigDecimal codCidOrig = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codCidOrig");
			BigDecimal codCidDest = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codCidDest");
			// Weight and volume use the OrZero reader, unlike the other attributes.
			BigDecimal peso = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "peso");
			BigDecimal m3 = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "m3");
			BigDecimal vlrFrete = XMLUtils.getAttributeAsBigDecimal(paramsElem, "vlrFrete");
			
			DynamicVO configVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			// Fails with a message asking for the model order number to be configured when
			// NUPEDMOD is empty.
			if (configVO.asBigDecimal("NUPEDMOD") == null) {
				throw new Exception("Para gerar o pedido antes é necessário configurar o 'Nro Pedido Modelo' na tela de configuração do TMS.");
			}

			DynamicVO pedidoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[]{configVO.asBigDecimal("NUPEDMOD")});
			// Clearing the primary key and NUPED makes createEntity store a copy instead of the
			// model; the created value object is re-read so the NUPED it now holds can be used
			// below.
			pedidoVO.setPrimaryKey(null);
			pedidoVO.setProperty("NUPED", null);
			pedidoVO.setProperty("PESO", peso);
			// QUANTIDADE holds m3 rounded to zero decimal places, so a fractional volume is stored
			// as a whole number.
			pedidoVO.setProperty("QUANTIDADE", BigDecimalUtil.getRounded(m3, 0));
			
			PersistentLocalEntity persistentPedido = dwfEntityFacade.createEntity("TmsPedido", (EntityVO) pedidoVO);
			pedidoVO = (DynamicVO) persistentPedido.getValueObject();
			
			// Routes are looked up by the model order number, not the new one, ordered by
			// SEQUENCIA.
			FinderWrapper finder = new FinderWrapper("TmsRoteiro", "this.NUPED = ?", new Object[]{configVO.asBigDecimal("NUPEDMOD")});
			finder.setOrderBy("this.SEQUENCIA");
			Collection<DynamicVO> roteiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			// Without any model route the order created above is left in place unless the rollback
			// in the bean undoes it.
			if (roteiros.size() == 0) {
				throw new Exception(String.format("Não foi o roteiro para o pedido %s.", configVO.asBigDecimal("NUPEDMOD")));
			}
			
			// When a city is absent but the partner is given, the partner's CODCID is used; e.g.
			// codCidOrig missing and codParcOrig 10 takes Parceiro 10's city.
			if (codCidOrig == null && codParcOrig != null) {
				DynamicVO parceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParcOrig});
				codCidOrig = parceiroVO.asBigDecimal("CODCID");
			}
			if (codCidDest == null && codParcDest != null) {
				DynamicVO parceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParcDest});
				codCidDest = parceiroVO.asBigDecimal("CODCID");
			}
			
			// Only the first route, the one with the lowest SEQUENCIA, is copied; the others are
			// ignored.
			DynamicVO roteiroVO = (DynamicVO) roteiros.iterator().next();
			roteiroVO.setPrimaryKey(null);
			roteiroVO.setProperty("NUPED", pedidoVO.asBigDecimal("NUPED"));
			// SEQUENCIA, DHINC and CODUSUINC are cleared so the new route does not carry the
			// model's values for them.
			roteiroVO.setProperty("SEQUENCIA", null);
			roteiroVO.setProperty("DHINC", null);
			roteiroVO.setProperty("CODUSUINC", null);
			roteiroVO.setProperty("CODCIDORIGEM", codCidOrig);
			roteiroVO.setProperty("CODCIDDESTINO", codCidDest);
			// The origin partner fills client, sender and pickup roles, and the destination
			// partner fills delivery and recipient roles.
			roteiroVO.setProperty("CODPARCCLI", codParcOrig);
			roteiroVO.setProperty("CODPARCREM", codParcOrig);
			roteiroVO.setProperty("CODPARCCOL", codParcOrig);
			roteiroVO.setProperty("CODPARCENT", codParcDest);
			roteiroVO.setProperty("CODPARCDEST", codParcDest);
			roteiroVO.setProperty("VLRFRETEEMPRESA", vlrFrete);

			dwfEntityFacade.createEntity("TmsRoteiro", (EntityVO) roteiroVO);
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "nuPed", pedidoVO.asBigDecimal("NUPED"));
		} finally {	    
	        JapeSession.close(hnd);
	    }
	}
}
