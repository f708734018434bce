package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

public class EfreteHelper {

	/**
	 * Liquida o saldo de um CIOT na e-Frete.
	 */
	public void pagarSaldoCIOT(ServiceContext ctx, JapeSession.SessionHandle hnd, DynamicVO afretamentoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Verifica se é um CIOT
		if (StringUtils.isEmpty(afretamentoVO.asString("NUCIOT")))
			throw new Exception("Afretamento não possui nro do CIOT para o encerramento.");
		
		// Verifica se número cliente é existente
		if (afretamentoVO.asBigDecimal("CODPGTO") == null)
			throw new Exception("Não foi possível localizar o número cliente do CIOT para o encerramento.");

		// Verifica o tipo de pagamento
		DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[] { afretamentoVO.asBigDecimal("CODPGTO") });
		if (!"CE".equals(pagamentoVO.asString("TIPO"))) {
			throw new Exception("Forma de pagamento não é do e-Frete, não será possível encerramento.");
		}

		// Localiza o financeiro de saldo
		Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
				"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
				new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
						IPamcardConstantes.SALDO_FRETE }));
		BigDecimal nuFinSaldo = null;
		if (itensAfretamentoSaldo.size() > 0) {
			for (DynamicVO itemAftVO : itensAfretamentoSaldo) {
				// Only the first saldo item with a positive NUFIN is used; items with NUFIN zero
				// have no linked financial record.
				if (itemAftVO.asInt("NUFIN") > 0) {
					nuFinSaldo = itemAftVO.asBigDecimal("NUFIN");
					break;
				}
			}
		}
		if (nuFinSaldo == null) {
			throw new Exception("Não será possível realizar o pagamento do saldo, pois não foi localizado o financeiro de saldo.");
		}
		DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinSaldo);
		// An already settled record is rejected before any call to e-Frete, so the CIOT is not
		// closed twice on the remote side.
		if (financeiroVO.asTimestamp("DHBAIXA") != null) {
			throw new Exception("Não será possível realizar o pagamento do saldo, pois o financeiro de saldo já esta baixado.");
		}

		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		
		BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
		// With per-company configuration enabled, configVO is replaced by the TmsConfigEmpresas
		// row. From here on, the login, environment, logging flag and account fields all come from
		// the company row instead of the global key 1.
		if("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
			// Utilizando configuração das empresas, então busca a conf da empresa atual
			Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] {codEmp}));
			if(configsEmpresa.size() == 0)
				throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
			
			// Utiliza as configurações da empresa
			configVO = (DynamicVO) configsEmpresa.iterator().next();
		}
		
		// Realizar login para obter token de utilização
		String token = login(configVO);

		// Procura Ctes para esta viagem e checa o status emitido
		FinderWrapper finder = new FinderWrapper("CabecalhoNota", "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND CTE.STATUSCTE IN ('A', 'S'))", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA")});
		finder.setOrderBy("this.NUMNOTA");
		Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (ctes.size() == 0)
			throw new Exception("Não foram encontratos CT-e's ou NFS-e's aprovados para esta ordem de carga.");

		Collection<DynamicVO> notasViagem = new ArrayList<>();
		for (DynamicVO cteVO : ctes) {
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));
			notasViagem.addAll(notas);
		}

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:pef=\"http://schemas.ipc.adm.br/efrete/pef\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/pef/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\" xmlns:reg=\"http://schemas.ipc.adm.br/efrete/pef/objects/RegistrarQuantidadeDaMercadoriaNoDesembarque\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("   <soapenv:Body>");
		xmlBody.append("      <pef:RegistrarQuantidadeDaMercadoriaNoDesembarque>");
		xmlBody.append("         <obj:RegistrarQuantidadeDaMercadoriaNoDesembarqueRequest>");
		xmlBody.append("            <obj1:Token>").append(token).append("</obj1:Token>");
		xmlBody.append("            <obj1:Integrador>").append("INTEGRADOR_ID_PLACEHOLDER").append("</obj1:Integrador>");
		xmlBody.append("            <obj1:Versao>1</obj1:Versao>");
		xmlBody.append("            <obj:CodigoIdentificacaoOperacao>").append(afretamentoVO.asString("NUCIOT")).append("</obj:CodigoIdentificacaoOperacao>");
		xmlBody.append("            <reg:NotasFiscais>");
		for (DynamicVO notaVO : notasViagem) {
			xmlBody.append("                <reg:NotaFiscal>");
			xmlBody.append("                  <reg:Numero>").append(notaVO.asString("NUMERO")).append("</reg:Numero>");
			xmlBody.append("                  <reg:Serie>").append(notaVO.asString("SERIE")).append("</reg:Serie>");
			// The unloaded quantity is the note weight rounded to 2 decimals, with null treated as
			// 0. For example, 1234.567 is sent as 1234.57.
			xmlBody.append("                  <reg:QuantidadeDaMercadoriaNoDesembarque>").append(BigDecimalUtil.getRounded(notaVO.asBigDecimalOrZero("PESO"), 2).toString()).append("</reg:QuantidadeDaMercadoriaNoDesembarque>");
			xmlBody.append("               </reg:NotaFiscal>");
		}
		xmlBody.append("            </reg:NotasFiscais>");
		xmlBody.append("         </obj:RegistrarQuantidadeDaMercadoriaNoDesembarqueRequest>");
		xmlBody.append("      </pef:RegistrarQuantidadeDaMercadoriaNoDesembarque>");
		xmlBody.append("   </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		if("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			// O token de acesso não é exibido no log
			String xmlLog = StringUtils.isEmpty(token) ? xmlBody.toString() : xmlBody.toString().replace(token, "****");
			System.out.println("[Integracao e-Frete]RegistrarQuantidadeDaMercadoriaNoDesembarque CIOT Request: " + xmlLog);
		}
		// Any AMBIENTEEFRETE value other than "P", including null, sends the request to the
		// development host.
		String url = "P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br";
		String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/PefService.asmx", "http://schemas.ipc.adm.br/efrete/pef/RegistrarQuantidadeDaMercadoriaNoDesembarque", xmlBody.toString());
		if("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			System.out.println("[Integracao e-Frete]RegistrarQuantidadeDaMercadoriaNoDesembarque CIOT Response: " + strRetorno);
		}
		if (strRetorno != null) {
			// The standalone declaration and every '&' are removed before parsing. This also drops
			// '&' from escaped entities in the response text, so the error messages read later may
			// lose characters.
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			strRetorno = strRetorno.replaceAll("&", "");

			Document docResponse = null;
			try {
				docResponse = XMLUtils.buildDocumentFromString(strRetorno);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Erro no retorno do serviço RegistrarQuantidadeDaMercadoriaNoDesembarque. Não foi retornado um xml válido.", e);
			}

			Element rootResponse = docResponse.getRootElement();

			String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//RegistrarQuantidadeDaMercadoriaNoDesembarqueResponse//RegistrarQuantidadeDaMercadoriaNoDesembarqueResult//Sucesso");
			// Any value other than "true", including a missing node, is treated as a failure, and
			// the e-Frete exception message is thrown. That message can be null if the node is
			// absent.
			if ("true".equalsIgnoreCase(sucesso)) {
				// Encerramento do CIOT retornou sucesso, então baixa o saldo
				BigDecimal usuarioLogado = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID();
				// The settlement runs only after e-Frete has confirmed the closing. If it fails
				// here, the CIOT is already paid on e-Frete and the record stays open, so users
				// are notified and the error is rethrown for manual settlement.
				try {
					baixarSaldo(hnd, financeiroVO.asBigDecimal("NUFIN"), configVO, usuarioLogado);
				} catch (Exception e) {
					e.printStackTrace();
					
					// A baixa do financeiro pendente precisará ser feita manualmente.
					// Envia e-mail aos usuários PEF com a falha ao baixar o financeiro
					String mensagem = String.format("Foi feito o pagamento do saldo da Empresa %s e Ordem de carga %s no Efrete, porém não foi possível realizar a baixa do saldo no sistema.\n"
							+ "A baixa precisará ser feita manualmente, número único financeiro %s.\n"
							+ "Mensagem ao baixar: %s", afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), financeiroVO.asBigDecimal("NUFIN"), e.getMessage());
					
					// The notification is written in its own transaction so the queued e-mails
					// persist even though the exception thrown afterwards aborts the caller.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							BigDecimal codFila = null;
							Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
							ArrayList<String> emails = new ArrayList<>();
							for (PersistentLocalEntity persistent : persistentUsuarios) {
								DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
								String email = usuarioVO.asString("EMAIL");
								if (StringUtils.getEmptyAsNull(email) != null)
									emails.add(email);
							}

							DynamicVO emailFilaVO;
							// The first non-empty address creates the message in the queue and
							// supplies its CODFILA. Every later address is attached to that
							// CODFILA as an extra recipient. With no PEF users holding an e-mail,
							// nothing is queued but the exception is still thrown.
							for (int i = 0; i < emails.size(); i++) {
								String email = emails.get(i);
								if (i == 0) {
									// Primeiro email será o responsável
									emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
									emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
									// Round-tripping through ISO-8859-1 turns characters outside
									// Latin-1 into '?' before the message is stored.
									emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
									emailFilaVO.setProperty("EMAIL", email.trim());
									emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
									emailFilaVO.setProperty("TIPOENVIO", "E");
									emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
									// The queue will try to send the e-mail at most 3 times.
									emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3L));
									emailFilaVO.setProperty("STATUS", "Pendente");
									PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
									emailFilaVO = (DynamicVO) emailEntity.getValueObject();
									codFila = emailFilaVO.asBigDecimal("CODFILA");
								} else {
									// Demais e-mail serão adicionadas como cópia
									emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
									emailFilaVO.setProperty("CODFILA", codFila);
									emailFilaVO.setProperty("EMAIL", email.trim());
									dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailFilaVO);
								}
							}
						}
					});
					
					// Rethrown even after the e-mail is queued, so the caller sees that the local
					// settlement did not happen.
					throw new Exception(mensagem);
				}
				
				// Logout failure is only printed; at this point the payment and the settlement
				// have both succeeded and must not be reported as failed.
				try
				{
					// Faz logout na e-Frete
					logout(configVO, token);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				// Erro ao encerrar CIOT
				String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//RegistrarQuantidadeDaMercadoriaNoDesembarqueResponse//Excecao//Mensagem");
				throw new Exception(mensagem);
			}
		} else {
			throw new Exception("Falha ao obter resultado do RegistrarQuantidadeDaMercadoriaNoDesembarque do CIOT: Não foi retornado conteúdo.");
		}
	}

	/**
	 * The settlement requires the bank account, title type and saldo operation type in the given
	 * configuration; the checks run before the transaction so a missing setting fails without
	 * touching the record.
	 */
	private static void baixarSaldo(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final DynamicVO configVO, final BigDecimal usuarioLogado) throws Exception {
		if (configVO.asBigDecimal("CODCTABCOINTEFRETE") == null)
			throw new Exception("Não foi configurada a conta bancária que será utilizado nos financeiros do Efrete. Verifique a tela de TMS->Cadastro->Configuração TMS.");

		if (configVO.asBigDecimal("CODTIPTITEFRETE") == null)
			throw new Exception("Não foi configurado o tipo de título que será utilizado nos financeiros do Efrete. Verifique a tela de TMS->Cadastro->Configuração TMS.");
		
		if (configVO.asBigDecimal("CODTIPOPERSAL") == null)
			throw new Exception("Não foi configurado o 'Tipo Operação Baixa Saldo PEF' que será utilizado nos financeiros do Efrete. Verifique a tela de TMS->Cadastro->Configuração TMS.");

		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				try {
					Timestamp dtBaixa = TimeUtils.getNow();
					// The PEF validation bypass flag is set only for the duration of this
					// transaction and reset in the finally block, so an exception in the
					// settlement never leaves later financial operations in the session running
					// without validation.
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { configVO.asBigDecimal("CODCTABCOINTEFRETE") });

					PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
					DynamicVO finVO = (DynamicVO) persistent.getValueObject();
					// The title type, account and bank are written to the financial record before
					// BaixaHelper builds the settlement data, so the baixa uses the e-Frete
					// account.
					finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITEFRETE"));
					finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
					finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
					persistent.setValueObject((EntityVO) finVO);

					BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
					DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
					dadosBaixa.getDadosBancarios().setCodConta(ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
					
					// Operação de baixa de saldo
					DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
					// The settlement is recorded with the configured saldo operation type instead
					// of the default one from montaDadosBaixa.
					dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERSAL"));
					helper.baixar(dadosBaixa);
				} finally {
					// This reset must stay in finally: if the baixa throws, the flag would
					// otherwise remain TRUE on the session.
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
				}
			}
		});
	}

}
