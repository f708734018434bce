/*
 * Groups fixed codes and labels for an external transactional service: two endpoint addresses,
 * numeric string codes for document, payee, parcel, participant, nationality, RNTRC and account
 * types, BigDecimal item identifiers, and short status abbreviations. Fields of an interface are
 * implicitly public, static and final, so implementing classes can use them unqualified.
 */
package br.com.meldaria.logistica.helper;

import java.math.BigDecimal;

public interface IPamcardConstantes {

	public static final String URL_PRODUCAO = "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional";
	public static final String URL_HOMOLOGACAO = "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional";
	
	public static final String TIPO_CNPJ = "1";
	public static final String TIPO_CPF = "2";
	
	public static final String TIPO_FAVORECIDO_CONTRATADO = "1";
	public static final String TIPO_FAVORECIDO_MOTORISTA = "3";
	
	public static final String TIPO_CONHECIMENTO = "5";
	public static final String TIPO_NOTA_FISCAL = "6";
	public static final String TIPO_DOCUMENTO_PROPRIO_DO_CLIENTE = "7";
	
	/**
	 * Parcel type codes; the same digits appear in other groups with other meanings, so compare
	 * only within the matching group.
	 */
	public static final String TIPO_PARCELA_SALDO = "3";
	public static final String TIPO_PARCELA_ADIANTAMENTO = "1";
	public static final String TIPO_PARCELA_ABASTECIMENTO = "5";
	
	public static final String TIPO_REMETENTE = "1";
	public static final String TIPO_DESTINATARIO = "2";
	public static final String TIPO_CONSIGNATARIO = "3";
	
	public static final String TIPO_NACIONALIDADE_BRASILEIRA = "1";
	public static final String TIPO_NACIONALIDADE_ESTRANGEIRA = "2";
	
	public static final String TIPO_RNTRC_PF= "5";
	public static final String TIPO_RNTRC_PJ= "6";
	
	public static final String TIPO_RG = "3";
	
	/**
	 * Same values as STATUS_LIBERADA and STATUS_EFETIVADA below.
	 */
	public static final String TIPO_PARCELA_LIBERADA = "2";
	public static final String TIPO_PARCELA_EFETIVADA = "5";
	
	public static final String TIPO_MANIFESTO = "1";
	/**
	 * Same "7" as TIPO_DOCUMENTO_PROPRIO_DO_CLIENTE.
	 */
	public static final String DOCUMENTO_PROPRIO_CLIENTE = "7";
	public static final String TIPO_EFETIZACAO_MANUAL = "1";
	public static final String TIPO_EFETIZACAO_AUTOMATICA = "2";
	
	/**
	 * These String codes share digits with the BigDecimal constants below, but
	 * "2".equals(BigDecimal.valueOf(2)) is false, so the types cannot be mixed.
	 */
	public static final String CODIGO_ADIANTAMENTO = "2";
	public static final String CODIGO_SALDO_FRETE = "3";
	public static final String CODIGO_PEDAGIO = "8";	
	
	public static final BigDecimal ADIANTAMENTO_FRETE = BigDecimal.valueOf(2); 
	public static final BigDecimal ITEM_INSS = BigDecimal.valueOf(4); 
	public static final BigDecimal ITEM_IRRF = BigDecimal.valueOf(5); 
	public static final BigDecimal ITEM_SESTSENAT = BigDecimal.valueOf(6); 
	public static final BigDecimal SALDO_FRETE = BigDecimal.valueOf(3); 
	public static final BigDecimal PEDAGIO_FRETE = BigDecimal.valueOf(8); 
	
	/**
	 * Status abbreviations: a "C" prefix marks contract states and "V" marks trip states.
	 */
	public static final String CONTRATO_EMITIDO = "CE";
	public static final String VIAGEM_EMITIDA = "VE";
	public static final String CONTRATO_EFETIVADO = "CF";
	public static final String VIAGEM_EFETIVADO = "VF";
	public static final String CONTRATO_CANCELADO = "CC";
	public static final String CONTRATO_PAGO = "CR";
	public static final String CONTRATO_CIOT_ENCERRADO = "CEN";
	public static final String VIAGEM_CANCELADO = "VC";
	public static final String STATUS_LIBERADA= "2";
	public static final String STATUS_EFETIVADA= "5";
	
	
	/**
	 * Declared as Object, so passing one where a String is expected needs a cast, though equals
	 * against "D" or "C" still holds.
	 */
	public static final Object DEPOSITO ="D";
	public static final Object CARTAO = "C";
	
	
	public static final String TIPO_CARTAO="1"; 
	public static final String TIPO_CONTA_CORRENTE="2";

	
}
