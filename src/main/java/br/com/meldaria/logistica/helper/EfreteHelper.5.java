package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

public class EfreteHelper {

	/**
	 * The literal T00:00:00 forces midnight, so only the date part of any timestamp reaches the
	 * request.
	 */
	public static final SimpleDateFormat sdfNascimento = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");
	
	/**
	 * CODTIPCOB values that pick the advance item and the balance item out of TmsItensAfretamento.
	 */
	private static final BigDecimal TIPO_ADIANTAMENTO = BigDecimal.valueOf(2);
	private static final BigDecimal TIPO_SALDO = BigDecimal.valueOf(3);
	
	/**
	 * Area code and number as whole ints. Any leading zeros are not kept when they are written
	 * out.
	 */
	private static class Telefone {
		int ddd;
		int telefone;
		
		Telefone(int ddd, int telefone) {
			this.ddd = ddd;
			this.telefone = telefone;
		}
	}
	
	/**
	 * Registers a transport operation with e-Frete for one load order and its charter, then stores
	 * the returned CIOT number on the charter and on a new payment record. It needs at least one
	 * approved CT-e/NFS-e, an advance item and a balance item for the charter, an expected arrival
	 * date, and filled address data for the destination, the company and the client. Any missing
	 * piece ends in an Exception with a user-facing message.
	 */
	private void gerarCiot(DynamicVO configVO, DynamicVO ordemCargaVO, DynamicVO proprietarioVO, DynamicVO motoristaVO, DynamicVO veiculoVO, DynamicVO afretamentoVO, String token, boolean isGratuito) throws Exception {
		EntityFacade dwfEntityFacade =  EntityFacadeFactory.getDWFFacade();
		
		DynamicVO complementoMotoristaVO = motoristaVO.asDymamicVO("ComplementoParc");
		
		// A CT-e/NFS-e counts if its status is A or S. It also counts if the operation type has a
		// ROT config that either allows it without approval or has a released note (STATUSNOTA =
		// 'L'). Ordering by NUMNOTA makes the document list and the CT-e partner fallbacks
		// deterministic.
		FinderWrapper finder = new FinderWrapper("CabecalhoNota", "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND (CTE.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L'))))", new Object[]{ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")});
        finder.setOrderBy("this.NUMNOTA");
		
       	Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(finder);

       	// With no approved documents there is no weight or document list to send, so the operation
       	// is refused before anything is persisted.
       	if(ctes.size() == 0) {
       		throw new Exception("Não foram encontratos CT-e's ou NFS-e's aprovados para esta ordem de carga.");
       	}

       	BigDecimal pesoTotal = BigDecimal.ZERO;
		StringBuffer strCtes = new StringBuffer();
		BigDecimal codParcIni = ordemCargaVO.asBigDecimalOrZero("CODPARCCOL");
		BigDecimal codParcFin = ordemCargaVO.asBigDecimalOrZero("CODPARCENT");
		BigDecimal codParc = ordemCargaVO.asBigDecimalOrZero("CODPARCCLI");
       	
		Collection<DynamicVO> notasViagem = new ArrayList<DynamicVO>();
		
       	// Origin falls back in this order: collection partner, then sender on the order, then
       	// consignee on the first CT-e, then sender on the CT-e. The loop below only fills a value
       	// that is still zero, so the first CT-e in NUMNOTA order that has one wins.
       	if(codParcIni.intValue() == 0) {
			codParcIni = ordemCargaVO.asBigDecimalOrZero("CODPARCREM");
		}
       	
       	// Destination falls back in this order: delivery partner, then recipient on the order,
       	// then redispatch partner on a CT-e, then recipient on the CT-e.
       	if(codParcFin.intValue() == 0) {
			codParcFin = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");
		}
		
		for (DynamicVO cteVO : ctes) {
			if(strCtes.length() > 0) {
				strCtes.append(", ");
			}
			
			// This builds the "number / series" list, for example "123 / 1, 124 / 1". The list is
			// reused as DocumentoViagem, as the Documento of each payment and in the observation
			// text.
			strCtes.append(cteVO.asBigDecimal("NUMNOTA")).append(" / ").append(cteVO.asString("SERIENOTA"));

			if(codParcIni.intValue() == 0) {
				codParcIni = cteVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO");	
				if(codParcIni.intValue() == 0) {
					codParcIni = cteVO.asBigDecimalOrZero("CODPARCREMETENTE");	
				}
			}
			
			if(codParcFin.intValue() == 0) {
				codParcFin = cteVO.asBigDecimalOrZero("CODPARCREDESPACHO");
				if(codParcFin.intValue() == 0) {
					codParcFin = cteVO.asBigDecimalOrZero("CODPARCDEST");
				}
			}
			
			if(codParc.intValue() == 0) {
				codParc = cteVO.asBigDecimalOrZero("CODPARC");			
			}
			
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[]{cteVO.asBigDecimal("NUNOTA")}));
			
			for (DynamicVO notaVO : notas) {
				// Each note's weight is rounded to 2 places before it is added, so the total is a
				// sum of rounded values. It can differ slightly from rounding the raw sum.
				pesoTotal = pesoTotal.add(BigDecimalUtil.getRounded(notaVO.asBigDecimalOrZero("PESO"), 2));
			}
			
			notasViagem.addAll(notas);
		}
		
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", ordemCargaVO.asBigDecimal("CODEMP"));
		
		// When the company has a head office, the head office data is used from here on. That
		// covers the CNPJ, RNTRC, address and phone.
		if(empresaVO.asBigDecimal("CODEMPMATRIZ") != null) {
			empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", empresaVO.asBigDecimal("CODEMPMATRIZ"));
		}
		
		//Cria um pagamento para gerar o ID do CE
		DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
		pagamentoVO.setProperty("TIPO", "CE");
		pagamentoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
		pagamentoVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
		pagamentoVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
		pagamentoVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
		
		PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoVO);
		pagamentoVO = (DynamicVO) persistentPamcard.getValueObject();
		
		if(codParcIni.intValue() == 0) {
			throw new Exception("Não foi localizado Parceiro de origem para a viagem.");
		}
		
		if(codParcFin.intValue() == 0) {
			throw new Exception("Não foi localizado Parceiro de destino para a viagem.");
		}
		
		if(codParc.intValue() == 0) {
			throw new Exception("Não foi localizado Parceiro Cliente para a viagem.");
		}
		
		DynamicVO parceiroIniVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcIni);
		DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcFin);
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
		
		//Caso o CPF/CNPJ do parceiro cliente esteja zerado, utiliza o destinatario como tomador
		if("00000000000000".equals(parceiroVO.asString("CGC_CPF"))||"00000000000".equals(parceiroVO.asString("CGC_CPF"))) {
			parceiroVO = parceiroDestVO;
		}
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:pef=\"http://schemas.ipc.adm.br/efrete/pef\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/pef/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\" xmlns:adic=\"http://schemas.ipc.adm.br/efrete/pef/AdicionarOperacaoTransporte\">");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <pef:AdicionarOperacaoTransporte>");
		xmlBody.append("      <obj:AdicionarOperacaoTransporteRequest>");
		xmlBody.append("        <obj1:Integrador>").append( "INTEGRADOR_ID_PLACEHOLDER").append("</obj1:Integrador>");
		xmlBody.append("        <obj1:Versao>7</obj1:Versao>");
		xmlBody.append("        <obj:TipoViagem>Padrao</obj:TipoViagem>");
		xmlBody.append("        <obj:EmissaoGratuita>").append(isGratuito).append("</obj:EmissaoGratuita>");
			
		if(isGratuito) {
			xmlBody.append("          <obj:TipoPagamento>TransferenciaBancaria</obj:TipoPagamento>");
		}else {
			xmlBody.append("          <obj:TipoPagamento>eFRETE</obj:TipoPagamento>");	
		}
		
		xmlBody.append("        <obj:BloquearNaoEquiparado>false</obj:BloquearNaoEquiparado>");
		xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
		
		// Only the production environment ("P") sends the real company CNPJ. Any other value sends
		// the fixed CNPJ below, and the production check further down does the same for the whole
		// contracting party block.
		if("P".equals(configVO.asString("AMBIENTEEFRETE"))) {
			xmlBody.append("        <obj:MatrizCNPJ>").append(empresaVO.asString("CGC")).append("</obj:MatrizCNPJ>");
			xmlBody.append("        <obj:FilialCNPJ>").append(empresaVO.asString("CGC")).append("</obj:FilialCNPJ>");
		}else {
			xmlBody.append("        <obj:MatrizCNPJ>11222333000181</obj:MatrizCNPJ>");
			xmlBody.append("        <obj:FilialCNPJ>11222333000181</obj:FilialCNPJ>");
		}
				
		// This is the key the service uses for this operation. It comes from the payment row
		// created above, so each call sends a new value.
		xmlBody.append("        <obj:IdOperacaoCliente>").append(pagamentoVO.asInt("CODIGO")).append("</obj:IdOperacaoCliente>");		
		
		Timestamp dataSaida = null;
		
		// The trip start is the planned departure only when its date is later than today.
		// Otherwise it is now, so a past or missing planned departure never becomes the start
		// date.
		if(StringUtils.isNotEmpty(ordemCargaVO.asTimestamp("DTPREVSAIDA")) && TimeUtils.compareOnlyDates(ordemCargaVO.asTimestamp("DTPREVSAIDA"), TimeUtils.getNow()) > 0){
			dataSaida = ordemCargaVO.asTimestamp("DTPREVSAIDA");
		}else {
			dataSaida = TimeUtils.getNow();
		}
		
		xmlBody.append("        <obj:DataInicioViagem>").append(sdfNascimento.format(dataSaida)).append("</obj:DataInicioViagem>");
		
		// The arrival date is required because it becomes DataFimViagem and also the release date
		// of the balance payment.
		if(StringUtils.isEmpty(ordemCargaVO.asTimestamp("DHPREVCGD"))){
			throw new Exception("Para emitir o contrato com a e-Frete é necessário informar a data de previsão de chegada."); 
		}
		
		DynamicVO prodPredominanteVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", ordemCargaVO.asBigDecimal("CODPROD"));
		DynamicVO especieMercadoria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Volume", prodPredominanteVO.asString("CODVOL"));
		
		String unidade = especieMercadoria.asString("UNIDADEEFRETE");
		
		// A missing e-Frete unit on the volume type is sent as "Indefinido" rather than left
		// empty.
		if(unidade == null) {
			unidade = "Indefinido";
		}
		
		// Distance falls back in this order: the order itself, then the route when CODROTA > 0,
		// then the first RotaCarga row that matches the origin and destination partners. If none
		// has a value, 0 is sent.
		BigDecimal distanciaPercorrida = ordemCargaVO.asBigDecimalOrZero("DISTANCIA");
		
		if(distanciaPercorrida.intValue() == 0 && ordemCargaVO.asInt("CODROTA") > 0) {
			DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));
			distanciaPercorrida = rotaVO.asBigDecimalOrZero("DISTANCIA");
		}
		
		if(distanciaPercorrida.intValue() == 0 && codParcIni != null && codParcFin != null) {
			Collection<DynamicVO> distancias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RotaCarga", "this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[] {codParcIni, codParcFin}));
			if(distancias.size() > 0) {
				DynamicVO distanciaVO = distancias.iterator().next();
				distanciaPercorrida = distanciaVO.asBigDecimalOrZero("DISTANCIA");
			}
		}
		
		xmlBody.append("        <obj:DataFimViagem>").append(sdfNascimento.format(ordemCargaVO.asTimestamp("DHPREVCGD"))).append("</obj:DataFimViagem>");
		xmlBody.append("        <obj:CodigoNCMNaturezaCarga>0001</obj:CodigoNCMNaturezaCarga>");
		xmlBody.append("        <obj:PesoCarga>").append(BigDecimalUtil.getRounded(pesoTotal, 2).toString()).append("</obj:PesoCarga>");
		xmlBody.append("        <obj:TipoEmbalagem>").append(unidade).append("</obj:TipoEmbalagem>");
		xmlBody.append("        <adic:Viagens>");
		xmlBody.append("          <adic:DocumentoViagem>").append(strCtes.toString()).append("</adic:DocumentoViagem>");
		xmlBody.append("          <adic:CodigoMunicipioOrigem>").append(parceiroIniVO.asBigDecimal("Cidade.CODMUNFIS")).append("</adic:CodigoMunicipioOrigem>");
		xmlBody.append("          <adic:CodigoMunicipioDestino>").append(parceiroDestVO.asBigDecimal("Cidade.CODMUNFIS")).append("</adic:CodigoMunicipioDestino>");
		xmlBody.append("          <adic:CepOrigem>").append(parceiroIniVO.asString("CEP")).append("</adic:CepOrigem>");
		xmlBody.append("          <adic:CepDestino>").append(parceiroDestVO.asString("CEP")).append("</adic:CepDestino>");
		xmlBody.append("          <adic:DistanciaPercorrida>").append(distanciaPercorrida).append("</adic:DistanciaPercorrida>");
		
		// TipoPagamento is also written at this level, with the same choice as in the header,
		// depending on isGratuito.
		if(isGratuito) {
			xmlBody.append("          <obj:TipoPagamento>TransferenciaBancaria</obj:TipoPagamento>");
		}else {
			xmlBody.append("          <obj:TipoPagamento>eFRETE</obj:TipoPagamento>");	
		}
		xmlBody.append("          <obj:Valores>");
		xmlBody.append("            <obj:TotalOperacao>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRLIQ"), 2)).append("</obj:TotalOperacao>");
		xmlBody.append("            <obj:TotalViagem>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2)).append("</obj:TotalViagem>");

		xmlBody.append("            <obj:TotalDeAdiantamento>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRADIANT"), 2)).append("</obj:TotalDeAdiantamento>");
		xmlBody.append("            <obj:TotalDeQuitacao>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSALDOFRETE"), 2)).append("</obj:TotalDeQuitacao>");
		xmlBody.append("            <obj:Combustivel>0.00</obj:Combustivel>");
		xmlBody.append("            <obj:Pedagio>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"), 2)).append("</obj:Pedagio>");
		xmlBody.append("            <obj:OutrosCreditos>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRACRES"), 2)).append("</obj:OutrosCreditos>");
		
		// A justification is added only when the credit value is positive. It lists the
		// descriptions of the manual (TIPOVALOR 'M') add items, joined with ", ".
		if(afretamentoVO.asDouble("VLRACRES") > 0) {
			Collection<DynamicVO> itensAfretamentoCredito = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.TIPOPER = 'SOMAR' AND this.TIPOVALOR = 'M'", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")}));
			
			StringBuffer strCreditos = new StringBuffer();
			
			for (DynamicVO itemVO : itensAfretamentoCredito) {
				if(strCreditos.length() > 0) {
					strCreditos.append(", ");
				}
				
				strCreditos.append(itemVO.asString("TmsTipoCobrancaAfretamento.DESCRICAO"));
			}
			
			xmlBody.append("            <obj:JustificativaOutrosCreditos>").append(strCreditos).append("</obj:JustificativaOutrosCreditos>");	
		}
		
		xmlBody.append("            <obj:Seguro>0.00</obj:Seguro>");
		xmlBody.append("            <obj:OutrosDebitos>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRDESC"), 2)).append("</obj:OutrosDebitos>");
		
		// This works the same way as the credits, but uses the subtract items and the discount
		// value.
		if(afretamentoVO.asDouble("VLRDESC") > 0) {
			Collection<DynamicVO> itensAfretamentoDesconto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.TIPOPER = 'SUBTRAIR' AND this.TIPOVALOR = 'M'", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")}));
			
			StringBuffer strDescontos = new StringBuffer();
			
			for (DynamicVO itemVO : itensAfretamentoDesconto) {
				if(strDescontos.length() > 0) {
					strDescontos.append(", ");
				}
				
				strDescontos.append(itemVO.asString("TmsTipoCobrancaAfretamento.DESCRICAO"));
			}
			xmlBody.append("            <obj:JustificativaOutrosDebitos>").append(strDescontos).append("</obj:JustificativaOutrosDebitos>");
		}
		
		xmlBody.append("          </obj:Valores>");
		xmlBody.append("          <adic:NotasFiscais>");
		
		for (DynamicVO notaVO : notasViagem) {
			// Tolerance is looked up by the order's own CODPARCCLI, not by the fallback client
			// chosen above. The lookup gives the same result for every note. TIPOCOB T means full
			// loss charge, P means only the excess, and anything else or no row means no loss
			// charge.
			BigDecimal codParcCli = ordemCargaVO.asBigDecimalOrZero("CODPARCCLI");
			
			Collection<DynamicVO> quebraProdutos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsQuebraProduto", "this.CODPARC = ? AND this.CODPROD = ?", new Object[] {codParcCli, ordemCargaVO.asBigDecimal("CODPROD")}));
			
			String quebraTipoCobranca = "SemQuebra";
			
			BigDecimal percTolerancia = BigDecimal.ZERO;
			
			if(quebraProdutos.size() > 0) {
				DynamicVO quebraProdutosVO = quebraProdutos.iterator().next();
				
				if("T".equals(quebraProdutosVO.asString("TIPOCOB"))) {
					quebraTipoCobranca = "QuebraIntegral";
				}else if("P".equals(quebraProdutosVO.asString("TIPOCOB"))) {
					quebraTipoCobranca = "QuebraSomenteUltrapassado";
				}
				
				percTolerancia = quebraProdutosVO.asBigDecimalOrZero("PERCTOL");
			}
			
			xmlBody.append("            <adic:NotaFiscal>");
			
			xmlBody.append("              <adic:Numero>").append(notaVO.asString("NUMERO")).append("</adic:Numero>");
			xmlBody.append("              <adic:Serie>").append(notaVO.asString("SERIE")).append("</adic:Serie>");
			xmlBody.append("              <adic:Data>").append(sdfNascimento.format(notaVO.asTimestamp("DTEMISSAO"))).append("</adic:Data>");
			xmlBody.append("              <adic:ValorTotal>").append(notaVO.asBigDecimalOrZero("VLRNOTA")).append("</adic:ValorTotal>");
			// Value per unit is the note value divided by its weight. For example, 1000 / 250 =
			// 4.00. A note with zero weight makes divide throw an ArithmeticException. The freight
			// per unit below divides the charter's whole net value by each note's weight in the
			// same way.
			xmlBody.append("              <adic:ValorDaMercadoriaPorUnidade>").append(BigDecimalUtil.getRounded(notaVO.asBigDecimalOrZero("VLRNOTA").divide(notaVO.asBigDecimalOrZero("PESO"), BigDecimalUtil.MATH_CTX), 2).toString()).append("</adic:ValorDaMercadoriaPorUnidade>");
			xmlBody.append("              <adic:CodigoNCMNaturezaCarga>0001</adic:CodigoNCMNaturezaCarga>");
			xmlBody.append("              <adic:UnidadeDeMedidaDaMercadoria>Kg</adic:UnidadeDeMedidaDaMercadoria>");
			xmlBody.append("              <adic:TipoDeCalculo>").append(quebraTipoCobranca).append("</adic:TipoDeCalculo>");
			xmlBody.append("              <adic:ValorDoFretePorUnidadeDeMercadoria>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRLIQ").divide(notaVO.asBigDecimalOrZero("PESO"), BigDecimalUtil.MATH_CTX), 2).toString()).append("</adic:ValorDoFretePorUnidadeDeMercadoria>");
	        xmlBody.append("              <adic:QuantidadeDaMercadoriaNoEmbarque>").append(BigDecimalUtil.getRounded(notaVO.asBigDecimalOrZero("PESO"), 2).toString()).append("</adic:QuantidadeDaMercadoriaNoEmbarque>"); 
			xmlBody.append("              <adic:ToleranciaDePerdaDeMercadoria>");
			xmlBody.append("                <adic:Tipo>Porcentagem</adic:Tipo>");
			xmlBody.append("                <adic:Valor>").append(BigDecimalUtil.getRounded(percTolerancia, 2).toString()).append("</adic:Valor>");
			xmlBody.append("              </adic:ToleranciaDePerdaDeMercadoria>");
			xmlBody.append("            </adic:NotaFiscal>");
		}

		xmlBody.append("          </adic:NotasFiscais>");
		xmlBody.append("        </adic:Viagens>");
		xmlBody.append("        <obj:Impostos>");
		xmlBody.append("          <obj:IRRF>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRIRRF"), 2)).append("</obj:IRRF>");
		xmlBody.append("          <obj:SestSenat>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSESTSENAT"), 2)).append("</obj:SestSenat>");
		xmlBody.append("          <obj:INSS>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRINSS"), 2)).append("</obj:INSS>");

		xmlBody.append("          <obj:ISSQN>0.00</obj:ISSQN>");
		xmlBody.append("        </obj:Impostos>");
	
		// The advance and balance items are required. If either query is empty, the method fails
		// at the very end with the matching message. An item with a value of zero or less is
		// accepted but adds no Pagamentos block.
		Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), TIPO_ADIANTAMENTO}));	
		
		DynamicVO itemAdiantamentoVO = null;
		DynamicVO itemSaldoVO = null;
		if(itensAfretamentoAdiantamento.size() > 0) {
		 itemAdiantamentoVO = itensAfretamentoAdiantamento.iterator().next();
		 
		 if(itemAdiantamentoVO.asDouble("VALOR") > 0) {
			 xmlBody.append("        <adic:Pagamentos>");
			 xmlBody.append("          <adic:IdPagamentoCliente>").append(itemAdiantamentoVO.asBigDecimal("NUFIN")).append("</adic:IdPagamentoCliente>");
				
			 // The advance is released on the trip start date, and the balance is released on the
			 // expected arrival date.
			 xmlBody.append("          <adic:DataDeLiberacao>").append(sdfNascimento.format(dataSaida)).append("</adic:DataDeLiberacao>");
			 xmlBody.append("          <adic:Valor>").append(BigDecimalUtil.getRounded(itemAdiantamentoVO.asBigDecimalOrZero("VALOR"), 2)).append("</adic:Valor>");
			
			 xmlBody.append("          <obj:Categoria>Adiantamento</obj:Categoria>");
			 xmlBody.append("          <adic:Documento>").append(strCtes).append("</adic:Documento>");
			
			 if(isGratuito) {
				xmlBody.append("          <obj:TipoPagamento>TransferenciaBancaria</obj:TipoPagamento>");
			 }else {
				xmlBody.append("          <obj:TipoPagamento>eFRETE</obj:TipoPagamento>");	
			 }
			
			// Bank details are sent only for free issuance (bank transfer). Each field is left out
			// when it is empty.
			if(isGratuito) {
				xmlBody.append("          <obj:InformacoesBancarias>");
				if(afretamentoVO.asBigDecimal("CODBCOADIANT") != null) {
					xmlBody.append("            <obj:InstituicaoBancaria>").append(afretamentoVO.asBigDecimal("CODBCOADIANT")).append("</obj:InstituicaoBancaria>");	
				}
				
				if(StringUtils.isNotEmpty(afretamentoVO.asString("AGENCIAADIANT"))) {
					// The agency and its digit are joined with a hyphen, so "1234" and "5" become
					// "1234-5". Without a digit, only "1234" is sent.
					xmlBody.append("            <obj:Agencia>").append(afretamentoVO.asString("AGENCIAADIANT") + ((StringUtils.isEmpty(afretamentoVO.asString("DIGITOADIANT"))?"":"-"+afretamentoVO.asString("DIGITOADIANT")))).append("</obj:Agencia>");				
				}
				
				if(StringUtils.isNotEmpty(afretamentoVO.asString("CONTAADIANT"))) {
					xmlBody.append("            <obj:Conta>").append(afretamentoVO.asString("CONTAADIANT")).append("</obj:Conta>");
				}
			
				// A type of CP stops the operation, P is sent as savings, and any other non-empty
				// type is sent as checking.
				if(StringUtils.isNotEmpty(afretamentoVO.asString("TIPOCONTAADIANT"))) {
					String conta = "ContaCorrente";
					
					if("CP".equals(afretamentoVO.asString("TIPOCONTAADIANT"))) {
						throw new Exception("A Efrete não possui suporta para conta de conta de pagamento. Altere o tipo da conta de adiantamento.");
					}else if("P".equals(afretamentoVO.asString("TIPOCONTAADIANT"))) {
						conta = "ContaPoupanca";
					}
					xmlBody.append("            <obj:TipoConta>").append(conta).append("</obj:TipoConta>");						
				}
			
				xmlBody.append("          </obj:InformacoesBancarias>");
			}
			
			xmlBody.append("        </adic:Pagamentos>");
		 }

		Collection<DynamicVO> itensAfretamentoSaldo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), TIPO_SALDO}));	
		
		if(itensAfretamentoSaldo.size() > 0) {
			itemSaldoVO = itensAfretamentoSaldo.iterator().next();
			
			if(itemSaldoVO.asDouble("VALOR") > 0) {
				xmlBody.append("        <adic:Pagamentos>");
				xmlBody.append("          <adic:IdPagamentoCliente>").append(itemSaldoVO.asBigDecimal("NUFIN")).append("</adic:IdPagamentoCliente>");
				
				xmlBody.append("          <adic:DataDeLiberacao>").append(sdfNascimento.format(ordemCargaVO.asTimestamp("DHPREVCGD"))).append("</adic:DataDeLiberacao>");
				xmlBody.append("          <adic:Valor>").append(BigDecimalUtil.getRounded(itemSaldoVO.asBigDecimalOrZero("VALOR"), 2)).append("</adic:Valor>");
				
				xmlBody.append("          <obj:Categoria>Quitacao</obj:Categoria>");
				xmlBody.append("          <adic:Documento>").append(strCtes).append("</adic:Documento>");

				if(isGratuito) {
					xmlBody.append("          <obj:TipoPagamento>TransferenciaBancaria</obj:TipoPagamento>");
				}else {
					xmlBody.append("          <obj:TipoPagamento>eFRETE</obj:TipoPagamento>");	
				}
				
				// The balance uses the same bank-detail rules as the advance, but reads the SALDO
				// columns.
				if(isGratuito) {
					xmlBody.append("          <obj:InformacoesBancarias>");
					if(afretamentoVO.asBigDecimal("CODBCOSALDO") != null) {
						xmlBody.append("            <obj:InstituicaoBancaria>").append(afretamentoVO.asBigDecimal("CODBCOSALDO")).append("</obj:InstituicaoBancaria>");	
					}
					
					if(StringUtils.isNotEmpty(afretamentoVO.asString("AGENCIASALDO"))) {
						xmlBody.append("            <obj:Agencia>").append(afretamentoVO.asString("AGENCIASALDO") + ((StringUtils.isEmpty(afretamentoVO.asString("DIGITOSALDO"))?"":"-"+afretamentoVO.asString("DIGITOSALDO")))).append("</obj:Agencia>");				
					}
					
					if(StringUtils.isNotEmpty(afretamentoVO.asString("CONTASALDO"))) {
						xmlBody.append("            <obj:Conta>").append(afretamentoVO.asString("CONTASALDO")).append("</obj:Conta>");
					}
					
					if(StringUtils.isNotEmpty(afretamentoVO.asString("TIPOCONTASALDO"))) {
						String conta = "ContaCorrente";
						
						if("CP".equals(afretamentoVO.asString("TIPOCONTASALDO"))) {
							throw new Exception("A Efrete não possui suporta para conta de conta de pagamento. Altere o tipo da conta de saldo.");
						}else if("P".equals(afretamentoVO.asString("TIPOCONTASALDO"))) {
							conta = "ContaPoupanca";
						}
						
						xmlBody.append("            <obj:TipoConta>").append(conta).append("</obj:TipoConta>");						
					}
					
					xmlBody.append("          </obj:InformacoesBancarias>");
				}				
				
				xmlBody.append("        </adic:Pagamentos>");		
			}
			
			xmlBody.append("        <adic:Contratado>");
			xmlBody.append("          <adic:CpfOuCnpj>").append(proprietarioVO.asString("CGC_CPF")).append("</adic:CpfOuCnpj>");
			xmlBody.append("          <adic:RNTRC>").append(proprietarioVO.asString("RNTRC")).append("</adic:RNTRC>");
			xmlBody.append("        </adic:Contratado>");
		
			xmlBody.append("        <adic:Motorista>");
			xmlBody.append("          <adic:CpfOuCnpj>").append(motoristaVO.asString("CGC_CPF")).append("</adic:CpfOuCnpj>");
			xmlBody.append("          <adic:CNH>").append(complementoMotoristaVO.asString("NROCNH")).append("</adic:CNH>");
	
			// FAX is sent as the driver's mobile number. It is included only when filled.
			if(StringUtils.isNotEmpty(motoristaVO.asString("FAX"))) {
				Telefone cel = getTelefone(motoristaVO.asString("FAX"));
				xmlBody.append("          <obj:Celular>");
				xmlBody.append("            <obj1:DDD>").append(cel.ddd).append("</obj1:DDD>");
				xmlBody.append("            <obj1:Numero>").append(cel.telefone).append("</obj1:Numero>");
				xmlBody.append("          </obj:Celular>");
			}
			
			xmlBody.append("        </adic:Motorista>");
		
			// These checks run before the Endereco lookup, so a partner without an address gets a
			// clear message instead of a failed lookup.
			if(parceiroDestVO.asBigDecimal("CODEND") == null) {
				throw new Exception(String.format("Destinatário %s-%s não possui o Endereço preenchido.", parceiroDestVO.asBigDecimal("CODPARC"), parceiroDestVO.asString("NOMEPARC")));		
			}
			
			if(parceiroDestVO.asBigDecimal("CODBAI") == null) {
				throw new Exception(String.format("Destinatário %s-%s não possui o Bairro preenchido.", parceiroDestVO.asBigDecimal("CODPARC"), parceiroDestVO.asString("NOMEPARC")));
			}

			if(parceiroDestVO.asString("CEP") == null) {
				throw new Exception(String.format("Destinatário %s-%s não possui o CEP preenchido.", parceiroDestVO.asBigDecimal("CODPARC"), parceiroDestVO.asString("NOMEPARC")));
			}
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO enderecoDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroDestVO.asBigDecimal("CODEND"));
			
			String nomeRuaDest = "";
			
			// The street is the address type, a space, then the name when the type is filled.
			// Otherwise it is only the name.
			if(StringUtils.isNotEmpty(enderecoDestVO.asString("TIPO"))) {
				nomeRuaDest = enderecoDestVO.asString("TIPO");
				nomeRuaDest += " ";
			}
			
			nomeRuaDest += enderecoDestVO.asString("NOMEEND");
			
			DynamicVO cidadeDestVO = parceiroDestVO.asDymamicVO("Cidade");
			DynamicVO bairroDestVO = parceiroDestVO.asDymamicVO("Bairro");
			
			xmlBody.append("        <obj:Destinatario>");
			xmlBody.append("          <obj:NomeOuRazaoSocial>").append(removeCaracteres(parceiroDestVO.asString("RAZAOSOCIAL"))).append("</obj:NomeOuRazaoSocial>");
			xmlBody.append("          <obj:CpfOuCnpj>").append(parceiroDestVO.asString("CGC_CPF")).append("</obj:CpfOuCnpj>");
			xmlBody.append("          <obj:ResponsavelPeloPagamento>false</obj:ResponsavelPeloPagamento>");
			
			if(StringUtils.isNotEmpty(parceiroDestVO.asString("EMAIL"))) {
				xmlBody.append("          <obj:EMail>").append(removeCaracteres(parceiroDestVO.asString("EMAIL"))).append("</obj:EMail>");
			}
			
			xmlBody.append("          <obj:Endereco>");
			xmlBody.append("            <obj1:Bairro>").append(removeCaracteres(bairroDestVO.asString("NOMEBAI"))).append("</obj1:Bairro>");
			xmlBody.append("            <obj1:Rua>").append(removeCaracteres(nomeRuaDest)).append("</obj1:Rua>");
			// An empty number is sent as "S/N".
			xmlBody.append("            <obj1:Numero>").append(StringUtils.isEmpty(parceiroDestVO.asString("NUMEND"))?"S/N":removeCaracteres(parceiroDestVO.asString("NUMEND"))). append("</obj1:Numero>");
         
         	if(StringUtils.isNotEmpty(parceiroDestVO.asString("COMPLEMENTO"))) {
				xmlBody.append("            <obj1:Complemento>").append(removeCaracteres(parceiroDestVO.asString("COMPLEMENTO"))).append("</obj1:Complemento>");
         	}
         
			xmlBody.append("            <obj1:CEP>").append(parceiroDestVO.asString("CEP")).append("</obj1:CEP>");
			xmlBody.append("            <obj1:CodigoMunicipio>").append(cidadeDestVO.asBigDecimalOrZero("CODMUNFIS")).append("</obj1:CodigoMunicipio>");
			
			xmlBody.append("          </obj:Endereco>");
			
			// A Telefones block is written only when at least one number exists. FAX is sent as
			// mobile and TELEFONE as landline.
			if(StringUtils.isNotEmpty(parceiroDestVO.asString("FAX")) || StringUtils.isNotEmpty(parceiroDestVO.asString("TELEFONE"))) {
				xmlBody.append("          <obj:Telefones>");
				
				if(StringUtils.isNotEmpty(parceiroDestVO.asString("FAX"))) {
					Telefone cel = getTelefone(parceiroDestVO.asString("FAX"));
					xmlBody.append("            <obj1:Celular>");
					xmlBody.append("              <obj1:DDD>").append(cel.ddd).append("</obj1:DDD>");
					xmlBody.append("              <obj1:Numero>").append(cel.telefone).append("</obj1:Numero>");
					xmlBody.append("            </obj1:Celular>");
				}
				
				if(StringUtils.isNotEmpty(parceiroDestVO.asString("TELEFONE"))) {
					Telefone tel = getTelefone(parceiroDestVO.asString("TELEFONE"));
					xmlBody.append("            <obj1:Fixo>");
					xmlBody.append("              <obj1:DDD>").append(tel.ddd).append("</obj1:DDD>");
					xmlBody.append("              <obj1:Numero>").append(tel.telefone).append("</obj1:Numero>");
					xmlBody.append("            </obj1:Fixo>");
				}
				
				xmlBody.append("          </obj:Telefones>");
			}
			
			xmlBody.append("        </obj:Destinatario>");
		
			// The company's RNTRC and address are checked in every environment, even though only
			// production sends them.
			if(empresaVO.asString("RNTRC") == null) {
				throw new Exception(String.format("Empresa %s-%s não possui o RNTRC preenchido.", empresaVO.asBigDecimal("CODEMP"), empresaVO.asString("RAZAOSOCIAL")));		
			}
		
			if(empresaVO.asBigDecimal("CODEND") == null) {
					throw new Exception(String.format("Empresa %s-%s não possui o Endereço preenchido.", empresaVO.asBigDecimal("CODEMP"), empresaVO.asString("RAZAOSOCIAL")));		
			}
		
			if(empresaVO.asBigDecimal("CODBAI") == null) {
				throw new Exception(String.format("Empresa %s-%s não possui o Bairro preenchido.", empresaVO.asBigDecimal("CODEMP"), empresaVO.asString("RAZAOSOCIAL")));
			}

			if(empresaVO.asString("CEP") == null) {
				throw new Exception(String.format("Empresa %s-%s não possui o CEP preenchido.", empresaVO.asBigDecimal("CODEMP"), empresaVO.asString("RAZAOSOCIAL")));
			}			
			
			DynamicVO enderecoEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Endereco", empresaVO.asBigDecimal("CODEND"));
			
			String nomeRuaEmp = "";
			
			if(StringUtils.isNotEmpty(enderecoEmpVO.asString("TIPO"))) {
				nomeRuaEmp = enderecoEmpVO.asString("TIPO");
				nomeRuaEmp += " ";
			}
			
			nomeRuaEmp += enderecoEmpVO.asString("NOMEEND");
			
			DynamicVO cidadeEmpVO = empresaVO.asDymamicVO("Cidade");
			DynamicVO bairroEmpVO = empresaVO.asDymamicVO("Bairro");
			
			if("P".equals(configVO.asString("AMBIENTEEFRETE"))) {
				xmlBody.append("        <obj:Contratante>");
				xmlBody.append("          <obj:NomeOuRazaoSocial>").append(removeCaracteres(empresaVO.asString("RAZAOSOCIAL"))).append("</obj:NomeOuRazaoSocial>");
				xmlBody.append("          <obj:CpfOuCnpj>").append(empresaVO.asString("CGC")).append("</obj:CpfOuCnpj>");
				// The RNTRC is trimmed before sending. The null check above guarantees that trim
				// has a value to work on.
				xmlBody.append("          <obj:RNTRC>").append(empresaVO.asString("RNTRC").trim()).append("</obj:RNTRC>");
				xmlBody.append("          <obj:ResponsavelPeloPagamento>true</obj:ResponsavelPeloPagamento>");
				if(StringUtils.isNotEmpty(empresaVO.asString("EMAIL"))) {
					xmlBody.append("          <obj:EMail>").append(removeCaracteres(empresaVO.asString("EMAIL")).trim()).append("</obj:EMail>");
				}
				
				xmlBody.append("          <obj:Endereco>");
				xmlBody.append("            <obj1:Bairro>").append(removeCaracteres(bairroEmpVO.asString("NOMEBAI"))).append("</obj1:Bairro>");
				xmlBody.append("            <obj1:Rua>").append(removeCaracteres(nomeRuaEmp)).append("</obj1:Rua>");
				xmlBody.append("            <obj1:Numero>").append(StringUtils.isEmpty(empresaVO.asString("NUMEND"))?"S/N":removeCaracteres(empresaVO.asString("NUMEND"))).append("</obj1:Numero>");
			   
				if(StringUtils.isNotEmpty(empresaVO.asString("COMPLEMENTO"))) {
					xmlBody.append("            <obj1:Complemento>").append(removeCaracteres(empresaVO.asString("COMPLEMENTO"))).append("</obj1:Complemento>");
				}
			   
				xmlBody.append("            <obj1:CEP>").append(empresaVO.asString("CEP")).append("</obj1:CEP>");
				xmlBody.append("            <obj1:CodigoMunicipio>").append(cidadeEmpVO.asBigDecimalOrZero("CODMUNFIS")).append("</obj1:CodigoMunicipio>");
				xmlBody.append("          </obj:Endereco>");
				
				if(StringUtils.isNotEmpty(empresaVO.asString("TELEFONE"))) {
					Telefone telefone = getTelefone(empresaVO.asString("TELEFONE"));
               
					xmlBody.append("          <obj:Telefones>");
					xmlBody.append("            <obj1:Fixo>");
					xmlBody.append("              <obj1:DDD>").append(telefone.ddd).append("</obj1:DDD>"); 
					xmlBody.append("              <obj1:Numero>").append(telefone.telefone).append("</obj1:Numero>");
					xmlBody.append("            </obj1:Fixo>");
					xmlBody.append("          </obj:Telefones>"); 
				}
				
				xmlBody.append("        </obj:Contratante>");
			}else {
				xmlBody.append("        <obj:Contratante>");
				xmlBody.append("          <obj:NomeOuRazaoSocial>EMPRESA EXEMPLO SA</obj:NomeOuRazaoSocial>");
				xmlBody.append("          <obj:CpfOuCnpj>11222333000181</obj:CpfOuCnpj>");
				xmlBody.append("          <obj:ResponsavelPeloPagamento>true</obj:ResponsavelPeloPagamento>");
				xmlBody.append("          <obj:EMail>contato@empresa.example</obj:EMail>");
				xmlBody.append("          <obj:Endereco>");
				xmlBody.append("            <obj1:Bairro>BAIRRO EXEMPLO</obj1:Bairro>");
				xmlBody.append("            <obj1:Rua>RUA EXEMPLO</obj1:Rua>");
				xmlBody.append("            <obj1:Numero>S/N</obj1:Numero>");
				xmlBody.append("            <obj1:Complemento>BLOCO A</obj1:Complemento>");
				xmlBody.append("            <obj1:CEP>01000000</obj1:CEP>");
				xmlBody.append("            <obj1:CodigoMunicipio>5201405</obj1:CodigoMunicipio>");
				xmlBody.append("          </obj:Endereco>");
				xmlBody.append("          <obj:Telefones>"); 
				xmlBody.append("            <obj1:Fixo>");
				xmlBody.append("              <obj1:DDD>11</obj1:DDD>"); 
				xmlBody.append("              <obj1:Numero>30000000</obj1:Numero>");
				xmlBody.append("            </obj1:Fixo>");
				xmlBody.append("          </obj:Telefones>"); 
				xmlBody.append("        </obj:Contratante>");
			}

			// The same address checks apply to the service taker. When its CPF/CNPJ was all zeros,
			// this is the destination partner.
			if(parceiroVO.asBigDecimal("CODEND") == null) {
				throw new Exception(String.format("Parceiro %s-%s não possui o Endereço preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));		
			}
		
			if(parceiroVO.asBigDecimal("CODBAI") == null) {
				throw new Exception(String.format("Parceiro %s-%s não possui o Bairro preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
			}

			if(parceiroVO.asString("CEP") == null) {
				throw new Exception(String.format("Parceiro %s-%s não possui o CEP preenchido.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
			}
			
			DynamicVO enderecoParcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroVO.asBigDecimal("CODEND"));
			
			String nomeRuaParc = "";
			
			if(StringUtils.isNotEmpty(enderecoParcVO.asString("TIPO"))) {
				nomeRuaParc = enderecoParcVO.asString("TIPO");
				nomeRuaParc += " ";
			}
			
			nomeRuaParc += enderecoParcVO.asString("NOMEEND");
			
			DynamicVO cidadeParcVO = parceiroVO.asDymamicVO("Cidade");
			DynamicVO bairroParcVO = parceiroVO.asDymamicVO("Bairro");		
		
			xmlBody.append("        <obj:TomadorServico>");
			xmlBody.append("          <obj:NomeOuRazaoSocial>").append(removeCaracteres(parceiroVO.asString("RAZAOSOCIAL"))).append("</obj:NomeOuRazaoSocial>");
			xmlBody.append("          <obj:CpfOuCnpj>").append(parceiroVO.asString("CGC_CPF")).append("</obj:CpfOuCnpj>");
        
			if(StringUtils.isNotEmpty(parceiroVO.asString("EMAIL"))) {
				xmlBody.append("          <obj:EMail>").append(removeCaracteres(parceiroVO.asString("EMAIL"))).append("</obj:EMail>");
			}  
			
			xmlBody.append("          <obj:ResponsavelPeloPagamento>false</obj:ResponsavelPeloPagamento>");
			xmlBody.append("          <obj:Endereco>");
			xmlBody.append("            <obj1:Bairro>").append(removeCaracteres(bairroParcVO.asString("NOMEBAI"))).append("</obj1:Bairro>");
			xmlBody.append("            <obj1:Rua>").append(removeCaracteres(nomeRuaParc)).append("</obj1:Rua>");
			xmlBody.append("            <obj1:Numero>").append(StringUtils.isEmpty(parceiroVO.asString("NUMEND"))?"S/N":removeCaracteres(parceiroVO.asString("NUMEND"))).append("</obj1:Numero>");
         
			if(StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))) {
				xmlBody.append("            <obj1:Complemento>").append(removeCaracteres(parceiroVO.asString("COMPLEMENTO"))).append("</obj1:Complemento>");
			}
         
			xmlBody.append("            <obj1:CEP>").append(parceiroVO.asString("CEP")).append("</obj1:CEP>");
			xmlBody.append("            <obj1:CodigoMunicipio>").append(cidadeParcVO.asBigDecimalOrZero("CODMUNFIS")).append("</obj1:CodigoMunicipio>");
			xmlBody.append("          </obj:Endereco>");
	     
			if(StringUtils.isNotEmpty(parceiroVO.asString("FAX")) || StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
				xmlBody.append("          <obj:Telefones>");
				
				if(StringUtils.isNotEmpty(parceiroVO.asString("FAX"))) {
					Telefone cel = getTelefone(parceiroVO.asString("FAX"));
					xmlBody.append("            <obj1:Celular>");
					xmlBody.append("              <obj1:DDD>").append(cel.ddd).append("</obj1:DDD>");
					xmlBody.append("              <obj1:Numero>").append(cel.telefone).append("</obj1:Numero>");
					xmlBody.append("            </obj1:Celular>");
				}
				
				if(StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
					Telefone tel = getTelefone(parceiroVO.asString("TELEFONE"));
					xmlBody.append("            <obj1:Fixo>");
					xmlBody.append("              <obj1:DDD>").append(tel.ddd).append("</obj1:DDD>");
					xmlBody.append("              <obj1:Numero>").append(tel.telefone).append("</obj1:Numero>");
					xmlBody.append("            </obj1:Fixo>");
				}			
				
				xmlBody.append("          </obj:Telefones>");
			}
				
			xmlBody.append("        </obj:TomadorServico>");		
			xmlBody.append("        <adic:Veiculos>");
			xmlBody.append("          <adic:Placa>").append(veiculoVO.asString("PLACA")).append("</adic:Placa>");
			xmlBody.append("        </adic:Veiculos>");
			
			xmlBody.append("        <obj:ObservacoesAoCredenciado>");
			xmlBody.append("          <obj:string>RETER CANHOTO CT-E ").append(strCtes).append("</obj:string>");		
			xmlBody.append("        </obj:ObservacoesAoCredenciado>");
	
			// The number of withdrawals and transfers is always sent as 4.
			xmlBody.append("        <obj:QuantidadeSaques>4</obj:QuantidadeSaques>");
			xmlBody.append("        <obj:QuantidadeTransferencias>4</obj:QuantidadeTransferencias>");

			//O tipo de carga e-Frete do produto predominante e obrigatorio
			if(StringUtils.isEmpty(prodPredominanteVO.asString("TIPCARGAEFRETE"))){
				throw new Exception(String.format("Tipo de Carga e-Frete não foi localizado para o produto %s-%s.", prodPredominanteVO.asBigDecimal("CODPROD"), prodPredominanteVO.asString("DESCRPROD")));
			}else {
				xmlBody.append("        <obj:CodigoTipoCarga>").append(prodPredominanteVO.asString("TIPCARGAEFRETE")).append("</obj:CodigoTipoCarga>");
			}
		
			xmlBody.append("        <obj:AltoDesempenho>false</obj:AltoDesempenho>");
			xmlBody.append("        <obj:DestinacaoComercial>false</obj:DestinacaoComercial>");
			xmlBody.append("        <obj:FreteRetorno>false</obj:FreteRetorno>");
			
			xmlBody.append("      </obj:AdicionarOperacaoTransporteRequest>");
			xmlBody.append("    </pef:AdicionarOperacaoTransporte>");
			xmlBody.append("  </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");
			
			// When XML logging is on, every occurrence of the token is masked before printing. An
			// empty token leaves the text unchanged.
			if("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				//O token nao e exibido no log
				String xmlLog = StringUtils.isEmpty(token) ? xmlBody.toString() : xmlBody.toString().replace(token, "*****");
				System.out.println("[Integracao e-Frete]Adicionar Operacao Request: "+ xmlLog);
			}
			
			String url = "P".equals(configVO.asString("AMBIENTEEFRETE"))?"https://sistema.efrete.com.br":"https://dev.efrete.com.br"; 
			
			String strRetorno = SoapHelper.sendSoapRequest(url+"/Services/PefService.asmx", "http://schemas.ipc.adm.br/efrete/pef/AdicionarOperacaoTransporte", xmlBody.toString());
			
			if("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
				System.out.println("[Integracao e-Frete]Adicionar Operacao Response: "+ strRetorno);
			}
			
			// A null response from the SOAP call ends with an error. Nothing is written to the
			// charter in that case.
			if(strRetorno != null){
				// The XML declaration is removed and every '&' is dropped before parsing. This
				// changes any text that contained an ampersand, including the error message.
				strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
				
				strRetorno = strRetorno.replaceAll("&", "");			
				
				Document docResponse = null;
				
				try {
					docResponse = XMLUtils.buildDocumentFromString(strRetorno);
				}catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("Erro no retorno do serviço AdicionarOperacaoTransporte. Não foi retornado um xml válido.", e);
				}
				
				Element rootResponse = docResponse.getRootElement();
				
				String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//AdicionarOperacaoTransporteResponse//AdicionarOperacaoTransporteResult//Sucesso");
				
				// Any value other than "true" (ignoring case) counts as failure. The service's
				// exception message is raised, and this may be null when the node is absent.
				if(!"true".equalsIgnoreCase(sucesso)) {
					String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//AdicionarOperacaoTransporteResponse//Excecao//Mensagem");
					throw new Exception(mensagem);
				}else {
					String nroCiot = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//AdicionarOperacaoTransporteResponse//AdicionarOperacaoTransporteResult//CodigoIdentificacaoOperacao");
					
					// The remote operation already exists at this point. If saving locally fails,
					// the message carries the CIOT number so it can be recorded by hand.
					try {
						//Como foi retornado sucesso, salva o ID do CIOT no afretamento
						PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")});
						afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
						// The charter is linked to the payment and the CIOT, and its payment
						// status is set to CE, the same type used on the payment row.
						afretamentoVO.setProperty("CODPGTO", pagamentoVO.asBigDecimal("CODIGO"));
						afretamentoVO.setProperty("NUCIOT", nroCiot);
						afretamentoVO.setProperty("STATUSPGTO", "CE");
						
						persistentAfretamento.setValueObject((EntityVO)afretamentoVO);
						
						//Atualizando o numero do CIOT no pagamento
						PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", new Object[] {pagamentoVO.asBigDecimal("CODIGO")});
						pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
						pagamentoVO.setProperty("NUCIOT", nroCiot);
						persistentPagamento.setValueObject((EntityVO)pagamentoVO);

					} catch (Exception e) {
						e.printStackTrace();
						throw new Exception(String.format("Falha ao alterar o afretamento. Número do CIOT para anotação: %s", nroCiot));
					}						
				}
				
			}else {
				throw new Exception("Falha ao obter resultado de gerar o CIOT no e-Frete: Não foi retornado conteúdo.");	
			}
		}else {
			throw new Exception("Não foi localizado o item de afretamento referente ao saldo.");
		}	
		}else {
			throw new Exception("Não foi localizado o item de afretamento referente ao adiantamento.");
		}
	}
    
}
