/*
 * Loads a fiscal note already stored in the system by its unique number and exposes it through the
 * same getters used for parsed notes. The constructor only stores the number; parsearDoSistema
 * must then run one named SQL query and copy the first row into the destinatario, emitente,
 * transportadora, retirada, entrega and diversos objects, plus the CFOP and predominant product.
 * getJsonNF reuses the facade obtained during that query to list the note's items as JSON, so it
 * needs parsearDoSistema to have run first. Item and financial parsing are not supported and
 * throw.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class ParsedNotaFiscalSistema extends ParsedNotaFiscal {

	private Destinatario destinatario;
	private Emitente emitente;
	private TransportadoraNotaFiscal transportadora;
	private DiversosNotaFiscal diversos;
	private Collection<ItemNotaFiscal> itens;
	private Collection<FinanceiroNotaFiscal> financeiros;
	private ParserConfig parserConfig;
	private Retirada retirada;
	private Entrega entrega;
	/**
	 * Held only while parsearDoSistema copies the header row; it is closed in that method's
	 * finally block, so getters never read from it.
	 */
	private ResultSet rsDadosSistema;
	/**
	 * Set inside getDadosNotaBase and reused by getJsonNF, which needs it to be non-null.
	 */
	private EntityFacade dwfEntityFacade;
	private String infNfeId;
	private BigDecimal nuNota;
	private String cfopNota;
	private String prodPredominante;

	/**
	 * Set to true by the constructor, so every instance reports itself as read from the system
	 * rather than from a document.
	 */
	private boolean isParsedNFSistema = false;

	public ParsedNotaFiscalSistema(BigDecimal nuNota) throws Exception {
		this.nuNota = nuNota;
		isParsedNFSistema = true;
		parserConfig = new ParserConfig();
	}

	/**
	 * Returns null instead of running the query when StringUtils.isEmpty judges nuNota empty;
	 * otherwise returns the open result set for the NUNOTA named parameter.
	 */
	private ResultSet getDadosNotaBase(BigDecimal nuNota) throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

		NativeSql sqlCab = null;
		ResultSet rsCab = null;

		if (!StringUtils.isEmpty(nuNota)) {
			sqlCab = new NativeSql(jdbc, ParsedNotaFiscalSistema.class, "ParsedNotaFiscalSistema_queNotaBase.sql");
			sqlCab.setNamedParameter("NUNOTA", nuNota);
			rsCab = sqlCab.executeQuery();
		}

		return rsCab;
	}

	public void parsearDoSistema() throws Exception {

		try {

			// compareTo returning less than 1 rejects zero and negatives: a value of 0 gives 0,
			// which is below 1, so it throws before any query.
			if ((nuNota == null) || (nuNota.compareTo(BigDecimal.ZERO) < 1)) {
				throw new Exception("Nro. único não informado.");
			}

			rsDadosSistema = getDadosNotaBase(nuNota);

			// Only the first row is read; a missing row is reported as a not-found exception
			// instead of leaving the fields null.
			if (rsDadosSistema.next()) {

				infNfeId = rsDadosSistema.getString("CHAVENFE");

				destinatario = new Destinatario();
				destinatario.cnpjCpf = rsDadosSistema.getString("CNPJCPFPARCDEST");

				emitente = new Emitente();
				emitente.cnpjCpf = rsDadosSistema.getString("CNPJCPFPARCREMETENTE");

				transportadora = new TransportadoraNotaFiscal();
				transportadora.cnpjCpf = rsDadosSistema.getString("CNPJCPFEMPTRANSP");
				transportadora.modFrete = rsDadosSistema.getString("MODFRETE");

				VeiculoTransportadora veicTransp = new VeiculoTransportadora();
				veicTransp.placa = rsDadosSistema.getString("PLACAVEICULO");
				veicTransp.codVeiculo = rsDadosSistema.getBigDecimal("CODVEICULO");
				transportadora.veiculoTransp = veicTransp;

				VeiculoTransportadora reboque = null;
				Collection<VeiculoTransportadora> reboques = new ArrayList<>();

				// Always builds exactly three trailer entries, even when their columns are null;
				// with seq 2 it reads PLACAREBOQUE2 and REBOQUE2 and keeps sequence 2.
				for (int seq = 1; seq <= 3; seq++) {
					reboque = new ReboqueTransportadora();
					((ReboqueTransportadora) reboque).sequencia = seq;
					reboque.placa = rsDadosSistema.getString("PLACAREBOQUE" + seq);
					reboque.codVeiculo = rsDadosSistema.getBigDecimal("REBOQUE" + seq);
					reboques.add(reboque);
				}

				transportadora.reboques = reboques;

				VolumesTransportadora volume = new VolumesTransportadora();
				// A single volume entry is always built and flagged as having volume data, with
				// null quantity or weights passed through getValueOrZero.
				volume.hasVolInfo = true;
				volume.qtdvol = BigDecimalUtil.getValueOrZero(rsDadosSistema.getBigDecimal("QTDVOL"));
				volume.peso = BigDecimalUtil.getValueOrZero(rsDadosSistema.getBigDecimal("PESOLIQUIDO"));
				volume.pesoBruto = BigDecimalUtil.getValueOrZero(rsDadosSistema.getBigDecimal("PESOBRUTO"));

				Collection<VolumesTransportadora> volumes = new ArrayList<>();
				volumes.add(volume);
				transportadora.volumes = volumes;

				retirada = new Retirada();
				retirada.cnpjCpf = rsDadosSistema.getString("CNPJCPFPARCRETIRADA");

				entrega = new Entrega();
				entrega.cnpjCpf = rsDadosSistema.getString("CNPJCPFPARCENTREGA");

				diversos = new DiversosNotaFiscal();
				diversos.dtNeg = rsDadosSistema.getTimestamp("DTNEG");
				diversos.serieNota = rsDadosSistema.getString("SERIENOTA");
				diversos.numNota = BigDecimalUtil.getValueOrZero(rsDadosSistema.getBigDecimal("NUMNOTA"));
				// Unlike numNota and vlrProd, the ICMS, substitution and total values are stored
				// exactly as the result set returns them, nulls included.
				diversos.baseIcms = rsDadosSistema.getBigDecimal("BASEICMS");
				diversos.vlrIcms = rsDadosSistema.getBigDecimal("VLRICMS");
				diversos.baseSubstiT = rsDadosSistema.getBigDecimal("BASESUBSTIT");
				diversos.vlrSubst = rsDadosSistema.getBigDecimal("VLRSUBST");
				diversos.vlrNota = rsDadosSistema.getBigDecimal("VLRNOTA");
				diversos.vlrProd = BigDecimalUtil.getValueOrZero(rsDadosSistema.getBigDecimal("VLRTOTPROD"));
				diversos.modDoc = rsDadosSistema.getBigDecimal("CODMODDOC");
				diversos.observacao = rsDadosSistema.getString("OBSERVACAO");

				cfopNota = rsDadosSistema.getString("CFOP");

				prodPredominante = rsDadosSistema.getString("PRODPRED");

			} else
				throw new Exception("Nota não encontrada no sistema.");

		} finally {
			// Runs on success and on every exception above, so the result set is closed even when
			// the note is not found.
			JdbcUtils.closeResultSet(rsDadosSistema);
		}

	}

	/**
	 * Always throws, because financial entries are not loaded from the system; nothing in this
	 * class assigns financeiros, so getFinanceiros returns null.
	 */
	@Override
	void parseFinanceiro() throws Exception {
		throw new Exception("Parseamento de financeiro não implementado para busca no sistema.");

	}

	@Override
	public ParserConfig getParserConfig() {
		return parserConfig;
	}

	@Override
	public String getInfNfeId() {
		return infNfeId;
	}

	@Override
	public Destinatario getDestinatario() {
		return destinatario;
	}

	@Override
	public Emitente getEmitente() {
		return emitente;
	}

	@Override
	public TransportadoraNotaFiscal getTransportadora() {
		return transportadora;
	}

	@Override
	public DiversosNotaFiscal getDiversos() {
		return diversos;
	}

	@Override
	public Collection<ItemNotaFiscal> getItens() {
		return itens;
	}

	@Override
	public Collection<FinanceiroNotaFiscal> getFinanceiros() {
		return financeiros;
	}

	@Override
	public Retirada getRetirada() {
		return retirada;
	}

	@Override
	public Entrega getEntrega() {
		return entrega;
	}

	/**
	 * Always throws for the same reason; itens is never assigned here, so getItens returns null.
	 */
	@Override
	void parseItens() throws Exception {
		throw new Exception("Parseamento de itens não implementado para busca no sistema.");
	}

	public boolean isParsedNFSistema() {
		return isParsedNFSistema;
	}

	@Override
	public String getCfopNota() {
		return cfopNota;
	}

	@Override
	public String getProdPredominante() {
		return prodPredominante;
	}

	@Override
	public void setProdPredominante(String prodPred) {
		prodPredominante = prodPred;
	}

	@Override
	public void setCfopNota(String cfop) {
		cfopNota = cfop;
	}

	@Override
	JsonObject getJsonNF() throws Exception {
		JsonObject nota = new JsonObject();
		JsonArray produtos = new JsonArray();
		// Fetches the note's item rows by NUNOTA; the Produto.DESCRPROD and Produto.REFERENCIA
		// paths read fields through the item's product relation.
		Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
		for (DynamicVO itemVO : itens) {
			JsonObject item = new JsonObject();
			item.addProperty("CODIGOPRODUTO", itemVO.asBigDecimal("CODPROD"));
			item.addProperty("DESCRICAO", itemVO.asString("Produto.DESCRPROD"));
			item.addProperty("QTD", itemVO.asBigDecimal("QTDNEG"));
			item.addProperty("UNIDADE", itemVO.asString("CODVOL"));
			item.addProperty("VALOR", itemVO.asBigDecimal("VLRTOT"));
			item.addProperty("VLRUNITCOMERCIALIZACAO", itemVO.asBigDecimal("VLRUNIT"));
			item.addProperty("CODBARRA", itemVO.asString("Produto.REFERENCIA"));
			produtos.add(item);
		}
		// All items go under the single PRODUTOSERVICO key; with no items the array is empty
		// rather than absent.
		nota.add("PRODUTOSERVICO", produtos);
		
		return nota;
	}

}
