package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

public class TargetHelper {

	public static String URL_HOMOLOGACAO = "https://dev.transportesbra.com.br/frete/TMS/FreteService.svc";
	public static String URL_PRODUCAO = "https://www.transportesbra.com.br/frete/TMS/FreteService.svc";

	public static String VALE_PEDAGIO_TARGET = "VPT";

	/**
	 * SimpleDateFormat is not thread-safe, and these instances are shared static fields used by
	 * every call.
	 */
	private static final SimpleDateFormat yyyyMMdd = new SimpleDateFormat ( "yyyy-MM-dd" );
	private static final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat ( "yyyy-MM-dd'T'HH:mm:ss" );

	public void cadastrarAtualizarOperacaoTransporte( JapeSession.SessionHandle hnd, DynamicVO afretamentoVO, BigDecimal usuarioLogado ) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade ();
		DynamicVO configVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "TmsConfiguracao", BigDecimal.ONE );

		DynamicVO ordemCargaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "OrdemCarga", new Object[]{ afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ) } );
		DynamicVO veiculoVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Veiculo", ordemCargaVO.asBigDecimal ( "CODVEICULO" ) );
		DynamicVO proprietarioAnttVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Parceiro", ordemCargaVO.asBigDecimal ( "CODPARCPROPANTT" ) );
		DynamicVO parcMotoristaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Parceiro", new Object[]{ ordemCargaVO.asBigDecimal ( "CODPARCMOTORISTA" ) } );

		Collection <DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "TmsComposicao", "this.CODVEICULO = ?", new Object[]{ veiculoVO.asBigDecimal ( "CODVEICULO" ) } ) );

		// Only the first composição found for the vehicle is used, and a vehicle without a
		// composição cannot proceed.
		if ( composicoes.size () == 0 ){
			throw new Exception ( "Não foi localizada composição para o veículo " + veiculoVO.asString ( "PLACA" ) );
		}

		DynamicVO composicaoVO = composicoes.iterator ().next ();

		// Validações necessárias

		// 1. Afretamento deve estar confirmado
		if ( ! "CONFIRMADO".equals ( afretamentoVO.asString ( "STATUS" ) ) ){
			throw new Exception ( "O afretamento deve estar confirmado." );
		}

		// 2. Afretamento não pode possuir código do pagamento ainda
		if ( afretamentoVO.asInt ( "CODPGTO" ) > 0 ){
			throw new Exception ( "Contrato já emitido para este afretamento." );
		}

		if ( "S".equals ( veiculoVO.asString ( "PROPRIO" ) ) ){
			throw new Exception ( "Não é permitido usar esta forma de pagamento para veículos próprios." );
		}

		String tipoTransportador = ordemCargaVO.asString ( "TIPOTRANSPORTADOR" );

		// For CTC and ETCTAC carriers a CIOT cannot be issued once a freight letter exists.
		if ( ( "CTC".equals ( tipoTransportador ) || "ETCTAC".equals ( tipoTransportador ) ) && afretamentoVO.asBigDecimal ( "NUMCARTAFRETE" ) != null ){
			throw new Exception ( "Não será possível emitir CIOT, pois já foi gerado a Carta Frete." );
		}

		if ( StringUtils.isEmpty ( afretamentoVO.asString ( "TIPOFAVORECIDOADIANT" ) ) ){
			throw new Exception ( "Não foi configurado o Tipo Favorecido para pagar o adiantamento." );
		}

		// The ANTT owner must be equivalent to a TAC, and this check runs before anything is sent
		// to Target.
		boolean transportadorIsTac = transportadorIsTac ( proprietarioAnttVO );

		if ( !transportadorIsTac ){
			throw new Exception ( String.format ( "Parceiro %s-%s não é equiparado a TAC. Não será possível gerar vale pedágio.", proprietarioAnttVO.asBigDecimal ( "CODPARC" ), proprietarioAnttVO.asString ( "NOMEPARC" ) ) );
		}

		// Cadastra o transportador na target antes de enviar
		// Responsável pela criação e atualização de Transportadores na base de dados da Target.
		try{
			cadastrarAtualizarTransportador ( ordemCargaVO, afretamentoVO );
		} catch ( Exception e ){
			e.printStackTrace ();
			throw new Exception ( "Falha ao cadastrar/atualizar parceiro ANTT. Retorno Target: " + ExceptionNavigator.getLastNotEmptyMessage ( e ) );
		}

		// Cadastra o motorista na target antes de enviar
		// Responsável pela criação e atualização de Motoristas na base de dados da Target.
		try{
			cadastrarAtualizarMotorista ( ordemCargaVO, afretamentoVO );
		} catch ( Exception e ){
			e.printStackTrace ();
			throw new Exception ( "Falha ao cadastrar/atualizar motorista. Retorno Target: " + ExceptionNavigator.getLastNotEmptyMessage ( e ) );
		}

		DynamicVO prodPredominanteVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Produto", ordemCargaVO.asBigDecimal ( "CODPROD" ) );
		// CODNATPAMCARD is required because it is sent as the NCM of the operation.
		if ( prodPredominanteVO.asInt ( "CODNATPAMCARD" ) == 0 ){ throw new Exception ( String.format ( "O campo 'Natureza Produto Receita Federal' no produto predomintante %s deve ser informado.", prodPredominanteVO.asBigDecimal ( "CODPROD" ) ) ); }

		// Obter lista de CT-es da ordem de carga
		Collection <DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "CabecalhoNota", "(this.STATUSCTE IN ('A', 'S') OR this.STATUSNFSE = 'A') AND this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[]{ afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ) } ) );
		// Colocando proprietário da carga (mercadoria) como padrão (1)
		String proprietarioCarga = "1";

		for ( DynamicVO cteVO : ctes ){
			// If any CT-e's partner equals its destinatário or its redespacho partner, the cargo
			// owner becomes 2. Once set to 2 it never goes back to 1, so a single matching CT-e is
			// enough. With no CT-es the value stays at 1.
			if ( cteVO.asBigDecimal ( "CODPARC" ).equals ( cteVO.asBigDecimalOrZero ( "CODPARCDEST" ) ) || cteVO.asBigDecimal ( "CODPARC" ).equals ( cteVO.asBigDecimalOrZero ( "CODPARCREDESPACHO" ) ) ){ proprietarioCarga = "2"; }
		}

		if ( ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) == null ){ throw new Exception ( "Não foi informado a cidade de origem na viagem." ); }
		if ( ordemCargaVO.asBigDecimal ( "CODCIDDESTINO" ) == null ){ throw new Exception ( "Não foi informado a cidade de destino na viagem." ); }

		DynamicVO cidadeOrigVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Cidade", ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) );
		DynamicVO cidadeDestVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Cidade", ordemCargaVO.asBigDecimal ( "CODCIDDESTINO" ) );

		Timestamp dataSaida = null;

		// A missing departure time falls back to the current moment, so DataHoraInicio always has
		// a value.
		if ( ordemCargaVO.asTimestamp ( "DHSAIDA" ) == null ){dataSaida = TimeUtils.getNow ();} else{dataSaida = ordemCargaVO.asTimestamp ( "DHSAIDA" );}

		Timestamp dataChegada = null;

		// When there is no expected arrival, the end of the trip is set to today plus 30 days.
		// This date is also used as the due date of the saldo parcel.
		if ( ordemCargaVO.asTimestamp ( "DHPREVCGD" ) != null ){dataChegada = ordemCargaVO.asTimestamp ( "DHPREVCGD" );} else{dataChegada = new Timestamp ( TimeUtils.add ( TimeUtils.getToday (), 30, Calendar.DATE ) );}

		String formaPagamentoPedagio = "4";

		// The pedágio purchase mode maps TG to 1, S to 2 and R to 5. Any other value, or no value,
		// keeps 4, and with 4 no IdRotaModelo is sent further down.
		if ( "TG".equals ( afretamentoVO.asString ( "FORMAPGTOPEDAGIO" ) ) ){formaPagamentoPedagio = "1";} else if ( "S".equals ( afretamentoVO.asString ( "FORMAPGTOPEDAGIO" ) ) ){formaPagamentoPedagio = "2";} else if ( "R".equals ( afretamentoVO.asString ( "FORMAPGTOPEDAGIO" ) ) ){formaPagamentoPedagio = "5";}

		if ( StringUtils.isEmpty ( composicaoVO.asString ( "CODCATEGTARGET" ) ) ){throw new Exception ( "Será necessário configurar a Categoria de veículo Target na tela Composição de veículos para a placa " + veiculoVO.asString ( "PLACA" ) );}

		BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal ( "CODPARCREM" );
		BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero ( "CODPARCDEST" );
		BigDecimal codParcRemetente = ordemCargaVO.asBigDecimal ( "CODPARCREM" );
		BigDecimal codParcColeta = ordemCargaVO.asBigDecimal ( "CODPARCCOL" );
		BigDecimal codParcDestinatario = ordemCargaVO.asBigDecimalOrZero ( "CODPARCDEST" );
		BigDecimal codParcEntrega = ordemCargaVO.asBigDecimalOrZero ( "CODPARCENT" );

		BigDecimal codEmp = ordemCargaVO.asBigDecimal ( "CODEMP" );
		BigDecimal ordemCarga = ordemCargaVO.asBigDecimal ( "ORDEMCARGA" );

		// Base filter for the fallback searches. It takes notes of this company and load order
		// that are either authorized CT-es, or whose operation type is configured as ROT and
		// either needs no confirmation or is already released. The city filter is appended after
		// it with a third parameter.
		String strWhereBaseComposicao = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND (this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L')))) ";

		// The origin partner is resolved in this order: CODPARCREM from the load order, then the
		// consignatário of a qualifying CT-e/NFS-e in the origin city, then its remetente. Each
		// step runs only while the origin is still null, and the first match found wins.
		if ( codParcOrigem == null ){

			// buscar pelo consiginatario
			Collection <DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)", new Object[]{ codEmp, ordemCarga, ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) } ) );

			if ( composicaoManifesto.size () > 0 ){
				DynamicVO notaVO = composicaoManifesto.iterator ().next ();

				codParcOrigem = notaVO.asBigDecimal ( "CODPARCCONSIGNATARIO" );
				codParcColeta = notaVO.asBigDecimal ( "CODPARCCONSIGNATARIO" );
				codParcRemetente = notaVO.asBigDecimal ( "CODPARCREMETENTE" );
			}

			if ( codParcOrigem == null ){
				// buscar pelo remetente
				composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)", new Object[]{ codEmp, ordemCarga, ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) } ) );

				if ( composicaoManifesto.size () > 0 ){
					DynamicVO notaVO = composicaoManifesto.iterator ().next ();

					codParcOrigem = notaVO.asBigDecimal ( "CODPARCREMETENTE" );
					codParcRemetente = notaVO.asBigDecimal ( "CODPARCREMETENTE" );
				}
			}

		}

		if ( codParcOrigem == null ){
			// Não localizou origem.

			if ( ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) == null ){ throw new Exception ( "Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem." ); }

			DynamicVO cidadeVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Cidade", ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) );

			throw new Exception ( String.format ( "Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. Por favor verifique o remetente ou a cidade de origem.", cidadeVO.asBigDecimal ( "CODCID" ), cidadeVO.asString ( "NOMECID" ) ) );
		}

		DynamicVO parceiroRemetenteVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Parceiro", codParcOrigem );
		String cepOrigem = parceiroRemetenteVO.asString ( "CEP" );

		// The destination is treated as missing when CODPARCDEST is null or zero. It is resolved
		// first through the redespacho partner, then through the destinatário of a qualifying note
		// located in the destination city.
		if ( BigDecimalUtil.getValueOrZero ( codParcDestino ).intValue () == 0 ){
			// buscar por redespacho
			Collection <DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)", new Object[]{ codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero ( "CODCIDDESTINO" ) } ) );

			if ( composicaoManifesto.size () > 0 ){
				DynamicVO novaVO = composicaoManifesto.iterator ().next ();

				codParcDestino = novaVO.asBigDecimal ( "CODPARCREDESPACHO" );
				codParcEntrega = novaVO.asBigDecimal ( "CODPARCREDESPACHO" );
				codParcDestinatario = novaVO.asBigDecimal ( "CODPARCDEST" );
			}

			if ( BigDecimalUtil.getValueOrZero ( codParcDestino ).intValue () == 0 ){
				// buscar por destinatário
				composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)", new Object[]{ codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero ( "CODCIDDESTINO" ) } ) );

				if ( composicaoManifesto.size () > 0 ){
					DynamicVO novaVO = composicaoManifesto.iterator ().next ();

					codParcDestino = novaVO.asBigDecimal ( "CODPARCDEST" );
					codParcDestinatario = novaVO.asBigDecimal ( "CODPARCDEST" );
				}
			}
		}

		if ( BigDecimalUtil.getValueOrZero ( codParcDestino ).intValue () == 0 ){
			// Não localizou destino.

			if ( ordemCargaVO.asBigDecimal ( "CODCIDDESTINO" ) == null ){ throw new Exception ( "Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem." ); }

			DynamicVO cidadeVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Cidade", ordemCargaVO.asBigDecimal ( "CODCIDDESTINO" ) );

			throw new Exception ( String.format ( "Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal ( "CODCID" ), cidadeVO.asString ( "NOMECID" ) ) );
		}

		DynamicVO parceiroDestinoVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Parceiro", codParcDestino );
		String cepDestino = parceiroDestinoVO.asString ( "CEP" );

		// Obtendo distância percorrida
		BigDecimal distanciaPercorrida = ordemCargaVO.asBigDecimalOrZero ( "DISTANCIA" );

		// The distance is taken from the load order, then from its route, then from the first
		// RotaCarga row for the origin and destination partners. It can still be zero after all
		// three and is sent as zero in that case.
		if ( distanciaPercorrida.intValue () == 0 ){

			if ( ordemCargaVO.asInt ( "CODROTA" ) > 0 ){
				DynamicVO rotaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Rota", ordemCargaVO.asBigDecimal ( "CODROTA" ) );
				distanciaPercorrida = rotaVO.asBigDecimalOrZero ( "DISTANCIA" );
			}
		}

		if ( distanciaPercorrida.intValue () == 0 ){
			// ver a distância através do codparcorig e codparcdest na rota carga

			if ( codParcOrigem != null && codParcDestino != null ){
				Collection <DynamicVO> distancias = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "RotaCarga", "this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[]{ codParcOrigem, codParcDestino } ) );

				if ( distancias.size () > 0 ){
					DynamicVO distanciaVO = distancias.iterator ().next ();

					distanciaPercorrida = distanciaVO.asBigDecimalOrZero ( "DISTANCIA" );
				}
			}
		}

		// array auxiliar para obter o pagamento criado dentro da transação
		final DynamicVO[] pagamentoFinal = new DynamicVO[1];

		// cria o pagamento dentro de uma transação
		hnd.execWithTX ( new JapeSession.TXBlock (){
			public void doWithTx() throws Exception {
				// cria o pagamento do Afretamento e salva no banco de dados
				DynamicVO pagamentoVO = ( DynamicVO ) dwfEntityFacade.getDefaultValueObjectInstance ( "TmsPagamentoAfretamento" );
				pagamentoVO.setProperty ( "TIPO", "CT" );
				pagamentoVO.setProperty ( "DHINCLUSAO", TimeUtils.getNow () );
				pagamentoVO.setProperty ( "CODEMP", afretamentoVO.asBigDecimal ( "CODEMP" ) );
				pagamentoVO.setProperty ( "ORDEMCARGA", afretamentoVO.asBigDecimal ( "ORDEMCARGA" ) );
				pagamentoVO.setProperty ( "CODAFT", afretamentoVO.asBigDecimal ( "CODAFT" ) );

				PersistentLocalEntity persistentPagamento = dwfEntityFacade.createEntity ( "TmsPagamentoAfretamento", ( EntityVO ) pagamentoVO );
				// coloca o objeto pagamentoVO no array para ser usado depois
				pagamentoFinal[0] = ( DynamicVO ) persistentPagamento.getValueObject ();
			}
		} );

		// popula o pagamentoVO como a pagamentoFinal
		DynamicVO pagamentoVO = pagamentoFinal[0];
		// pega o codigo do pagamento para iniciar o procedimento.
		BigDecimal codPagamento = pagamentoVO.asBigDecimal ( "CODIGO" );

		StringBuilder xmlBody = new StringBuilder ();
		xmlBody.append ( "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:arr=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" );
		xmlBody.append ( "  <soapenv:Header/>" );
		xmlBody.append ( "  <soapenv:Body>" );
		xmlBody.append ( "    <tms:CadastrarAtualizarOperacaoTransporte>" );
		xmlBody.append ( "      <tms:auth>" );
		xmlBody.append ( "        <tms:Usuario>" ).append ( configVO.asString ( "USUARIOTARGET" ) ).append ( "</tms:Usuario>" );
		xmlBody.append ( "        <tms:Senha>" ).append ( configVO.asString ( "SENHATARGET" ) ).append ( "</tms:Senha>" );
		xmlBody.append ( "        <tms:Token i:nil=\"true\"/>" );
		xmlBody.append ( "      </tms:auth>" );
		xmlBody.append ( "      <tms:operacao>" );
		xmlBody.append ( "        <tms:Instrucao>1</tms:Instrucao>" ); // [Enum] Tipo de acao de Integracao.
		xmlBody.append ( "        <tms:IdOperacaoTransporte i:nil=\"true\"/>" );
		xmlBody.append ( "        <tms:CodigoCentroDeCusto i:nil=\"true\"/>" );
		xmlBody.append ( "        <tms:NCM>" ).append ( prodPredominanteVO.asInt ( "CODNATPAMCARD" ) ).append ( "</tms:NCM>" );
		xmlBody.append ( "        <tms:ProprietarioCarga>" ).append ( proprietarioCarga ).append ( "</tms:ProprietarioCarga>" ); // Enum (1, 2)
		xmlBody.append ( "        <tms:PesoCarga>" ).append ( ordemCargaVO.asBigDecimalOrZero ( "PESOTOTAL" ) ).append ( "</tms:PesoCarga>" );
		xmlBody.append ( "        <tms:TipoOperacao>1</tms:TipoOperacao>" );
		xmlBody.append ( "        <tms:MunicipioOrigemCodigoIBGE>" ).append ( cidadeOrigVO.asBigDecimal ( "CODMUNFIS" ) ).append ( "</tms:MunicipioOrigemCodigoIBGE>" );
		xmlBody.append ( "        <tms:MunicipioDestinoCodigoIBGE>" ).append ( cidadeDestVO.asBigDecimal ( "CODMUNFIS" ) ).append ( "</tms:MunicipioDestinoCodigoIBGE>" );
		xmlBody.append ( "        <tms:DataHoraInicio>" ).append ( yyyyMMddHHmmss.format ( dataSaida ) ).append ( "</tms:DataHoraInicio>" ); // Data de saida da viagem
		xmlBody.append ( "        <tms:DataHoraTermino>" ).append ( yyyyMMddHHmmss.format ( dataChegada ) ).append ( "</tms:DataHoraTermino>" );
		xmlBody.append ( "        <tms:CPFCNPJContratado>" ).append ( proprietarioAnttVO.asString ( "CGC_CPF" ) ).append ( "</tms:CPFCNPJContratado>" );
		xmlBody.append ( "        <tms:ValorFrete>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRFRTACERT" ), 2 ) ).append ( "</tms:ValorFrete>" );
		xmlBody.append ( "        <tms:ValorCombustivel>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRVALEABASTE" ), 2 ) ).append ( "</tms:ValorCombustivel>" );
		xmlBody.append ( "        <tms:ValorPedagio>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRPEDAGIO" ), 2 ) ).append ( "</tms:ValorPedagio>" );
		xmlBody.append ( "        <tms:ValorDespesas>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRDESC" ), 2 ) ).append ( "</tms:ValorDespesas>" );
		xmlBody.append ( "        <tms:ValorImpostoSestSenat>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRSESTSENAT" ), 2 ) ).append ( "</tms:ValorImpostoSestSenat>" );
		xmlBody.append ( "        <tms:ValorImpostoIRRF>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRIRRF" ), 2 ) ).append ( "</tms:ValorImpostoIRRF>" );
		xmlBody.append ( "        <tms:ValorImpostoINSS>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRINSS" ), 2 ) ).append ( "</tms:ValorImpostoINSS>" );
		xmlBody.append ( "        <tms:ValorImpostoIcmsIssqn>" ).append ( "0" ).append ( "</tms:ValorImpostoIcmsIssqn>" ); // Sem esta informacao, utilizar valor padrao 0
		// ParcelaUnica is true only when VLRADIANT is exactly zero. Without an advance the saldo
		// parcel is the only installment, and with one it is the second.
		xmlBody.append ( "        <tms:ParcelaUnica>" ).append ( afretamentoVO.asDouble ( "VLRADIANT" ) == 0 ).append ( "</tms:ParcelaUnica>" ); // false quando tiver adiantamento e true quando nao tiver.
		xmlBody.append ( "        <tms:ModoCompraValePedagio>" ).append ( formaPagamentoPedagio ).append ( "</tms:ModoCompraValePedagio>" );
		xmlBody.append ( "        <tms:CategoriaVeiculo>" ).append ( composicaoVO.asString ( "CODCATEGTARGET" ) ).append ( "</tms:CategoriaVeiculo>" );
		xmlBody.append ( "        <tms:NomeMotorista>" ).append ( parcMotoristaVO.asString ( "NOMEPARC" ) ).append ( "</tms:NomeMotorista>" );
		xmlBody.append ( "        <tms:CPFMotorista>" ).append ( parcMotoristaVO.asString ( "CGC_CPF" ) ).append ( "</tms:CPFMotorista>" );
		// ItemFinanceiro and IdIntegrador both carry the same payment key.
		xmlBody.append ( "        <tms:ItemFinanceiro>" ).append ( codPagamento ).append ( "</tms:ItemFinanceiro>" ); // Deve ser a pk enviada como IdIntegrador.
		xmlBody.append ( "        <tms:Parcelas>" );

		int nroParcela = 1;

		StringBuffer idParcelaAdiantamento = new StringBuffer ();

        if ( afretamentoVO.asDouble ( "VLRADIANT" ) > 0 ){
            xmlBody.append ( "          <tms:OperacaoTransporteParcelaRequest>" );
            xmlBody.append ( "            <tms:DescricaoParcela>Adiantamento</tms:DescricaoParcela>" );
            xmlBody.append ( "            <tms:Valor>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimal ( "VLRADIANT" ), 2 ) ).append ( "</tms:Valor>" );
            xmlBody.append ( "            <tms:NumeroParcela>" ).append ( nroParcela ).append ( "</tms:NumeroParcela>" );
            xmlBody.append ( "            <tms:DataVencimento>" ).append ( yyyyMMdd.format ( TimeUtils.getNow () ) ).append ( "</tms:DataVencimento>" );
            xmlBody.append ( "            <tms:TipoDaParcela>1</tms:TipoDaParcela>" ); // Adiantamento

            if ( "D".equals ( afretamentoVO.asString ( "FORMAPGTOADIANT" ) ) ){
                xmlBody.append ( "            <tms:FormaPagamento>2</tms:FormaPagamento>" );

                if ( StringUtils.isEmpty ( afretamentoVO.asBigDecimal ( "CODBCOADIANT" ) ) ){throw new Exception ( "Não foi informado o banco para pagar o adiantamento." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "AGENCIAADIANT" ) ) ){throw new Exception ( "Não foi informado a agência para pagar o adiantamento." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "TIPOCONTAADIANT" ) ) ){throw new Exception ( "Não foi informado o tipo da conta para pagar o adiantamento." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "CONTAADIANT" ) ) ){throw new Exception ( "Não foi informado a conta para pagar o adiantamento." );}

                String conta = afretamentoVO.asString ( "CONTAADIANT" );
                // The last character of the account is taken as its check digit and the rest as
                // the account number. For example, "123456" is sent as account "12345" with digit
                // "6". Because emptiness is checked just above, the string has at least one
                // character here.
                String digitoConta = conta.substring ( conta.length () - 1 );
                conta = conta.substring ( 0, conta.length () - 1 );

                xmlBody.append ( "            <tms:CodigoBanco>" ).append ( afretamentoVO.asBigDecimal ( "CODBCOADIANT" ) ).append ( "</tms:CodigoBanco>" );
                xmlBody.append ( "            <tms:AgenciaDeposito>" ).append ( afretamentoVO.asString ( "AGENCIAADIANT" ) ).append ( "</tms:AgenciaDeposito>" );
                xmlBody.append ( "            <tms:ContaDeposito>" ).append ( conta ).append ( "</tms:ContaDeposito>" );
                xmlBody.append ( "            <tms:DigitoContaDeposito>" ).append ( digitoConta ).append ( "</tms:DigitoContaDeposito>" );
                xmlBody.append ( "            <tms:FlagContaPoupanca>" ).append ( "P".equals ( afretamentoVO.asString ( "TIPOCONTAADIANT" ) ) ).append ( "</tms:FlagContaPoupanca>" );
                xmlBody.append ( "            <tms:FlagContaPagamento>" ).append ( "CP".equals ( afretamentoVO.asString ( "TIPOCONTAADIANT" ) ) ).append ( "</tms:FlagContaPagamento>" );
                xmlBody.append ( "            <tms:VariacaoContaPoupanca></tms:VariacaoContaPoupanca>" );
            } else if ( "C".equals ( afretamentoVO.asString ( "FORMAPGTOADIANT" ) ) ){
                xmlBody.append ( "            <tms:FormaPagamento>1</tms:FormaPagamento>" );
                xmlBody.append ( "            <tms:CartaoPagamento>" ).append ( afretamentoVO.asString ( "NROCARTAOADIANT" ) ).append ( "</tms:CartaoPagamento>" );
            } else{
                throw new Exception ( "Afretamento possui adiantamento e não foi informado a Forma de pagamento." );
            }

            // The advance parcel id is the payment code with the digit 1 appended, and the saldo
            // parcel id appends 3. For example, payment 457 yields parcel ids 4571 and 4573. These
            // digits match the TipoDaParcela values 1 and 3 sent with each parcel.
            idParcelaAdiantamento.append ( codPagamento ).append ( "1" );

            xmlBody.append ( "            <tms:ProcessarAutomaticamente>true</tms:ProcessarAutomaticamente>" );
            xmlBody.append ( "            <tms:IdOperacaoTransporteParcela>" ).append ( idParcelaAdiantamento.toString () ).append ( "</tms:IdOperacaoTransporteParcela>" );
            xmlBody.append ( "            <tms:ItemFinanceiroParcela></tms:ItemFinanceiroParcela>" );
            xmlBody.append ( "          </tms:OperacaoTransporteParcelaRequest>" );

            nroParcela++;
        }

        if ( afretamentoVO.asDouble ( "VLRSALDOFRETE" ) > 0 ){
            xmlBody.append ( "          <tms:OperacaoTransporteParcelaRequest>" );
            xmlBody.append ( "            <tms:DescricaoParcela>Saldo</tms:DescricaoParcela>" );
            xmlBody.append ( "            <tms:Valor>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimal ( "VLRSALDOFRETE" ), 2 ) ).append ( "</tms:Valor>" );
            xmlBody.append ( "            <tms:NumeroParcela>" ).append ( nroParcela ).append ( "</tms:NumeroParcela>" );
            xmlBody.append ( "            <tms:DataVencimento>" ).append ( yyyyMMdd.format ( dataChegada ) ).append ( "</tms:DataVencimento>" );
            xmlBody.append ( "            <tms:TipoDaParcela>3</tms:TipoDaParcela>" ); // Saldo

            if ( "D".equals ( afretamentoVO.asString ( "FORMAPGTOSALDO" ) ) ){
                xmlBody.append ( "            <tms:FormaPagamento>2</tms:FormaPagamento>" );

                if ( StringUtils.isEmpty ( afretamentoVO.asBigDecimal ( "CODBCOSALDO" ) ) ){throw new Exception ( "Não foi informado o banco para pagar o saldo." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "AGENCIASALDO" ) ) ){throw new Exception ( "Não foi informado a agência para pagar o saldo." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "TIPOCONTASALDO" ) ) ){throw new Exception ( "Não foi informado o tipo da conta para pagar o saldo." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "CONTASALDO" ) ) ){throw new Exception ( "Não foi informado a conta para pagar o saldo." );}

                String conta = afretamentoVO.asString ( "CONTASALDO" );
                // This splits off the check digit in the same way as for the advance: the final
                // character is the digit and the rest is the account. For example, "98761" becomes
                // account "9876" with digit "1".
                String digitoConta = conta.substring ( conta.length () - 1 );
                conta = conta.substring ( 0, conta.length () - 1 );

                xmlBody.append ( "            <tms:CodigoBanco>" ).append ( afretamentoVO.asBigDecimal ( "CODBCOSALDO" ) ).append ( "</tms:CodigoBanco>" );
                xmlBody.append ( "            <tms:AgenciaDeposito>" ).append ( afretamentoVO.asString ( "AGENCIASALDO" ) ).append ( "</tms:AgenciaDeposito>" );
                xmlBody.append ( "            <tms:ContaDeposito>" ).append ( conta ).append ( "</tms:ContaDeposito>" );
                xmlBody.append ( "            <tms:DigitoContaDeposito>" ).append ( digitoConta ).append ( "</tms:DigitoContaDeposito>" );
                xmlBody.append ( "            <tms:FlagContaPoupanca>" ).append ( "P".equals ( afretamentoVO.asString ( "TIPOCONTASALDO" ) ) ).append ( "</tms:FlagContaPoupanca>" );
                xmlBody.append ( "            <tms:FlagContaPagamento>" ).append ( "CP".equals ( afretamentoVO.asString ( "TIPOCONTASALDO" ) ) ).append ( "</tms:FlagContaPagamento>" );
                xmlBody.append ( "            <tms:VariacaoContaPoupanca></tms:VariacaoContaPoupanca>" );
            } else if ( "C".equals ( afretamentoVO.asString ( "FORMAPGTOSALDO" ) ) ){
                xmlBody.append ( "            <tms:FormaPagamento>1</tms:FormaPagamento>" );
                xmlBody.append ( "            <tms:CartaoPagamento>" ).append ( afretamentoVO.asString ( "NROCARTAOSALDO" ) ).append ( "</tms:CartaoPagamento>" );
            } else{
                throw new Exception ( "Afretamento possui saldo e não foi informado a Forma de pagamento do saldo." );
            }

            xmlBody.append ( "            <tms:ProcessarAutomaticamente>false</tms:ProcessarAutomaticamente>" );
            // The saldo parcel id is written as codPagamento followed by a literal 3. An advance
            // parcel with id codPagamento followed by 1 can exist alongside it, so the two ids
            // never collide within one operation.
            xmlBody.append ( "            <tms:IdOperacaoTransporteParcela>" ).append ( codPagamento ).append ( "3</tms:IdOperacaoTransporteParcela>" );
            xmlBody.append ( "            <tms:ItemFinanceiroParcela></tms:ItemFinanceiroParcela>" );
            xmlBody.append ( "          </tms:OperacaoTransporteParcelaRequest>" );
        }

		xmlBody.append ( "        </tms:Parcelas>" );
		xmlBody.append ( "        <tms:Veiculos>" );
		xmlBody.append ( "          <tms:OperacaoTransporteVeiculoRequest>" );
		xmlBody.append ( "            <tms:Placa>" ).append ( veiculoVO.asString ( "PLACA" ) ).append ( "</tms:Placa>" );
		xmlBody.append ( "            <tms:RNTRC>" ).append ( veiculoVO.asString ( "ANTT" ) ).append ( "</tms:RNTRC>" );
		xmlBody.append ( "          </tms:OperacaoTransporteVeiculoRequest>" );

		if ( composicaoVO.asBigDecimal ( "CARRETA1" ) != null ){
			DynamicVO carretaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Veiculo", composicaoVO.asBigDecimal ( "CARRETA1" ) );
			xmlBody.append ( "          <tms:OperacaoTransporteVeiculoRequest>" );
			xmlBody.append ( "            <tms:Placa>" ).append ( carretaVO.asString ( "PLACA" ) ).append ( "</tms:Placa>" );
			xmlBody.append ( "            <tms:RNTRC>" ).append ( carretaVO.asString ( "ANTT" ) ).append ( "</tms:RNTRC>" );
			xmlBody.append ( "          </tms:OperacaoTransporteVeiculoRequest>" );
		}

		if ( composicaoVO.asBigDecimal ( "CARRETA2" ) != null ){
			DynamicVO carretaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Veiculo", composicaoVO.asBigDecimal ( "CARRETA2" ) );
			xmlBody.append ( "          <tms:OperacaoTransporteVeiculoRequest>" );
			xmlBody.append ( "            <tms:Placa>" ).append ( carretaVO.asString ( "PLACA" ) ).append ( "</tms:Placa>" );
			xmlBody.append ( "            <tms:RNTRC>" ).append ( carretaVO.asString ( "ANTT" ) ).append ( "</tms:RNTRC>" );
			xmlBody.append ( "          </tms:OperacaoTransporteVeiculoRequest>" );
		}

		if ( composicaoVO.asBigDecimal ( "CARRETA3" ) != null ){
			DynamicVO carretaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Veiculo", composicaoVO.asBigDecimal ( "CARRETA3" ) );
			xmlBody.append ( "          <tms:OperacaoTransporteVeiculoRequest>" );
			xmlBody.append ( "            <tms:Placa>" ).append ( carretaVO.asString ( "PLACA" ) ).append ( "</tms:Placa>" );
			xmlBody.append ( "            <tms:RNTRC>" ).append ( StringUtils.getNullAsEmpty ( carretaVO.asString ( "ANTT" ) ) ).append ( "</tms:RNTRC>" );
			xmlBody.append ( "          </tms:OperacaoTransporteVeiculoRequest>" );
		}

		xmlBody.append ( "        </tms:Veiculos>" );

		// The route and its Target code are required only when the pedágio is actually purchased,
		// meaning the mode is anything other than 4. With mode 4 the route is never looked up
		// here.
		if ( ! "4".equalsIgnoreCase ( formaPagamentoPedagio ) ){
			// Localiza rota, obter o código target para poder gerar o vale pedágio
			DynamicVO rotaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Rota", ordemCargaVO.asBigDecimal ( "CODROTA" ) );

			if ( rotaVO.asBigDecimal ( "CODROTATARGET" ) == null ){
				// Rota não vinculada com a target

				throw new Exception ( "Rota não vinculada com a Target. Para emitir o pedágio é necessário cadastrar a rota na Target antes." );
			}

			if ( StringUtils.isEmpty ( composicaoVO.asString ( "CODCATEGTARGET" ) ) ){throw new Exception ( String.format ( "Composição do veículo %s não possui o campo Categoria Veículo Target informado. Informe a Categoria antes.", composicaoVO.asBigDecimal ( "CODVEICULO" ) ) );}

			xmlBody.append ( "        <tms:IdRotaModelo>" ).append ( rotaVO.asBigDecimal ( "CODROTATARGET" ) ).append ( "</tms:IdRotaModelo>" );
		}

		xmlBody.append ( "        <tms:DeduzirImpostos>true</tms:DeduzirImpostos>" );
		xmlBody.append ( "        <tms:TarifasBancarias>0</tms:TarifasBancarias>" ); // Nao existe essa informacao no afretamento
		xmlBody.append ( "        <tms:IdIntegrador>" ).append ( codPagamento ).append ( "</tms:IdIntegrador>" ); // Deve ser a pk do pagamento gerado.
		xmlBody.append ( "        <tms:ValorDescontoAntecipado>0</tms:ValorDescontoAntecipado>" ); // Sem esta informacao, utilizar valor padrao 0

		// A destinatário participant is registered at Target before its CPF/CNPJ is added. Its
		// failure aborts the process after the payment row has already been created.
		if ( codParcDestinatario != null ){
			DynamicVO parceiroVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Parceiro", codParcDestinatario );

			try{
				cadastrarAtualizarParticipantes ( parceiroVO );
			} catch ( Exception e ){
				e.printStackTrace ();
				throw new Exception ( String.format ( "Falha ao cadastrar/atualizar parceiro participante %s-%s. Retorno Target: ", parceiroVO.asBigDecimal ( "CODPARC" ), parceiroVO.asString ( "NOMEPARC" ) ) + ExceptionNavigator.getLastNotEmptyMessage ( e ) );
			}

			xmlBody.append ( "        <tms:CPFCNPJParticipanteDestinatario>" ).append ( parceiroVO.asString ( "CGC_CPF" ) ).append ( "</tms:CPFCNPJParticipanteDestinatario>" );
		}

		// The toll card number is sent only for the TG and B modes, and the tag is left empty
		// otherwise.
		if ( "TG".equals ( afretamentoVO.asString ( "FORMAPGTOPEDAGIO" ) ) || "B".equals ( afretamentoVO.asString ( "FORMAPGTOPEDAGIO" ) ) ){
			xmlBody.append ( "        <tms:NumeroCartaoValePedagio>" ).append ( StringUtils.getNullAsEmpty ( afretamentoVO.asString ( "NROCARTAOPEDAGIO" ) ) ).append ( "</tms:NumeroCartaoValePedagio>" );
        }else{
            xmlBody.append ( "        <tms:NumeroCartaoValePedagio></tms:NumeroCartaoValePedagio>" );
        }

		xmlBody.append ( "        <tms:Quitacao>false</tms:Quitacao>" );
		xmlBody.append ( "        <tms:DocumentoValePedagio></tms:DocumentoValePedagio>" ); // Vazio
		xmlBody.append ( "        <tms:CEPOrigem>" ).append ( cepOrigem ).append ( "</tms:CEPOrigem>" );
		xmlBody.append ( "        <tms:CEPDestino>" ).append ( cepDestino ).append ( "</tms:CEPDestino>" );
		xmlBody.append ( "        <tms:TipoCargaANTT>" ).append ( prodPredominanteVO.asString ( "TIPCARGAPAMCARD" ) ).append ( "</tms:TipoCargaANTT>" );
		xmlBody.append ( "        <tms:DistanciaPercorrida >" ).append ( distanciaPercorrida ).append ( "</tms:DistanciaPercorrida>" );
		xmlBody.append ( "      </tms:operacao>" );
		xmlBody.append ( "    </tms:CadastrarAtualizarOperacaoTransporte>" );
		xmlBody.append ( "  </soapenv:Body>" );
		xmlBody.append ( "</soapenv:Envelope>" );

		// The production URL is used only when AMBIENTETARGET is P, and every other value goes to
		// homologação.
		String responseSoap = post ( "P".equals ( configVO.asString ( "AMBIENTETARGET" ) ) ? URL_PRODUCAO : URL_HOMOLOGACAO, "CadastrarAtualizarOperacaoTransporte", xmlBody.toString () );

		Document docResponse = null;
		try{
			// A response that is not valid XML is raised as a RuntimeException. No error message
			// is read from it in that case.
			docResponse = XMLUtils.buildDocumentFromString ( responseSoap );
		} catch ( Exception e ){
			e.printStackTrace ();
			throw new RuntimeException ( "Erro no retorno do serviço. Não foi retornado um xml válido.", e );
		}

		Element rootResponse = docResponse.getRootElement ();

		// A non-empty MensagemErro aborts the process before declaration, and no CIOT is issued.
		String msgErro = XMLUtils.SimpleXPath.getNodeText ( rootResponse, "//CadastrarAtualizarOperacaoTransporteResponse//CadastrarAtualizarOperacaoTransporteResult//Erro//MensagemErro" );

		if ( StringUtils.isNotEmpty ( msgErro ) ){ throw new Exception ( "Não foi possível incluir o contrato de frete.\n\nMensagem retornada pela Target: " + new String ( msgErro.getBytes ( "UTF-8" ), "UTF-8" ) ); }

		String nroContrato = XMLUtils.SimpleXPath.getNodeText ( rootResponse, "//CadastrarAtualizarOperacaoTransporteResponse//CadastrarAtualizarOperacaoTransporteResult//IdOperacaoTransporte" );

		// The operation is declared only after it has been registered. If declaration fails, the
		// registered operation is annulled at Target before the error is rethrown, so a failed
		// declaration does not leave an open operation there.
		try{
			rootResponse = declararOperacao ( nroContrato );
		} catch ( Exception e ){
			e.printStackTrace ();

			// Anula a operação na target
			anularOperacao ( nroContrato );

			throw new Exception ( e.getMessage () );
		}

		String ciot = XMLUtils.SimpleXPath.getNodeText ( rootResponse, "//DeclararOperacaoTransporteResponse//DeclararOperacaoTransporteResult//NumeroCIOT" );
		String idCompraValePedagio = XMLUtils.SimpleXPath.getNodeText ( rootResponse, "//DeclararOperacaoTransporteResponse//DeclararOperacaoTransporteResult//IdCompraValePedagio" );

		// At this point the CIOT already exists at Target. A failure while saving it locally is
		// reported with the CIOT number so it can be recorded by hand.
		try{

			final String fCiot = ciot;
			final String fIdCompraValePedagio = idCompraValePedagio;

			// Registrar CIOT e ID Pagamento no sistema

			hnd.execWithTX ( new JapeSession.TXBlock (){
				public void doWithTx() throws Exception {
					// The afretamento is reloaded inside the transaction, and this local
					// afretamentoVO hides the method parameter. Only the fields set below are
					// changed on the fresh copy.
					PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey ( "TmsAfretamento", new Object[]{ afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ), afretamentoVO.asBigDecimal ( "CODAFT" ) } );
					DynamicVO afretamentoVO = ( DynamicVO ) persistentAfretamento.getValueObject ();

					afretamentoVO.setProperty ( "NUCIOT", fCiot );
					afretamentoVO.setProperty ( "CODPGTO", codPagamento );
					afretamentoVO.setProperty ( "STATUSPGTO", "CE" );

					// A toll payment row of type VPT is created only when Target returns a vale
					// pedágio purchase id. Its code is linked back to the afretamento through
					// CODPGTOPED.
					if ( StringUtils.isNotEmpty ( fIdCompraValePedagio ) ){
						DynamicVO pagamentoPedagioVO = ( DynamicVO ) dwfEntityFacade.getDefaultValueObjectInstance ( "TmsPagamentoAfretamento" );
						pagamentoPedagioVO.setProperty ( "TIPO", TargetHelper.VALE_PEDAGIO_TARGET );
						pagamentoPedagioVO.setProperty ( "DHINCLUSAO", TimeUtils.getNow () );
						pagamentoPedagioVO.setProperty ( "CODEMP", afretamentoVO.asBigDecimal ( "CODEMP" ) );
						pagamentoPedagioVO.setProperty ( "ORDEMCARGA", afretamentoVO.asBigDecimal ( "ORDEMCARGA" ) );
						pagamentoPedagioVO.setProperty ( "CODAFT", afretamentoVO.asBigDecimal ( "CODAFT" ) );
						pagamentoPedagioVO.setProperty ( "VALOR", afretamentoVO.asBigDecimalOrZero ( "VLRPEDAGIO" ) );
						pagamentoPedagioVO.setProperty ( "IDCONTRATO", fIdCompraValePedagio );
						pagamentoPedagioVO.setProperty ( "STATUS", "S" );

						PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity ( "TmsPagamentoAfretamento", ( EntityVO ) pagamentoPedagioVO );
						pagamentoPedagioVO = ( DynamicVO ) persistentPamcard.getValueObject ();

						afretamentoVO.setProperty ( "CODPGTOPED", pagamentoPedagioVO.asBigDecimal ( "CODIGO" ) );
						afretamentoVO.setProperty ( "NRORECIBOPEDAG", fIdCompraValePedagio );
					}

					persistentAfretamento.setValueObject ( ( EntityVO ) afretamentoVO );

					PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey ( "TmsPagamentoAfretamento", codPagamento );
					DynamicVO pagamentoVO = ( DynamicVO ) persistentPagamento.getValueObject ();

					pagamentoVO.setProperty ( "NUCIOT", fCiot );
					pagamentoVO.setProperty ( "IDCONTRATO", nroContrato );

					persistentPagamento.setValueObject ( ( EntityVO ) pagamentoVO );

				}
			} );

		} catch ( Exception e ){
			// Erro ao atualizar afretamento. Verifique
			e.printStackTrace ();
			throw new Exception ( String.format ( "Foi realizado a gera\u00e7\u00e3o do CIOT pela Target para a empresa %s e Ordem de Carga %s, mas n\u00e3o foi poas\u00edvel atualizar o afretamento. Segue o n\u00famero do CIOT %s para anota\u00e7\u00e3o.", afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ), ciot ) );
		}

		// Financial entries are settled only for advances paid by card. Each advance item that has
		// a financial record is settled one at a time. If any of them is already settled, the
		// process stops, even though the contract is already active at Target.
		if ( "C".equals ( afretamentoVO.asString ( "FORMAPGTOADIANT" ) ) ){ // Apenas se o adiantamento for através de cartão, baixar o financeiro
			Collection <DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[]{ afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ), afretamentoVO.asBigDecimal ( "CODAFT" ), IPamcardConstantes.ADIANTAMENTO_FRETE } ) );

			for ( DynamicVO itemAftVO : itensAfretamentoAdiantamento ){
				if ( itemAftVO.asInt ( "NUFIN" ) > 0 ){
					DynamicVO financeiroVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Financeiro", itemAftVO.asBigDecimal ( "NUFIN" ) );

					if ( financeiroVO.asTimestamp ( "DHBAIXA" ) != null ){ throw new Exception ( String.format ( "Não será possível realizar o pagamento do adiantamento, pois o financeiro %s já esta baixado.", itemAftVO.asBigDecimal ( "NUFIN" ) ) ); }

					// When settlement fails, the user is notified by email before the error is
					// rethrown, because the contract at Target can no longer be undone from here.
					try{
						baixarFinanceiro ( hnd, itemAftVO.asBigDecimal ( "NUFIN" ), usuarioLogado );
					} catch ( Exception e ){
						e.printStackTrace ();

						String mensagem = String.format ( "Foi efetivada o contrato da Empresa %s e Ordem de carga %s na Target, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ), itemAftVO.asBigDecimal ( "NUFIN" ), e.getMessage () );

						enviarEmail ( hnd, mensagem, usuarioLogado );

						throw new Exception ( mensagem );
					}
				}
			}
		}
	}

}
