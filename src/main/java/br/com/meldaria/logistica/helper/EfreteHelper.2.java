package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

public class EfreteHelper {
  public void encerrarCIOT(DynamicVO afretamentoVO) throws Exception {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    if (StringUtils.isEmpty(afretamentoVO.asString("NUCIOT")))
      throw new Exception("Afretamento não possui nro do CIOT para o encerramento."); 
    if (afretamentoVO.asBigDecimal("CODPGTO") == null)
      throw new Exception("Não foi possível localizar o número cliente do CIOT para o encerramento."); 
    DynamicVO pagamentoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[] { afretamentoVO.asBigDecimal("CODPGTO") });
    // Both the payment method and the contract status must be "CE"; anything else stops the
    // closing before any login or remote call.
    if (!"CE".equals(pagamentoVO.asString("TIPO"))) {
      throw new Exception("Forma de pagamento não é do e-Frete, não será possível encerramento.");
    }
    if (!"CE".equals(afretamentoVO.asString("STATUSPGTO")))
      throw new Exception("Contrato precisa estar emitido para encerrar."); 
    DynamicVO configVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
    BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");

    // With per-company configuration on, the company row replaces the global row for everything
    // below, including the environment, the logging flag and the login and logout calls.
    if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
      Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
      if (configsEmpresa.size() == 0)
        throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", new Object[] { codEmp })); 
      // Only the first matching company row is used.
      configVO = configsEmpresa.iterator().next();
    } 
    String token = login(configVO);
    BigDecimal pesoTotal = BigDecimal.ZERO;
    // Only CT-es with status 'A' or 'S' for this company and load order add to the total weight;
    // with none found the weight sent is 0.
    FinderWrapper finderCte = new FinderWrapper("CabecalhoNota", "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND CTE.STATUSCTE IN ('A', 'S'))", new Object[] { afretamentoVO
          .asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
    Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(finderCte);

    for (DynamicVO cteVO : ctes) {
      Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cteVO.asBigDecimal("NUNOTA") }));

      for (DynamicVO notaVO : notas) {
        // Each weight is rounded to 2 places before summing, so the total can differ from rounding
        // the raw sum, e.g. 1.005 + 1.005 gives 2.02 (1.01 + 1.01) where rounding 2.010 once gives
        // 2.01.
        pesoTotal = pesoTotal.add(BigDecimalUtil.getRounded(notaVO.asBigDecimalOrZero("PESO"), 2));
      } 
    } 

    StringBuilder xmlBody = new StringBuilder();
    xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:pef=\"http://schemas.ipc.adm.br/efrete/pef\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/pef/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\" xmlns:enc=\"http://schemas.ipc.adm.br/efrete/pef/EncerrarOperacaoTransporte\">");
    xmlBody.append("  <soapenv:Body>");
    xmlBody.append("    <pef:EncerrarOperacaoTransporte>");
    xmlBody.append("      <obj:EncerrarOperacaoTransporteRequest>");
    xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
    xmlBody.append("        <obj1:Integrador>").append("EFRETE_INTEGRADOR_ID").append("</obj1:Integrador>");
    xmlBody.append("        <obj1:Versao>1</obj1:Versao>");
    xmlBody.append("        <obj:CodigoIdentificacaoOperacao>").append(afretamentoVO.asString("NUCIOT")).append("</obj:CodigoIdentificacaoOperacao>");
    xmlBody.append("        <obj:PesoCarga>").append(BigDecimalUtil.getRounded(pesoTotal, 2).toString()).append("</obj:PesoCarga>");
    xmlBody.append("        <obj:Impostos>");
    xmlBody.append("          <obj:IRRF>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRIRRF"), 2)).append("</obj:IRRF>");
    xmlBody.append("          <obj:SestSenat>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSESTSENAT"), 2)).append("</obj:SestSenat>");
    xmlBody.append("          <obj:INSS>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRINSS"), 2)).append("</obj:INSS>");
    // ISSQN is always sent as zero, whatever the freight contract holds.
    xmlBody.append("          <obj:ISSQN>0.00</obj:ISSQN>");
    xmlBody.append("        </obj:Impostos>");
    xmlBody.append("      </obj:EncerrarOperacaoTransporteRequest>");
    xmlBody.append("    </pef:EncerrarOperacaoTransporte>");
    xmlBody.append("  </soapenv:Body>");
    xmlBody.append("</soapenv:Envelope>");

    if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
      // The session token is masked before logging the request
      String logBody = (token == null || token.isEmpty()) ? xmlBody.toString() : xmlBody.toString().replace(token, "***");
      System.out.println("[Integracao e-Frete]Encerrar CIOT Request: " + logBody);
    }
    // Any AMBIENTEEFRETE value other than "P" sends the request to the development host.
    String url = ("P".equals(configVO.asString("AMBIENTEEFRETE"))) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br";
    String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/PefService.asmx", "http://schemas.ipc.adm.br/efrete/pef/EncerrarOperacaoTransporte", xmlBody.toString());

    if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
      System.out.println("[Integracao e-Frete]Encerrar CIOT Response: " + strRetorno);
    }
    if (strRetorno != null) {
      // The response is cleaned before parsing: the XML declaration is stripped and every '&' is
      // removed, so entity references in the reply are lost rather than decoded.
      strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
      strRetorno = strRetorno.replaceAll("&", "");
      Document docResponse = null;
      try {
        docResponse = XMLUtils.buildDocumentFromString(strRetorno);
      } catch (Exception e) {
        e.printStackTrace();
        throw new RuntimeException("Erro no retorno do serviço EncerrarOperacaoTransporte. Não foi retornado um xml válido.", e);
      } 

      Element rootResponse = docResponse.getRootElement();
      String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EncerrarOperacaoTransporteResponse//EncerrarOperacaoTransporteResult//Sucesso");

      // Only a Sucesso text of "true" (any case) counts as success; any other value, including a
      // missing node, falls through to reading the exception message.
      if ("true".equalsIgnoreCase(sucesso)) {
        String protocolo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EncerrarOperacaoTransporteResponse//EncerrarOperacaoTransporteResult//Protocolo");

        try {
          // The rows are reloaded by primary key instead of writing back the VO passed in, so the
          // update is applied to the current persisted state.
          PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] { afretamentoVO
                .asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") });
          afretamentoVO = (DynamicVO)persistentAfretamento.getValueObject();
          afretamentoVO.setProperty("STATUSPGTO", "CR");
          persistentAfretamento.setValueObject((EntityVO)afretamentoVO);

          PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", new Object[] { afretamentoVO
                .asBigDecimal("CODPGTO") });
          pagamentoVO = (DynamicVO)persistentPagamento.getValueObject();
          pagamentoVO.setProperty("DHENCERRAR", TimeUtils.getNow());
          pagamentoVO.setProperty("PROTOCOLOENCE", protocolo);
          persistentPagamento.setValueObject((EntityVO)pagamentoVO);
        } catch (Exception e) {
          e.printStackTrace();
          throw new Exception(String.format("Falha ao alterar o afretamento. Número do protocolo de encerramento do CIOT para anotação: %s", new Object[] { protocolo }));
        } 

        // Logout failures are only printed, so a closing that was already persisted is never
        // reported as failed.
        try {
          logout(configVO, token);
        } catch (Exception e) {
          e.printStackTrace();
        } 

        return;
      } 
      // When the call did not succeed, the message is read from the Excecao node; if that node is
      // missing the exception is thrown with a null message.
      String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EncerrarOperacaoTransporteResponse//Excecao//Mensagem");

      throw new Exception(mensagem);
    } 

    // Reached only when the SOAP call returned null.
    throw new Exception("Falha ao obter resultado do encerramento do CIOT: Não foi retornado conteúdo.");
  }

  /**
   * Does nothing when the entry has no DHBAIXA; otherwise the reversal runs in its own
   * transaction, and on failure the users are e-mailed and an exception is thrown.
   */
  public static void estornar(JapeSession.SessionHandle hnd, EntityFacade dwfEntityFacade, JdbcWrapper jdbc, final DynamicVO finVO, final BigDecimal usuarioLogado, final String tipo) throws Exception {
    if (finVO.asTimestamp("DHBAIXA") != null) {
      try {
        JapeSession.TXBlock myTX = new JapeSession.TXBlock()
          {
            @Override
            public void doWithTx() throws Exception {
              EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
              BigDecimal nuBco = finVO.asBigDecimal("NUBCO");
              helper.preparaEstorno(nuBco, usuarioLogado);
              FinanceiroUtils.removeImpostosMensais(nuBco);
              // The reversed entries are captured here, before recomposition and renegotiation
              // clean-up, and are passed to ajustarEstorno at the end of the block.
              Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(finVO.asBigDecimal("NURENEG"), nuBco);

              if (helper.isRecomposicao()) {
                helper.efetuaRecomposicao(usuarioLogado);
              }

              // A null NURENEG is read as zero, so the renegotiation step is skipped.
              BigDecimal nuReneg = BigDecimalUtil.getValue(finVO.asBigDecimal("NURENEG"), BigDecimalUtil.ZERO_VALUE);
              if (nuReneg.intValue() != 0) {
                StringBuffer buf = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN FIN ");

                // Entries of a renegotiation may carry the number itself or its negative, so both
                // are counted.
                buf.append(" WHERE FIN.NURENEG IN (?, ?)");
                PreparedStatement ps = jdbc.getPreparedStatement(buf.toString());

                ps.setBigDecimal(1, nuReneg);
                ps.setBigDecimal(2, nuReneg.negate());
                ResultSet rs = ps.executeQuery();
                // A renegotiation left with a single entry is undone on that entry
                if (rs.next() && rs.getInt(1) == 1) {
                  FinderWrapper finderFin = new FinderWrapper("Financeiro", null, "this.NURENEG IN (?, ?)", new Object[] { nuReneg, nuReneg.negate() });

                  Iterator iteFin = dwfEntityFacade.findByDynamicFinder(finderFin).iterator();

                  while (iteFin.hasNext()) {
                    PersistentLocalEntity entity = (PersistentLocalEntity)iteFin.next();

                    FinanceiroVO vo = (FinanceiroVO)((DynamicVO)entity.getValueObject()).wrapInterface(FinanceiroVO.class);

                    vo.setNURENEG(null);
                    entity.setValueObject((EntityVO)vo);
                  } 
                } 
              } 

              FinanceiroUtils.ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos);
            }
          };
        hnd.execWithTX(myTX);
      } catch (Exception e) {
        e.printStackTrace();
        final String mensagemFinal = String.format("Foi feito o cancelamento do " + tipo + " da Empresa %s e Ordem de carga %s no Efrete, porém não foi possível realizar o estorno do financeiro no sistema.\nO estorno precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", new Object[] { finVO
                .asBigDecimal("CODEMP"), finVO.asBigDecimal("ORDEMCARGA"), finVO.asBigDecimal("NUFIN"), e.getMessage() });

        // Queues an e-mail to the users allowed to change PEF: the first one is the recipient, the others get copies
        hnd.execWithTX(new JapeSession.TXBlock()
            {
              @Override
              public void doWithTx() throws Exception {
                BigDecimal codFila = null;

                Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));

                ArrayList<String> emails = new ArrayList<>();
                for (PersistentLocalEntity persistent : persistentUsuarios) {
                  DynamicVO usuarioVO = (DynamicVO)persistent.getValueObject();
                  String email = usuarioVO.asString("EMAIL");
                  // Users with a blank e-mail are skipped; if none remain, nothing is queued.
                  if (StringUtils.getEmptyAsNull(email) != null)
                    emails.add(email); 
                } 
                for (int i = 0; i < emails.size(); i++) {
                  String email = emails.get(i);
                  if (i == 0) {
                    DynamicVO emailFilaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
                    emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
                    // The message goes through an ISO-8859-1 round trip, so characters outside
                    // that charset become '?'.
                    emailFilaVO.setProperty("MENSAGEM", (new String(mensagemFinal.getBytes("ISO-8859-1"), "ISO-8859-1")).toCharArray());
                    emailFilaVO.setProperty("EMAIL", email.trim());
                    emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
                    emailFilaVO.setProperty("TIPOENVIO", "E");
                    emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
                    // The queued e-mail allows at most 3 send attempts.
                    emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3L));
                    emailFilaVO.setProperty("STATUS", "Pendente");

                    PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO)emailFilaVO);
                    emailFilaVO = (DynamicVO)emailEntity.getValueObject();
                    // The CODFILA generated for the first message links every later recipient to
                    // it as a copy.
                    codFila = emailFilaVO.asBigDecimal("CODFILA");
                  } else {
                    DynamicVO emailCCVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
                    emailCCVO.setProperty("CODFILA", codFila);
                    emailCCVO.setProperty("EMAIL", email.trim());

                    dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO)emailCCVO);
                  } 
                } 
              }
            });
        throw new Exception(mensagemFinal);
      } 
    }
  }
}
