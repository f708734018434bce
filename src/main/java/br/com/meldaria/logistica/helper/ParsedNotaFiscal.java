/*
 * Defines the shape of a parsed fiscal note: a subclass supplies parseItens and parseFinanceiro to
 * build items and financial entries, and exposes the issuer, recipient, carrier, pickup, delivery
 * and header blocks through the abstract getters, with getJsonNF rendering the result. The
 * abstract members are package-private, so only subclasses in this package can implement or call
 * them. Every nested holder except ParserConfig is an inner class, so each instance needs an
 * enclosing ParsedNotaFiscal. The holders keep protected or package-private fields that
 * same-package code assigns directly, with plain getters for readers.
 */
package br.com.meldaria.logistica.helper;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public abstract class ParsedNotaFiscal {

	/**
	 * Both parse hooks declare Exception, so any checked failure inside an implementation reaches
	 * the caller unchanged and the caller must catch or rethrow Exception.
	 */
	abstract void parseItens() throws Exception;

	abstract void parseFinanceiro() throws Exception;

	/**
	 * Gives implementations the ICMS calculation mode and the proportional-split flags held in the
	 * static ParserConfig.
	 */
	abstract ParserConfig getParserConfig();

	abstract String getInfNfeId();

	abstract Emitente getEmitente();

	abstract Destinatario getDestinatario();

	abstract TransportadoraNotaFiscal getTransportadora();

	abstract DiversosNotaFiscal getDiversos();

	abstract Collection<ItemNotaFiscal> getItens();

	abstract Collection<FinanceiroNotaFiscal> getFinanceiros();

	abstract Retirada getRetirada();

	abstract Entrega getEntrega();

	/**
	 * Product and CFOP values are read and written only through these abstract accessors, so the
	 * subclass owns where that state is stored.
	 */
	abstract String getProdPredominante();

	abstract void setProdPredominante(String prodPredominante);

	abstract String getCfopNota();

	abstract void setCfopNota(String cfopNota);

	/**
	 * Declares Exception, so building the JSON may fail with any checked exception that callers
	 * must handle.
	 */
	abstract JsonObject getJsonNF() throws Exception;

	/**
	 * The empty constructor still declares Exception, so every subclass constructor, which calls
	 * it implicitly, must itself declare Exception or a supertype of it.
	 */
	public ParsedNotaFiscal() throws Exception {
	}

	/**
	 * Has no getters, so fields are read and written directly by code in this package or in
	 * subclasses; each field stays null until assigned.
	 */
	class Emitente {
		protected String cnpjCpf;
		protected String nomeFantasia;
		protected String nomeRazao;
		protected String endereco;
		protected String bairro;
		protected String cep;
		protected String cidade;
		protected String telefone;
		protected String uf;
		protected String pais;
		protected String ie;
		protected BigDecimal codParc;

		protected String numero;
		protected String complemento;
		protected BigDecimal codMunFis;
	}

	/**
	 * Same shape as Emitente, but with email and without nomeFantasia.
	 */
	class Destinatario {
		protected String cnpjCpf;
		protected String nomeRazao;
		protected String endereco;
		protected String bairro;
		protected String cep;
		protected String cidade;
		protected String telefone;
		protected String uf;
		protected String pais;
		protected String ie;
		protected String email;
		protected BigDecimal codParc;

		protected String numero;
		protected String complemento;
		protected BigDecimal codMunFis;
	}

	/**
	 * Holds volume data in two forms: the flat fields from qtdvol to lacres with hasVolInfo, and
	 * the volumes collection whose elements carry their own hasVolInfo. Nothing in this class
	 * keeps the two in step.
	 */
	class TransportadoraNotaFiscal {
		protected String cnpjCpf;
		protected String nome;
		protected String cidade;
		protected String uf;

		protected String cifFob;

		protected BigDecimal vlrFrete;

		protected BigDecimal baseIcmsFrete;
		protected BigDecimal icmsFrete;

		protected BigDecimal qtdvol;
		protected String volume;
		protected String marca;
		protected String numeracaoVolumes;
		protected BigDecimal peso;
		protected BigDecimal pesoBruto;
		protected String lacres;
		/**
		 * Both flags default to false until an implementation sets them, so a reader cannot tell
		 * an unset flag from an explicit false.
		 */
		protected boolean hasRetTranspInfo;
		protected boolean hasVolInfo;

		/**
		 * Declared as VeiculoTransportadora, so reboques can also hold ReboqueTransportadora
		 * instances, which add a sequence number. Both collections are null until assigned.
		 */
		protected Collection<VolumesTransportadora> volumes;
		protected Collection<VeiculoTransportadora> reboques;

		protected VeiculoTransportadora veiculoTransp;

		protected String modFrete;
		protected BigDecimal codTransp;

		public String getCnpjCpf() {
			return cnpjCpf;
		}

		public String getNome() {
			return nome;
		}

		public String getCidade() {
			return cidade;
		}

		public String getUf() {
			return uf;
		}

		public String getCifFob() {
			return cifFob;
		}

		public BigDecimal getVlrFrete() {
			return vlrFrete;
		}

		public BigDecimal getBaseIcmsFrete() {
			return baseIcmsFrete;
		}

		public BigDecimal getIcmsFrete() {
			return icmsFrete;
		}

		public BigDecimal getQtdvol() {
			return qtdvol;
		}

		public String getVolume() {
			return volume;
		}

		public String getMarca() {
			return marca;
		}

		public String getNumeracaoVolumes() {
			return numeracaoVolumes;
		}

		public BigDecimal getPeso() {
			return peso;
		}

		public BigDecimal getPesoBruto() {
			return pesoBruto;
		}

		public String getLacres() {
			return lacres;
		}

		/**
		 * Java keeps fields and methods in separate namespaces, so this getter can share the
		 * field's name without a conflict.
		 */
		public boolean hasRetTranspInfo() {
			return hasRetTranspInfo;
		}

		public boolean hasVolInfo() {
			return hasVolInfo;
		}

		/**
		 * Returns the field itself, not a copy, so callers see and can change the same collection
		 * the note holds.
		 */
		public Collection<VolumesTransportadora> getVolumes() {
			return volumes;
		}

		public Collection<VeiculoTransportadora> getReboques() {
			return reboques;
		}

		public VeiculoTransportadora getVeiculoTransp() {
			return veiculoTransp;
		}

		public String getModFrete() {
			return modFrete;
		}

		public BigDecimal getCodTransp() {
			return codTransp;
		}

	}

	/**
	 * Header-level data: negotiation timestamp, series and number, and note totals for freight,
	 * insurance, IPI, ICMS, substitution, products and the note itself. Numeric codes such as
	 * modDoc and numNota are kept as BigDecimal.
	 */
	class DiversosNotaFiscal {
		protected Timestamp dtNeg;
		protected String serieNota;
		protected BigDecimal numNota;
		protected BigDecimal numAleatorio;
		protected String observacao;
		protected BigDecimal vlrFrete;
		protected BigDecimal vlrSeg;
		protected BigDecimal vlrIpi;

		protected BigDecimal vlrDestaque;

		protected BigDecimal baseIcms;
		protected BigDecimal vlrIcms;

		protected BigDecimal baseSubstiT;
		protected BigDecimal vlrSubst;

		protected BigDecimal vlrNota;
		protected BigDecimal modDoc;

		protected BigDecimal vlrProd;

		public Timestamp getDtNeg() {
			return dtNeg;
		}

		public String getSerieNota() {
			return serieNota;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public BigDecimal getNumAleatorio() {
			return numAleatorio;
		}

		public String getObservacao() {
			return observacao;
		}

		public BigDecimal getVlrFrete() {
			return vlrFrete;
		}

		public BigDecimal getVlrSeg() {
			return vlrSeg;
		}

		public BigDecimal getVlrIpi() {
			return vlrIpi;
		}

		public BigDecimal getVlrDestaque() {
			return vlrDestaque;
		}

		public BigDecimal getBaseIcms() {
			return baseIcms;
		}

		public BigDecimal getVlrIcms() {
			return vlrIcms;
		}

		public BigDecimal getBaseSubstiT() {
			return baseSubstiT;
		}

		public BigDecimal getVlrSubst() {
			return vlrSubst;
		}

		public BigDecimal getVlrNota() {
			return vlrNota;
		}

		public BigDecimal getModDoc() {
			return modDoc;
		}

		public BigDecimal getVlrProd() {
			return vlrProd;
		}

	}

	/**
	 * Its fields have package-private access rather than protected, so any class in this package
	 * can set them directly.
	 */
	class FinanceiroNotaFiscal {
		String desdob;
		String dup;
		Timestamp dtVenc;
		BigDecimal valor;

		public String getDesdob() {
			return desdob;
		}

		public String getDup() {
			return dup;
		}

		public Timestamp getDtVenc() {
			return dtVenc;
		}

		public BigDecimal getValor() {
			return valor;
		}

	}

	/**
	 * Has no getters, so its fields are reached only by direct access from this package or from
	 * subclasses.
	 */
	class Retirada {
		protected String cnpjCpf;
		protected String nomeRazao;
		protected String endereco;
		protected String numero;
		protected String bairro;
		protected String cep;
		protected String cidade;
		protected String telefone;
		protected String uf;
		protected String pais;
		protected String ie;
		protected String email;
		protected BigDecimal codParc;

	}

	/**
	 * Carries the same fields as Retirada in a different order, and likewise has no getters.
	 */
	class Entrega {
		protected BigDecimal codParc;
		protected String cnpjCpf;
		protected String nomeRazao;
		protected String endereco;
		protected String numero;
		protected String bairro;
		protected String cep;
		protected String cidade;
		protected String telefone;
		protected String uf;
		protected String pais;
		protected String ie;
		protected String email;

	}

	/**
	 * Static and public, so it can be built as new ParsedNotaFiscal.ParserConfig() without a note.
	 * Its booleans start false and tipCalcICMS starts null.
	 */
	public static class ParserConfig {
		/**
		 * Must be non-null before isDigitaImposto is called, because String.indexOf(null) throws
		 * NullPointerException.
		 */
		public String tipCalcICMS;

		public boolean proporcionalizaIcmsFrete;
		public boolean proporcionalizaIcmsStFrete;
		public boolean proporcionalizaIPIFrete;
		public boolean proporcionalizaPISFrete;
		public boolean proporcionalizaCOFINSFrete;
		public boolean proporcionalizaIcmsDestaque;
		public boolean proporcionalizaIcmsStDestaque;
		public boolean proporcionalizaIPIDestaque;
		public boolean proporcionalizaPISDestaque;
		public boolean proporcionalizaCOFINSDestaque;
		public boolean ipiIncideIcms;

		/**
		 * Tests whether tipCalcICMS occurs anywhere inside the literal "B-D". For example, "B" is
		 * found at index 0 and "D" at index 2, so both give true; "C" gives -1 and so false.
		 * Because this is a substring test, "-" and "B-" also give true.
		 */
		public boolean isDigitaImposto() {
			return "B-D".indexOf(tipCalcICMS) > -1;
		}
	}

	/**
	 * Per-item data: quantities, unit and total values, discount, CFOP code, product identifiers,
	 * lots, and IPI, ICMS and ICMS-ST bases, rates and amounts. Only a few fields have setters;
	 * the rest must be assigned directly by same-package code.
	 */
	class ItemNotaFiscal {
		protected BigDecimal sequencia;
		protected BigDecimal localPadrao;
		protected String unidade;
		protected BigDecimal qtdneg;
		protected BigDecimal vlrUnit;
		protected BigDecimal vlrTot;
		protected BigDecimal vlrDesc;
		protected BigDecimal vlrDestaque;
		protected BigDecimal codCfo;
		protected String gtinNfe;
		protected String produtoNfe;
		protected String produto;
		protected BigDecimal codProd;
		protected String observacao;
		/**
		 * As an int, controle reads as 0 when unset. controleDest is a separate String with its
		 * own setter.
		 */
		protected int controle;
		protected String controleDest;
		/**
		 * Lots are split into two collections, lotes and lotesSemQuantidade, and both getters
		 * return the live collections, which stay null until assigned.
		 */
		protected Collection<LoteNotaFiscal> lotes;
		protected Collection<LoteNotaFiscal> lotesSemQuantidade;

		protected BigDecimal cstIpi;
		protected BigDecimal baseIpi;
		protected BigDecimal vlrIpi;
		protected BigDecimal aliqIpi;
		protected BigDecimal codTrib;
		protected BigDecimal baseIcms;
		/**
		 * The full bases, baseIcmsCheia and baseSubstitCheia, sit beside baseIcms and baseSubstiT
		 * and have getters only, so they are set by direct field access.
		 */
		protected BigDecimal baseIcmsCheia;
		protected BigDecimal aliqIcms;
		protected BigDecimal vlrIcms;
		protected BigDecimal vlrFrete;

		protected BigDecimal baseSubstiT;
		protected BigDecimal baseSubstitCheia;
		protected BigDecimal aliqIcmsST;
		protected BigDecimal vlrSubst;

		protected BigDecimal qtdUnidPadrao;
		protected BigDecimal qtdPed;

		protected BigDecimal vlrRepRed;
		protected BigDecimal codMotDesoneraIcms;

		protected String codVol;
		protected String usoProd;
		/**
		 * Declared as a Boolean object, so getGCod can return null as well as true or false;
		 * unboxing a null result into a boolean throws NullPointerException.
		 */
		protected Boolean gCod;

		/**
		 * The three percentages and codFci can be read through getters, but only percRedBaseIcms
		 * and codFci have setters.
		 */
		protected BigDecimal percRedBaseIcms;
		protected BigDecimal percRedBaseIcmsST;
		protected BigDecimal percMVAST;
		protected String codFci;

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public BigDecimal getLocalPadrao() {
			return localPadrao;
		}

		public void setLocalPadrao(BigDecimal localPadrao) {
			this.localPadrao = localPadrao;
		}

		public String getUnidade() {
			return unidade;
		}

		public void setUnidade(String unidade) {
			this.unidade = unidade;
		}

		public BigDecimal getQtdneg() {
			return qtdneg;
		}

		public BigDecimal getVlrUnit() {
			return vlrUnit;
		}

		public BigDecimal getVlrTot() {
			return vlrTot;
		}

		public BigDecimal getVlrDesc() {
			return vlrDesc;
		}

		public BigDecimal getVlrDestaque() {
			return vlrDestaque;
		}

		public BigDecimal getCodCfo() {
			return codCfo;
		}

		public void setGtinNfe(String gtinNfe) {
			this.gtinNfe = gtinNfe;
		}

		public String getGtinNfe() {
			return gtinNfe;
		}

		public String getProdutoNfe() {
			return produtoNfe;
		}

		public String getProduto() {
			return produto;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public String getObservacao() {
			return observacao;
		}

		public int getControle() {
			return controle;
		}

		public String getControleDest() {
			return controleDest;
		}

		/**
		 * The value arrives under the parameter name controleParc but is stored in controleDest.
		 */
		public void setControleDest(String controleParc) {
			this.controleDest = controleParc;
		}

		public BigDecimal getQtdPed() {
			return qtdPed;
		}

		public Collection<LoteNotaFiscal> getLotes() {
			return lotes;
		}

		public Collection<LoteNotaFiscal> getLotesSemQuantidade() {
			return lotesSemQuantidade;
		}

		public BigDecimal getCstIpi() {
			return cstIpi;
		}

		public BigDecimal getBaseIpi() {
			return baseIpi;
		}

		public BigDecimal getVlrIpi() {
			return vlrIpi;
		}

		public BigDecimal getAliqIpi() {
			return aliqIpi;
		}

		public BigDecimal getCodTrib() {
			return codTrib;
		}

		public BigDecimal getBaseIcms() {
			return baseIcms;
		}

		public BigDecimal getAliqIcms() {
			return aliqIcms;
		}

		public BigDecimal getVlrIcms() {
			return vlrIcms;
		}

		public BigDecimal getBaseSubstiT() {
			return baseSubstiT;
		}

		public BigDecimal getVlrSubst() {
			return vlrSubst;
		}

		public BigDecimal getVlrRepRed() {
			return vlrRepRed;
		}

		public BigDecimal getCodMotDesoneraIcms() {
			return codMotDesoneraIcms;
		}

		public BigDecimal getQtdUnidPadrao() {
			return qtdUnidPadrao;
		}

		public void setQtdUnidPadrao(BigDecimal qtdUnidPadrao) {
			this.qtdUnidPadrao = qtdUnidPadrao;
		}

		public String getCodVol() {
			return codVol;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public Boolean getGCod() {
			return gCod;
		}

		public String getUsoProd() {
			return usoProd;
		}

		public BigDecimal getVlrFrete() {
			return vlrFrete;
		}

		public void setVlrFrete(BigDecimal vlrFrete) {
			this.vlrFrete = vlrFrete;
		}

		/**
		 * This accessor pair reads and writes the field percRedBaseIcms, even though the method
		 * names drop the "perc" prefix.
		 */
		public BigDecimal getRedBaseIcms() {
			return percRedBaseIcms;
		}

		public void setRedBaseIcms(BigDecimal redBaseIcms) {
			this.percRedBaseIcms = redBaseIcms;
		}

		public BigDecimal getAliqIcmsST() {
			return aliqIcmsST;
		}

		public void setAliqIcmsST(BigDecimal aliqIcmsST) {
			this.aliqIcmsST = aliqIcmsST;
		}

		public BigDecimal getPercRedBaseIcmsST() {
			return percRedBaseIcmsST;
		}

		public BigDecimal getPercMVAST() {
			return percMVAST;
		}

		public BigDecimal getBaseSubstitCheia() {
			return baseSubstitCheia;
		}

		public BigDecimal getBaseIcmsCheia() {
			return baseIcmsCheia;
		}

		public String getCodFci() {
			return codFci;
		}

		/**
		 * The argument is named nroFci but is stored in codFci, which getCodFci returns.
		 */
		public void setCodFci(String nroFci) {
			this.codFci = nroFci;
		}

	}

	/**
	 * One lot on an item: the quantity and the manufacture and expiry timestamps, each null until
	 * assigned.
	 */
	class LoteNotaFiscal {
		protected BigDecimal qtd;
		protected String lote;
		protected Timestamp dtVal;
		protected Timestamp dtFab;

		public BigDecimal getQtd() {
			return qtd;
		}

		public String getLote() {
			return lote;
		}

		public Timestamp getDtVal() {
			return dtVal;
		}

		public Timestamp getDtFab() {
			return dtFab;
		}

	}

	/**
	 * Also serves as the base type for trailers in TransportadoraNotaFiscal.reboques.
	 */
	class VeiculoTransportadora {
		protected String placa;
		protected String uf;
		protected String rntc;
		protected BigDecimal codVeiculo;

		public String getPlaca() {
			return placa;
		}

		public String getUf() {
			return uf;
		}

		public String getRntc() {
			return rntc;
		}

		public BigDecimal getCodVeiculo() {
			return codVeiculo;
		}

	}

	/**
	 * Per-volume counterpart of the flat volume fields in TransportadoraNotaFiscal, adding qtdM3.
	 * Its flag getter is named isHasVolInfo, not hasVolInfo.
	 */
	class VolumesTransportadora {
		protected boolean hasVolInfo;
		protected BigDecimal qtdvol;
		protected BigDecimal qtdM3;
		protected String volume;
		protected String marca;
		protected String numeracaoVolumes;
		protected BigDecimal peso;
		protected BigDecimal pesoBruto;
		protected String lacres;

		public boolean isHasVolInfo() {
			return hasVolInfo;
		}

		public BigDecimal getQtdvol() {
			return qtdvol;
		}

		public String getVolume() {
			return volume;
		}

		public String getMarca() {
			return marca;
		}

		public String getNumeracaoVolumes() {
			return numeracaoVolumes;
		}

		public BigDecimal getPeso() {
			return peso;
		}

		public BigDecimal getPesoBruto() {
			return pesoBruto;
		}

		public String getLacres() {
			return lacres;
		}

	}

	/**
	 * Adds an int sequence that defaults to 0 when unset. ItemNotaFiscal, by contrast, keeps its
	 * sequence as a BigDecimal that defaults to null.
	 */
	class ReboqueTransportadora extends VeiculoTransportadora {
		protected int sequencia;

		public int getSequencia() {
			return sequencia;
		}

	}

}
