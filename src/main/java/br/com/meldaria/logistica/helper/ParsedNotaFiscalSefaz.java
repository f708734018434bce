/*
 * Turns a JSON response from a sefaz lookup of a fiscal note into the ParsedNotaFiscal model. The
 * constructor keeps the NFE object and its DADOSNFE block, and decides from the latest situation
 * entry whether the note was cancelled or denied. parsearDaSefaz must be called next: it checks
 * and caches the JSON groups, then fills the issuer, recipient, pickup and delivery, carrier with
 * vehicle, trailer and volumes, totals and the leading CFOP. The getters only return what those
 * two steps stored, so before parsearDaSefaz most of them return null.
 */
package br.com.meldaria.logistica.helper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class ParsedNotaFiscalSefaz extends ParsedNotaFiscal
{
	private ParsedNotaFiscal.Emitente emitente;
	private ParsedNotaFiscal.Destinatario destinatario;
	private ParsedNotaFiscal.TransportadoraNotaFiscal transportadora;
	private ParsedNotaFiscal.DiversosNotaFiscal diversos;
	private Collection<ParsedNotaFiscal.ItemNotaFiscal> itens;
	private Collection<ParsedNotaFiscal.FinanceiroNotaFiscal> financeiros;
	private ParsedNotaFiscal.Retirada retirada;
	private ParsedNotaFiscal.Entrega entrega;
	private String infNfeId;
	private String cfopNota;
	private String prodPredominante;
	private boolean isParsedNFSistema;
	
	/**
	 * Raw JSON groups. dadosNotaFiscal and notaFiscal are set in the constructor; the rest are set
	 * by parsearGrupoDados and read only by parsearDaSefaz.
	 */
	private JsonObject dadosNotaFiscal;
	private JsonObject dadosGerais;
	private JsonObject dadosEmitente;
	private JsonObject dadosDestinatario;
	private JsonArray dadosProdutoServico;
	private JsonObject dadosTotais;
	private JsonObject dadosTransporte;
	private JsonObject notaFiscal;

	private boolean dadosRecebidos;
	private boolean nfInutilizada;
	
	public ParsedNotaFiscalSefaz(JsonObject dadosSefaz) throws Exception
	{
		// An input without an NFE object, or an NFE without DADOSNFE, fails here, so no object is
		// built from such input.
		notaFiscal = dadosSefaz.getAsJsonObject("NFE");
		dadosNotaFiscal = notaFiscal.getAsJsonObject("DADOSNFE");
		// The cancelled-or-denied flag is computed once, at construction, and does not depend on
		// parsearDaSefaz being called.
		nfInutilizada = isNFInutilizada(dadosNotaFiscal.getAsJsonArray("SITUACAOATUAL"));
	}

	private boolean isNFInutilizada(JsonArray situacoesNF)
	{
		boolean nfInutilizada = false;
		if(situacoesNF != null)
		{
			int tamanho = situacoesNF.size();
			if(tamanho > 0)
			{
				// Only the last entry of SITUACAOATUAL counts, as the current situation. For
				// example, a Cancelamento followed by a later entry whose event names neither term
				// gives false.
				JsonObject situacaoNF = (JsonObject) situacoesNF.get(tamanho - 1);
				if(!JsonUtils.isEmpty(situacaoNF))
				{
					String eventoNfe = JsonUtils.getString(situacaoNF, "EVENTOSNFE");
					// Matching is by substring, so any event text containing "Cancelamento" or
					// "Denegação de Uso" marks the note as unusable; a null event leaves it false.
					nfInutilizada = eventoNfe != null && (eventoNfe.contains("Cancelamento") || eventoNfe.contains("Denegação de Uso"));
				}
			}
		}
		
		return nfInutilizada;
	}

	private void parsearGrupoDados() throws Exception
	{
		// Every group read here except DADOSGERAIS is required. The first missing one aborts with
		// a message naming it, and the groups read before it stay cached.
		dadosGerais = notaFiscal.getAsJsonObject("DADOSGERAIS");
		
		dadosEmitente = notaFiscal.getAsJsonObject("DADOSEMITENTE");
		if(dadosEmitente == null)
		{
			throw new Exception("Dados emitente não retornados pela consulta à sefaz.");
		}
		
		dadosDestinatario = notaFiscal.getAsJsonObject("DADOSDESTINATARIO");
		if(dadosDestinatario == null)
		{
			throw new Exception("Dados destinatário não retornados pela consulta à sefaz.");
		}

		dadosProdutoServico = notaFiscal.getAsJsonArray("PRODUTOSERVICO");
		if(dadosProdutoServico == null)
		{
			throw new Exception("Dados produto e serviço não retornados pela consulta à sefaz.");
		}

		dadosTotais = notaFiscal.getAsJsonObject("TOTAIS");
		if(dadosTotais == null)
		{
			throw new Exception("Dados totais não retornados pela consulta à sefaz.");
		}

		dadosTransporte = notaFiscal.getAsJsonObject("TRANSPORTE");
		if(dadosTransporte == null)
		{
			throw new Exception("Dados transporte não retornados pela consulta à sefaz.");
		}
	}
	
	public void parsearDaSefaz() throws Exception
	{
		// Must run first, because every block below reads the groups cached by this call.
		parsearGrupoDados();
		
		// Removes spaces from the access key, so "1234 5678" becomes "12345678".
		infNfeId = StringUtils.replaceAll(JsonUtils.getString(dadosGerais, "CHAVE")," ","");
		
		emitente = new ParsedNotaFiscal.Emitente();
		// CNPJ/CPF, CEP and phone values are passed through the [^0-9] pattern, so
		// "12.345.678/0001-90" becomes "12345678000190". Names, addresses and UF keep their
		// original text.
		emitente.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(dadosEmitente, "CNPJCPF"),"[^0-9]","");
		emitente.nomeRazao = JsonUtils.getString(dadosEmitente, "NOMERAZAO");
		emitente.nomeFantasia = JsonUtils.getString(dadosEmitente, "NOMEFANTASIA");
		emitente.endereco = JsonUtils.getString(dadosEmitente, "ENDERECO");
		emitente.bairro = JsonUtils.getString(dadosEmitente, "BAIRRODISTRITO");
		emitente.cep = StringUtils.replaceAll(JsonUtils.getString(dadosEmitente, "CEP"),"[^0-9]","");
		emitente.cidade = JsonUtils.getString(dadosEmitente, "MUNICIPIO");
		emitente.telefone = StringUtils.replaceAll(JsonUtils.getString(dadosEmitente, "TELEFONE"),"[^0-9]","");
		emitente.uf = JsonUtils.getString(dadosEmitente, "UF");
		emitente.pais = JsonUtils.getString(dadosEmitente, "PAIS");
		emitente.ie = JsonUtils.getString(dadosEmitente, "INSCESTADUAL");

		destinatario = new ParsedNotaFiscal.Destinatario();
		destinatario.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(dadosDestinatario, "CNPJCPF"),"[^0-9]","");
		destinatario.nomeRazao = JsonUtils.getString(dadosDestinatario, "NOMERAZAO");
		destinatario.endereco = JsonUtils.getString(dadosDestinatario, "ENDERECO");
		destinatario.bairro = JsonUtils.getString(dadosDestinatario, "BAIRRODISTRITO");
		destinatario.cep = StringUtils.replaceAll(JsonUtils.getString(dadosDestinatario, "CEP"),"[^0-9]","");
		destinatario.cidade = JsonUtils.getString(dadosDestinatario, "MUNICIPIO");
		destinatario.telefone = StringUtils.replaceAll(JsonUtils.getString(dadosDestinatario, "TELEFONE"),"[^0-9]","");
		destinatario.uf = JsonUtils.getString(dadosDestinatario, "UF");
		destinatario.pais = JsonUtils.getString(dadosDestinatario, "PAIS");
		destinatario.ie = JsonUtils.getString(dadosDestinatario, "INSCESTADUAL");
		destinatario.email = JsonUtils.getString(dadosDestinatario, "EMAIL");
		
		// Pickup and delivery places are nested inside the recipient group. Each is created only
		// when its object is present, otherwise getRetirada and getEntrega return null.
		JsonObject localRetirada = dadosDestinatario.getAsJsonObject("LOCALRETIRADA");
		if (localRetirada != null)
		{
			retirada = new ParsedNotaFiscal.Retirada();
			retirada.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(localRetirada, "CNPJCPF"),"[^0-9]","");
		}

		JsonObject localEntrega = dadosDestinatario.getAsJsonObject("LOCALENTREGA");
		if(localEntrega != null)
		{
			entrega = new ParsedNotaFiscal.Entrega();
			entrega.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(localEntrega, "CNPJCPF"),"[^0-9]","");
		}

		// The carrier object is always created, even without a TRANSPORTADOR block, so
		// getTransportadora is non-null after parsing; only its CNPJ/CPF and name may be missing.
		transportadora = new ParsedNotaFiscal.TransportadoraNotaFiscal();
		JsonObject transportador = (JsonObject) dadosTransporte.get("TRANSPORTADOR");
		if(transportador != null)
		{
			transportadora.cnpjCpf = StringUtils.replaceAll(JsonUtils.getString(transportador,"CNPJCPF"),"[^0-9]","");
			transportadora.nome = JsonUtils.getString(transportador, "NOMERAZAO");
		}

        transportadora.modFrete = JsonUtils.getString(dadosTransporte, "MODALIDADEFRETE");
        if(transportadora.modFrete != null)
        {
        	// Freight mode usually comes as "code - description". When a hyphen is present, only
        	// the trimmed code is kept, so "1 - Por conta do destinatário" becomes "1". A value
        	// with no hyphen is kept whole.
        	String[] arrModFrete = transportadora.modFrete.split("-");
        	if(arrModFrete.length > 1)
        	{
        		transportadora.modFrete = arrModFrete[0].trim();
        	}
        }        
		
		JsonObject veiculo = (JsonObject) dadosTransporte.get("VEICULO");
		if(veiculo != null)
		{
			VeiculoTransportadora veicTransp = new VeiculoTransportadora();
			veicTransp.placa = JsonUtils.getString(veiculo, "PLACA");
			veicTransp.uf = JsonUtils.getString(veiculo, "UF");
			veicTransp.rntc = JsonUtils.getString(veiculo, "RNTC");
			transportadora.veiculoTransp = veicTransp;
		}

		// The trailer list is always assigned. REBOQUE is read as a single object, so the list
		// holds at most one trailer, numbered sequence 1.
		Collection<VeiculoTransportadora> reboques = new ArrayList<VeiculoTransportadora>();
		JsonObject veicReboques = (JsonObject) dadosTransporte.get("REBOQUE");
		if(veicReboques != null) 
		{
			VeiculoTransportadora reboque = new ReboqueTransportadora();
			((ReboqueTransportadora) reboque).sequencia = 1;
			reboque.placa = JsonUtils.getString(veicReboques, "PLACA");
			reboque.uf = JsonUtils.getString(veicReboques, "UF");
			reboque.rntc = JsonUtils.getString(veicReboques, "RNTC");
			reboques.add(reboque);
		}
		transportadora.reboques = reboques;
		
		Collection<VolumesTransportadora> volumes = new ArrayList<>();
		JsonArray volumeArr = (JsonArray) dadosTransporte.get("VOLUMES");
		// A missing VOLUMES array is replaced by an empty one, so the loop runs zero times and
		// volumes ends up as an empty list.
		for(Object potencialVolJo: volumeArr != null ? volumeArr : new JsonArray())
		{
			JsonObject volumeJo = (JsonObject)potencialVolJo;
			if (volumeJo != null)
			{
				VolumesTransportadora volume = new VolumesTransportadora();
				// Every volume read from the response is flagged as carrying volume information.
				// Quantity and weights use the OrZero variant of the conversion.
				volume.hasVolInfo = true;
				volume.qtdvol = JsonUtils.formatToBigDecimalOrZero(volumeJo, "QUANTIDADE");
				volume.peso = JsonUtils.formatToBigDecimalOrZero(volumeJo, "PESOLIQUIDO");
				volume.pesoBruto = JsonUtils.formatToBigDecimalOrZero(volumeJo, "PESOBRUTO");
				// Espécie no formato "VOLUMES <n> m3" traz a quantidade em metros cúbicos
				if("MILI".equals(JsonUtils.getString(volumeJo, "MARCAVOLUMES")))
				{
					String especie = JsonUtils.getString(volumeJo, "ESPECIE");
					
					if(especie.startsWith("VOLUMES") && especie.endsWith("m3"))
					{
						// "VOLUMES 12.5 m3" is reduced to "12.5", which gives qtdM3 = 12.5. If the
						// remaining text is not a valid number, the exception is swallowed and
						// qtdM3 stays unset while the volume is still added.
						especie = especie.replaceAll("VOLUMES ", "");
						especie = especie.replaceAll(" m3", "");
						
						try
						{
							volume.qtdM3 = new BigDecimal(especie);
						}
						catch(Exception e)
						{
						}
					}
				}
				
				volumes.add(volume);
			}
		}
		transportadora.volumes = volumes;

        
		diversos = new ParsedNotaFiscal.DiversosNotaFiscal();
		// The negotiation date is taken from the emission date. The note number uses the OrZero
		// conversion, while the model and the totals use formatToBigDecimal.
		diversos.dtNeg = JsonUtils.getTimestamp(dadosNotaFiscal , "DATAEMISSAO");
		diversos.serieNota = JsonUtils.getString(dadosNotaFiscal, "SERIE");
		diversos.numNota = JsonUtils.formatToBigDecimalOrZero(dadosNotaFiscal, "NUMERO");
		diversos.modDoc = JsonUtils.formatToBigDecimal(dadosNotaFiscal, "MODELO");
        diversos.baseIcms = JsonUtils.formatToBigDecimal(dadosTotais, "BASECALCICMS");
		diversos.vlrIcms = JsonUtils.formatToBigDecimal(dadosTotais, "VLRICMS");
		diversos.baseSubstiT = JsonUtils.formatToBigDecimal(dadosTotais, "BASECALCICMSST");
		diversos.vlrSubst = JsonUtils.formatToBigDecimal(dadosTotais, "VLRICMSST");
		diversos.vlrNota = JsonUtils.formatToBigDecimal(dadosTotais, "VLRTOTNFE");
		diversos.vlrProd = JsonUtils.formatToBigDecimal(dadosTotais, "VLRTOTPRODUTOS");
        
		//Pega o CFOP e a descrição do primeiro item como principais da nota
        for(Object prodServObj: dadosProdutoServico)
        {
        	// The loop stops at the first non-null item. With an empty product array, cfopNota and
        	// prodPredominante stay unset unless the setters below are called.
        	JsonObject prodServ = (JsonObject)prodServObj;
        	if(prodServ != null)
        	{
        		cfopNota = JsonUtils.getString(prodServ, "CFOP");
                prodPredominante = JsonUtils.getString(prodServ, "DESCRICAO");
                break;
        	}
        }
	}

	@Override
	void parseFinanceiro() throws Exception
	{
		// This source does not provide financial data. Any caller that asks for it gets this
		// exception, so financeiros is never filled by this class.
		throw new Exception("Parseamento de financeiro não implementado para consulta na sefaz.");
		
	}

	@Override
	public ParserConfig getParserConfig()
	{
		return null;
	}

	@Override
	public String getInfNfeId()
	{
		return infNfeId;
	}

	@Override
	public Emitente getEmitente()
	{
		return this.emitente;
	}

	@Override
	public Destinatario getDestinatario()
	{
		return this.destinatario;
	}

	@Override
	public TransportadoraNotaFiscal getTransportadora()
	{
		return this.transportadora;
	}

	@Override
	public DiversosNotaFiscal getDiversos()
	{
		return this.diversos;
	}

	@Override
	public Collection<ItemNotaFiscal> getItens()
	{
		return itens;
	}

	@Override
	public Collection<FinanceiroNotaFiscal> getFinanceiros()
	{
		return financeiros;
	}

	@Override
	public Retirada getRetirada()
	{
		return this.retirada;
	}

	@Override
	public Entrega getEntrega()
	{
		return this.entrega;
	}

	@Override
	void parseItens() throws Exception
	{
		// Items are not read from the sefaz response either. Calling this always throws, which
		// leaves getItens returning whatever itens holds, and no code shown assigns it.
		throw new Exception("Parseamento de itens não implementado para busca no sistema.");
	}

	@Override
	public String getCfopNota()
	{
		return this.cfopNota;
	}

	@Override
	public String getProdPredominante()
	{
		return this.prodPredominante;
	}

	public boolean isParsedNFSistema()
	{
		return isParsedNFSistema;
	}

	@Override
	public void setProdPredominante(String prodPred)
	{
		this.prodPredominante = prodPred;
	}

	@Override
	public void setCfopNota(String cfop)
	{
		this.cfopNota = cfop;
	}
	
	public boolean getDadosRecebidos() {
		return dadosRecebidos;
	}

	public boolean isNfInutilizada()
	{
		return nfInutilizada;
	}

	@Override
	public JsonObject getJsonNF()
	{
		return notaFiscal;
	}
}
