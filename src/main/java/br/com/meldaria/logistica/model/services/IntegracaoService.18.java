package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.PagBemHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

// Emission of a freight contract with PagBem for a carrier shipment: validates the
// shipment, checks the related financial entries, opens the contract, executes the trip
// loading, and posts the follow-up settlements and failure notifications.
public class IntegracaoService {

    public void emiteContratoPagBem() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
           
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
          
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            final BigDecimal usuarioLogado = ((AuthenticationInfo)(ctx.getAutentication())).getUserID();


            // Validation rules are bypassed for the rest of this session, so the later reads and
            // writes run without them.
            JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
            // The charter key is company, load order and charter code, all taken from the request
            // attributes.
            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey ("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            
            // Only a confirmed charter may be sent.
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }

            // A positive CODPGTO means a payment is already linked, so a second contract is
            // refused.
            if (afretamentoVO.asInt("CODPGTO") > 0) {
                throw new Exception("Não é possível emitir contrato, pois este afretamento já possui contrato emitido.");
            }

            PersistentLocalEntity persistenLocal = dwfEntityFacade.findEntityByPrimaryKey ("OrdemCarga", new Object[]{codEmp, ordemCarga});
            final DynamicVO ordemCargaVO = (DynamicVO) persistenLocal.getValueObject();
            
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
            DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veiculoVO.asBigDecimal("CODPARCPROPANTT"));
            DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));

            // A zero or missing route is rejected here, before the toll checks look up the route.
            if (ordemCargaVO.asInt("CODROTA") == 0) {
                throw new Exception("Rota deve ser informada na Viagem.");
            }

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // When the per-company flag is set, a company configuration replaces the global one,
            // and the first match is used. A company without any configuration is an error.
            if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp}));
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                } else {
                    configVO = (DynamicVO)configsEmpresa.iterator().next();
                }
            }

            // The advance items are kept for the settlement loop that runs after the contract.
            Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("TmsItensAfretamento",
                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
                            IPamcardConstantes.ADIANTAMENTO_FRETE}));

            boolean possuiFinanceiroAdiantamento = false;
            // The advance counts as financed if at least one item carries a financial number.
            if (itensAfretamentoAdiantamento.size() > 0) {
                for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                    if (itemAftVO.asBigDecimal("NUFIN") != null) {
                        possuiFinanceiroAdiantamento = true;
                        break;
                    }
                }
            }

            // A missing advance entry blocks the emission only when the configuration demands it
            // and the charter has a positive advance value.
            if ("S".equals(configVO.asString("EXIGEFINAFREPB")) && !possuiFinanceiroAdiantamento && afretamentoVO.asDouble("VLRADIANT") > 0) {
                throw new Exception("Não será possível realizar o pagamento pelo Pagbem, pois não foi localizado o financeiro de adiantamento. Para fazer o pagamento pelo Pagbem o Veículo deve ser de Terceiros.");
            }
            
            Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("TmsItensAfretamento",
                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
                            IPamcardConstantes.SALDO_FRETE}));

            boolean possuiFinanceiroSaldo = false;
            if (itensAfretamentoSaldo.size() > 0) {
                for (DynamicVO itemAftVO : itensAfretamentoSaldo) {
                    if (itemAftVO.asBigDecimal("NUFIN") != null) {
                        possuiFinanceiroSaldo = true;
                        break;
                    }
                }
            }

            // The same rule applies to the freight balance and VLRSALDOFRETE.
            if ("S".equals(configVO.asString("EXIGEFINAFREPB")) && !possuiFinanceiroSaldo && afretamentoVO.asDouble("VLRSALDOFRETE") > 0) {
                throw new Exception("Não será possível realizar o pagamento pelo Pagbem, pois não foi localizado o financeiro de saldo. Para fazer o pagamento pelo Pagbem o Veículo deve ser de Terceiros.");
            }

            /* TRANSAÇÃO */
            final Map<String, Object> pagamentoFinal = new HashMap<String, Object>();
            // The payment record is created and committed in its own transaction before PagBem is
            // called, so its generated CODIGO exists for the later update. If any later step
            // fails, this record stays without a contract.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
                    pagamentoVO.setProperty("TIPO", "CPB");
                    pagamentoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
                    pagamentoVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
                    pagamentoVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
                    pagamentoVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
                    PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoVO);
                    pagamentoVO = (DynamicVO) persistentPamcard.getValueObject();

                    // A local variable cannot be reassigned inside the anonymous TXBlock, so the
                    // created value object is passed out through this map.
                    pagamentoFinal.put("pagamentoFinalVO", pagamentoVO);
                }
            });

            DynamicVO pagamentoFinalVO = (DynamicVO)pagamentoFinal.get("pagamentoFinalVO");

            // The helper uses whichever configuration was chosen above, global or per company.
            PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);

			if (afretamentoVO.asDouble("VLRPEDAGIO") > 0) {
				BigDecimal numEixosTotal = veiculoVO.asBigDecimalOrZero("NUMEIXOS"); 

				// Only axle counts from 2 to 9 inclusive pass. A missing value reads as zero and
				// is rejected.
				if (numEixosTotal.intValue() < 2 || numEixosTotal.intValue() > 9) {
					throw new Exception("Para Viagems o Nro de Eixos deve ser maior que 2 e menor que 9");
				}

				DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { ordemCargaVO.asBigDecimalOrZero("CODROTA") });
				BigDecimal codRotaPagBem = rotaVO.asBigDecimalOrZero("CODROTAPAGBEM"); 

				// A route with no PagBem code reads as zero and stops the emission before any
				// remote call.
				if (codRotaPagBem.intValue() == 0) {
				    throw new Exception(String.format("Cód. Rota PagBem não informado para Rota %s", ordemCargaVO.asBigDecimalOrZero("CODROTA").toString()));
				}
				
				// consulta de tag
				if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO"))) {

					// The plate is upper-cased before the query. When the query returns an empty
					// result, the tag check is skipped entirely.
					JsonObject rootObj = helper.consultarTagSemPararVeiculo(veiculoVO.asString("PLACA").toUpperCase());	
					if(!JsonUtils.isEmpty(rootObj)){

						JsonObject resultadoObj = rootObj.getAsJsonObject("resultado");
						JsonArray tagsObj = resultadoObj.getAsJsonArray("TAGs");
	
						// Every returned tag must be fit for toll. The first one that is not
						// aborts the emission, and PagBem's message is appended to the error.
						for(int i = 0; i < tagsObj.size(); i++){ 
	
							JsonElement tagElem = tagsObj.get(i);
							JsonObject tagObj = tagElem.getAsJsonObject();
	
							boolean isAptoPedagio = JsonUtils.getBoolean(tagObj, "isAptoPedagio");
							if(!isAptoPedagio){
								throw new Exception(String.format("Veículo %s não possui tag habilitada para vale pedágio. Mensagem retornada pela PagBem: ", veiculoVO.asString("PLACA")) + StringUtils.getNullAsEmpty(JsonUtils.getString(tagObj, "mensagem")));
							}	
						}

					}

				}



			}

	        Map<String, Object> result = helper.executarCarregamentoViagem(ordemCargaVO, afretamentoVO, proprietarioAnttVO, veiculoVO, motoristaVO);

	        // When there is no result, nothing is updated locally, and the payment record created
	        // above remains.
	        if (result != null) {
	            // The trip id is printed with no decimals, so a value such as 12345.0 becomes
	            // "12345". "%.0f" needs a floating-point or BigDecimal value here; any other type
	            // makes the format throw.
	            String idViagemPagBem = String.valueOf(String.format("%.0f", result.get("idViagem")));
	            String ciot = String.valueOf(result.get("CIOT"));
	            try {
	            	final DynamicVO configFinalVO = configVO;
	                // This block runs only after PagBem has accepted the trip. If it fails, the
	                // contract already exists remotely, so the rethrown message carries the CIOT
	                // and contract number for manual recording.
	                hnd.execWithTX(new JapeSession.TXBlock() {
	                    public void doWithTx() throws Exception {
	                        // The toll receipt and toll partner are filled in only when there is a
	                        // toll value and no receipt is recorded yet. An existing receipt
	                        // number is never overwritten.
	                        if (afretamentoVO.asDouble("VLRPEDAGIO") > 0 && ordemCargaVO.asString("NRORECIBOPEDAG") == null) {
	                            ordemCargaVO.setProperty("NRORECIBOPEDAG", idViagemPagBem);
	                            ordemCargaVO.setProperty("CODPARCPEDAG", configFinalVO.asBigDecimal("CODPARCPB"));
	                            persistenLocal.setValueObject ((EntityVO) ordemCargaVO);
	                        }
	
	                        afretamentoVO.setProperty("NUCIOT", ciot);
	                        // Linking CODPGTO here is what makes the "already has a contract"
	                        // check fail on any later call for this charter.
	                        afretamentoVO.setProperty("CODPGTO", pagamentoFinalVO.asBigDecimal("CODIGO"));
	                        afretamentoVO.setProperty("STATUSPGTO", "CE");
	
	                        persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
	
	                        // The payment is reloaded by its key inside this transaction rather
	                        // than reusing the earlier instance, and then receives the same CIOT
	                        // and trip id as the charter.
	                        PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento",
	                                pagamentoFinalVO.asBigDecimal("CODIGO"));
	                        final DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
	
	                        pagamentoVO.setProperty("NUCIOT", ciot);
	                        pagamentoVO.setProperty("IDCONTRATO", idViagemPagBem);
	
	                        persistentPagamento.setValueObject((EntityVO) pagamentoVO);
	                    }
	                });
	            } catch (Exception e) {
	                // The original cause is only printed. The caller receives the identifiers
	                // instead.
	                e.printStackTrace();
	                throw new Exception(String.format(
	                        "Falha ao alterar o afretamento. Número do CIOT para anotação: %s, Nro do contrato: %s",
	                        ciot, idViagemPagBem));
	            }

	            // A settlement runs only for items with a financial number and only when the
	            // configuration enables it. The first failure queues the notice and throws, which
	            // stops the loop. Entries settled before it stay settled.
	            for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
	                if (itemAftVO.asBigDecimal("NUFIN") != null && "S".equals(configVO.asString("BAIXARFINADIANTPB"))) {
	                    try {
	                        helper.baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
	
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        final String mensagem = String.format("Foi efetivada a contrato da Empresa %s e Ordem de carga %s na Pagbem, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", 
	                        		afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), itemAftVO.asBigDecimal("NUFIN"), e.getMessage());

	                        // The notice goes into its own transaction so it is committed before
	                        // the exception below leaves the method.
	                        hnd.execWithTX(new JapeSession.TXBlock() {
	                            public void doWithTx() throws Exception {
                                    Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(
                                            new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

									ArrayList<String> emails = new ArrayList<>();
									BigDecimal codFila = null;
                                    
                                    for (PersistentLocalEntity persistent : persistentUsuarios) {
                                        DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
                                        String email = usuarioVO.asString("EMAIL");
                                        if (StringUtils.getEmptyAsNull(email) != null) {
                                            emails.add(email);
                                        }
                                    }
									
									// The first address found becomes the main queue row and
									// supplies CODFILA. Every later address is attached to that
									// row as an extra recipient. With no addresses, nothing is
									// queued.
									for (int i = 0; i < emails.size(); i++) {
										String email = emails.get(i);
										if (i == 0) {
											DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
			                                emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
			                                // Encoding and decoding in ISO-8859-1 replaces any
			                                // character outside that charset with '?' before the
			                                // text is stored.
			                                emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
			                                emailFilaVO.setProperty("EMAIL", email.trim());
			                                emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
			                                emailFilaVO.setProperty("TIPOENVIO", "E");
			                                emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
			                                // The queue gives up after three send attempts.
			                                emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
			                                emailFilaVO.setProperty("STATUS", "Pendente");
			                                
			                                PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
			                                emailFilaVO = (DynamicVO) emailEntity.getValueObject();
			                                codFila = emailFilaVO.asBigDecimal("CODFILA");

										} else {
											DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
											emailCCVO.setProperty("CODFILA", codFila);
											emailCCVO.setProperty("EMAIL", email.trim());
											dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
										}
									}
	                            }
	                        });

	                        // The thrown message is the same text that was queued for the users.
	                        throw new Exception(mensagem);
	                    }
	                }
	            }

	            // The toll items are read only now, after the contract exists, and are settled
	            // with the same routine as the advance items.
	            Collection<DynamicVO> itensAfretamentoPedagio = dwfEntityFacade.findByDynamicFinderAsVO(
	                    new FinderWrapper("TmsItensAfretamento",
	                    "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
	                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
	                    		"8"}));

				    // This follows the same rules as the advance loop, but is enabled by its own
				    // configuration flag.
				    for (DynamicVO itemAftVO : itensAfretamentoPedagio) {
				        if (itemAftVO.asBigDecimal("NUFIN") != null && "S".equals(configVO.asString("BAIXARFINPEDAGPB"))) {
				            try {
				                helper.baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);

				            } catch (Exception e) {
				                e.printStackTrace();
				                final String mensagem = String.format("Foi efetivada o pagamento do pedágio da Empresa %s e Ordem de carga %s na Pagbem, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", 
				                		afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), itemAftVO.asBigDecimal("NUFIN"), e.getMessage());

				                hnd.execWithTX(new JapeSession.TXBlock() {
				                    public void doWithTx() throws Exception {
                                        Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(
                                                new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

										ArrayList<String> emails = new ArrayList<>();
										BigDecimal codFila = null;
                                        
                                        for (PersistentLocalEntity persistent : persistentUsuarios) {
                                            DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
                                            String email = usuarioVO.asString("EMAIL");
                                            if (StringUtils.getEmptyAsNull(email) != null) {
                                                emails.add(email);
                                            }
                                        }
										
										for (int i = 0; i < emails.size(); i++) {
											String email = emails.get(i);
											if (i == 0) {
												DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				                                emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de pedágio");
				                                emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
				                                emailFilaVO.setProperty("EMAIL", email.trim());
				                                emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
				                                emailFilaVO.setProperty("TIPOENVIO", "E");
				                                emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
				                                emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
				                                emailFilaVO.setProperty("STATUS", "Pendente");
				                                
				                                PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
				                                emailFilaVO = (DynamicVO) emailEntity.getValueObject();
				                                codFila = emailFilaVO.asBigDecimal("CODFILA");

											} else {
												DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
												emailCCVO.setProperty("CODFILA", codFila);
												emailCCVO.setProperty("EMAIL", email.trim());
												dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
											}
										}
		                            }
		                        });

				                throw new Exception(mensagem);
				            }
				        }
				    }
	        }
		} finally {
            // The session is closed on every path, including validation errors.
            JapeSession.close(hnd);
        }
    }
}
