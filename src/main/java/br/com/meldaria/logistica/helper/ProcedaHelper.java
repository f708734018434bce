/*
 * Builds fixed-width EDI text files for freight documents: two layouts each of bill-of-lading
 * listings (gerarArquivoConemb31/50), delivery occurrence reports (gerarArquivoOcoren31/50) and
 * billing documents (gerarArquivoDoccob31/50). Each generator takes a non-empty collection of
 * DynamicVO rows and creates the output file, either with a timestamped name in the given
 * directory or as a temp file deleted at JVM exit. It writes three header records built from the
 * first row, then detail records per row using data read through the entity facade and NativeSql,
 * and, in all but gerarArquivoOcoren31, a trailer with counts and totals. Most variable fields
 * pass through getMaxValue or getMaxValueDecimal, which trim, cut and pad to exact widths, and
 * every record ends in CRLF.
 */
package br.com.meldaria.logistica.helper;

import static com.meldaria.util.StringUtils.getEmptyAsNull;
import static com.meldaria.util.StringUtils.getNullAsEmpty;
import static com.meldaria.util.StringUtils.replaceAccentuatedChars;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance carries its own date formatters and a DWF facade obtained at construction. Every
 * public generator builds its file only from its arguments, these fields and database lookups, so
 * they may be called in any order on the same instance.
 */
public class ProcedaHelper {

	/**
	 * CRLF is appended after every record regardless of the platform line separator, so the files
	 * have the same line endings on any operating system.
	 */
	private static final String FINAL_LINHA = "\r\n";
	/**
	 * The formatted lengths of these patterns (6, 8, 14, 4 and 4 characters) are counted into each
	 * record's fixed width, so changing a pattern shifts every field that follows it.
	 */
	private SimpleDateFormat ddMMyy = new SimpleDateFormat("ddMMyy");
	private SimpleDateFormat ddMMyyyy = new SimpleDateFormat("ddMMyyyy");
	/**
	 * Used only to name files when a destination directory is given; two calls within the same
	 * second produce the same name, and FileWriter truncates an existing file of that name.
	 */
	private SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
	private SimpleDateFormat ddMM = new SimpleDateFormat("ddMM");
	/**
	 * HH is the 24-hour clock, so 14:07 formats as "1407"; this pattern feeds both the interchange
	 * identifiers and the occurrence and delivery times.
	 */
	private SimpleDateFormat hhmm = new SimpleDateFormat("HHmm");
	/**
	 * Flag near the end of each 322 record in gerarArquivoConemb31: the first line of a CT-e gets
	 * "U" and every extra line for the same CT-e gets TIPO_CONTINUACAO.
	 */
	private static String TIPO_UNICO = "U";
	private static String TIPO_CONTINUACAO = "C";
	/**
	 * Facade used for every finder and primary-key lookup in the generators below.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Passes a null directory, so the result is a temp file in the service context's temp folder
	 * that is removed when the JVM exits.
	 */
	public File gerarArquivoConemb31(Collection<DynamicVO> linhas)
			throws Exception {
		return gerarArquivoConemb31(linhas, null);
	}

	/**
	 * Writes records 000, 320 and 321, then at least one 322 line per CT-e row, and one 323
	 * trailer. With a one-character TipoOperacao.TIPOCTE every record is 680 characters before the
	 * CRLF. Each row must supply NUNOTA, the company and partner codes, the tax values and the
	 * Empresa, Parceiro and TipoOperacao references read below.
	 */
	public File gerarArquivoConemb31(Collection<DynamicVO> linhas, File diretorioDestino)
			throws Exception {

		BufferedWriter bufWriteArquivo = null;
		File arquivo = null;
		// The same prefix is used by gerarArquivoConemb50, so files of both layouts share a name
		// pattern and differ only in content, starting with the identifier in record 000.
		String fileName = "EDI-CONEMB";
		// Se não houver um diretório de destino informado será criado um arquivo temporário para avaliação
		if(diretorioDestino != null) {
			// Name is the directory, the separator, the prefix, the 14-digit timestamp and ".txt".
			arquivo = new File(diretorioDestino + File.separator + fileName + yyyyMMddHHmmss.format(TimeUtils.getNow())
					+ ".txt");
		} else {
			// createTempFile inserts a generated part between prefix and suffix, and the name it
			// returns did not exist in that folder before the call.
			arquivo = File.createTempFile(fileName, ".txt", ServiceContext.getCurrent().getTempFolder());
			arquivo.deleteOnExit();
		} 
		try {

			// The file is opened before the input is validated; everything written goes through
			// this single buffered writer.
			bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

			// One timestamp is read for the whole file, so records 000 and 320 carry the same date
			// and time identifiers.
			Date dtNow = TimeUtils.getNow();

			// The check runs after the file is created and opened, so an empty collection leaves
			// an empty file behind; the finally block closes the writer before the exception
			// reaches the caller.
			if (linhas.size() == 0) {
				throw new Exception("Lista de documentos vazia");
			}

			// The header company and partner come only from the first row; later rows of another
			// company still get detail records under this header.
			DynamicVO primeiraCabVO = linhas.iterator().next();
			
			// The configuration row with key 1 supplies the product codes that sort note items
			// into freight and toll totals below.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			
			DynamicVO empresaVO = primeiraCabVO.asDymamicVO("Empresa");

			StringBuffer cabecalhoIntercambio = new StringBuffer();
			// Record 000 adds up to 3 + 35 + 35 + 6 (ddMMyy) + 4 (HHmm) + 12 (identifier) + 585
			// spaces = 680 characters.
			cabecalhoIntercambio.append("000");
			// The company name is cut to 35 but not upper-cased or stripped of accents, unlike the
			// partner name in the next field.
			cabecalhoIntercambio.append(getMaxValue(empresaVO.asString("RAZAOSOCIAL"), 35));
			// PARCEIRO (EMISSOR)
			cabecalhoIntercambio
					.append(getMaxValue(replaceAccentuatedChars(primeiraCabVO.asString("Parceiro.RAZAOSOCIAL")).toUpperCase(), 35));
			cabecalhoIntercambio.append(ddMMyy.format(dtNow));
			cabecalhoIntercambio.append(hhmm.format(dtNow));
			// The identifier is "CON" + ddMM + HHmm + "0", twelve characters; with ddMM "0503" and
			// HHmm "1407" it reads "CON050314070".
			cabecalhoIntercambio.append("CON").append(ddMM.format(dtNow)).append(hhmm.format(dtNow)).append("0");
			// getMaxValue(" ", n) always yields n spaces: the single space trims to empty and the
			// padding loop fills it to n.
			cabecalhoIntercambio.append(getMaxValue(" ", 585));

			bufWriteArquivo.write(cabecalhoIntercambio + FINAL_LINHA);

			StringBuffer cabecalhoDocumento = new StringBuffer();
			// Record 320 is 3 + "CONHE" + ddMM + HHmm + "0" + 663 spaces = 680 characters.
			cabecalhoDocumento.append("320");
			cabecalhoDocumento.append("CONHE").append(ddMM.format(dtNow)).append(hhmm.format(dtNow)).append("0");
			cabecalhoDocumento.append(getMaxValue(" ", 663));

			bufWriteArquivo.write(cabecalhoDocumento + FINAL_LINHA);

			StringBuffer dadosTransportadora = new StringBuffer();
			dadosTransportadora.append("321");
			// The CGC is left-padded with zeros to 14; a longer value keeps its first 14
			// characters, because this overload never cuts from the left.
			dadosTransportadora.append(getMaxValue(empresaVO.asString("CGC"), 14, "0", true));
			dadosTransportadora
					.append(getMaxValue(replaceAccentuatedChars(empresaVO.asString("RAZAOSOCIAL")).toUpperCase(), 40));
			// Record 321 is 3 + 14 + 40 + 623 = 680 characters.
			dadosTransportadora.append(getMaxValue(" ", 623));

			bufWriteArquivo.write(dadosTransportadora + FINAL_LINHA);

			// Trailer accumulators: the number of CT-e rows and the sum of their VLRNOTA, written
			// in record 323.
			BigDecimal qtdCte = BigDecimal.ZERO;
			BigDecimal vlrCte = BigDecimal.ZERO;

			for (DynamicVO cabVO : linhas) {

				BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

				// The business-unit name is read from TSIEMP for CODEMPNEGOC, falling back to
				// CODEMP when CODEMPNEGOC reads as 0.
				String nomeUnidadeNegocio = NativeSql.getString("NOMEFANTASIA", "TSIEMP", "CODEMP = ?", new Object[] { cabVO.asInt("CODEMPNEGOC") == 0 ? cabVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMPNEGOC") });
				
				// CNPJ/CPF of the consignee when CODPARCCONSIGNATARIO is non-zero, otherwise of
				// the sender; it fills the shipper identifier in record 322.
				String cgcEmbarcador = NativeSql.getString("CGC_CPF", "TGFPAR", "CODPARC = ?", new Object[] { cabVO.asInt("CODPARCCONSIGNATARIO") == 0 ? cabVO.asBigDecimal("CODPARCREMETENTE") : cabVO.asBigDecimal("CODPARCCONSIGNATARIO") });
				
				// ICMS rate in percent, VLRICMS ÷ BASEICMS × 100 in MATH_CTX precision; 18 over
				// 150 gives 12, written by getMaxValueDecimal(…, 2, 2) as "1200". A zero base
				// yields zero instead of dividing.
				BigDecimal percICMS = cabVO.asDouble("BASEICMS") == 0 ? BigDecimal.ZERO : (cabVO.asBigDecimalOrZero("VLRICMS").divide(cabVO.asBigDecimal("BASEICMS"), BigDecimalUtil.MATH_CTX )).multiply(BigDecimalUtil.CEM_VALUE);
				
				// All items of the CT-e are read; only those whose CODPROD matches a configured
				// service product add to a total.
				Collection<DynamicVO> itensFreteValor = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota}));
				
				// Notes are ordered by NUMERO, so the 40-note groups built below list numbers in
				// ascending order.
				FinderWrapper finderNotas = new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { nuNota});
				finderNotas.setOrderBy("NUMERO");
				
				Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(finderNotas);
				
				BigDecimal peso = BigDecimal.ZERO;
				BigDecimal vlrFreteValor = BigDecimal.ZERO;
				BigDecimal vlrPedagio = BigDecimal.ZERO;
				
				for(DynamicVO itemVO : itensFreteValor) {
					// An item's net value is VLRTOT − VLRDESC − VLRREPRED + VLRSUBST + VLRIPI,
					// e.g. 100 − 5 − 0 + 0 + 2 = 97. The freight list is tested before the toll
					// code, so a code configured in both counts only as freight. Configuration
					// codes that are absent read as zero.
					if(Arrays.asList(configVO.asBigDecimalOrZero("CODPRODSERVFRETEPED"), configVO.asBigDecimalOrZero("CODPRODSERVFRETENFSE"), configVO.asBigDecimalOrZero("CODPRODSERVFRETE")).contains(itemVO.asBigDecimal("CODPROD"))) {
						vlrFreteValor = vlrFreteValor.add(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")).subtract(itemVO.asBigDecimalOrZero("VLRREPRED")).add(itemVO.asBigDecimalOrZero("VLRSUBST")).add(itemVO.asBigDecimalOrZero("VLRIPI"))); 
					} else if(itemVO.asBigDecimal("CODPROD").equals(configVO.asBigDecimalOrZero("CODPRODSERVPEDAGIO")))
						vlrPedagio = vlrPedagio.add(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")).subtract(itemVO.asBigDecimalOrZero("VLRREPRED")).add(itemVO.asBigDecimalOrZero("VLRSUBST")).add(itemVO.asBigDecimalOrZero("VLRIPI"))); 
				}
				
				// qtdNotas counts the notes of the current group and restarts at 40, while peso
				// sums the weight of all notes of the CT-e.
				int qtdNotas = 0;
				ArrayList<String> listaNotas = new ArrayList<String>();
				String strListaNota = "";
				
				for(DynamicVO notaVO : notas) {
					++qtdNotas;
					peso = peso.add(notaVO.asBigDecimalOrZero("PESO"));
					
					// Each note adds 11 characters, the series space-padded to 3 and the number
					// zero-padded to 8: series "1", number "4521" gives "1  00004521". Forty of
					// them fill exactly the 440-wide field of record 322.
					strListaNota += getMaxValue(notaVO.asString("SERIE"), 3) +  getMaxValue(notaVO.asString("NUMERO"), 8, "0", true);
					
					// A group closes at 40 notes; with 85 notes listaNotas ends with groups of 40,
					// 40 and 5.
					if(qtdNotas == 40) {
						listaNotas.add(strListaNota);
						strListaNota = "";
						qtdNotas = 0;
					}
				}
				
				// Adds the last partial group; when the count is an exact multiple of 40 the
				// string is already empty and no extra group is added.
				if(StringUtils.isNotEmpty(strListaNota))
					listaNotas.add(strListaNota);
				
				// Number of 322 lines for this CT-e: 1 up to 40 notes, otherwise ceil(n / 40),
				// e.g. 85 gives 3. This matches the size of listaNotas, so get(i) stays in range,
				// and with zero notes the single line has a blank note field.
				int qtdLoop = 1;
				
				if(notas.size() > 40 ) {
					qtdLoop = (int) Math.ceil(notas.size()/40D);
				}
				
				// Reset for each CT-e, so only the first line of every CT-e carries "U".
				String tipoRegistro = TIPO_UNICO;
				
				// Each line repeats the full CT-e values (weight, totals, taxes); only the note
				// group and the type flag change between lines.
				for(int i = 0; i < qtdLoop; i++) {
					
					//CP TRANSPORTADORA
					StringBuffer conhecimentoEmbarcado = new StringBuffer();
					// With a one-character TIPOCTE the record is
					// 3+10+5+12+8+1+7+15+15+4+15+15+6×15+1+3+14+14+440+1+1+1+5 = 680 characters.
					conhecimentoEmbarcado.append("322");
					conhecimentoEmbarcado.append(getMaxValue(nomeUnidadeNegocio, 10));
					conhecimentoEmbarcado.append(getMaxValue(cabVO.asString("SERIENOTA"), 5));
					// NUMNOTA is written as the string form of its BigDecimal, space-padded on the
					// right to 12.
					conhecimentoEmbarcado.append(getMaxValue(String.valueOf(cabVO.asBigDecimalOrZero("NUMNOTA")), 12));
					conhecimentoEmbarcado.append(ddMMyyyy.format(cabVO.asTimestamp("DTMOV")));
					conhecimentoEmbarcado.append("F");
					// The weight takes 7 characters, 5 integer and 2 decimal digits: 1234.5
					// becomes 123450 and then "0123450".
					conhecimentoEmbarcado.append(getMaxValueDecimal(peso, 5, 2));
					conhecimentoEmbarcado.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("VLRNOTA"), 13, 2));
					conhecimentoEmbarcado.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("BASEICMS"), 13, 2));
					conhecimentoEmbarcado.append(getMaxValueDecimal(percICMS, 2, 2));
					conhecimentoEmbarcado.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("VLRICMS"), 13, 2));
					// Freight per weight is VLRNOTA divided by weight ÷ 1000: 500 with weight 2000
					// gives 500 ÷ 2 = 250. With zero weight VLRNOTA itself is written, avoiding a
					// division by zero.
					conhecimentoEmbarcado.append(getMaxValueDecimal(peso.doubleValue() == 0D ? cabVO.asBigDecimalOrZero("VLRNOTA") : cabVO.asBigDecimalOrZero("VLRNOTA").divide(peso.divide(BigDecimal.valueOf(1000L), BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX), 13, 2));
					conhecimentoEmbarcado.append(getMaxValueDecimal(vlrFreteValor, 13, 2));
					// Value fields with no source are written as zero, fifteen "0" characters
					// each.
					conhecimentoEmbarcado.append(getMaxValueDecimal(BigDecimal.ZERO, 13, 2));
					conhecimentoEmbarcado.append(getMaxValueDecimal(BigDecimal.ZERO, 13, 2));
					conhecimentoEmbarcado.append(getMaxValueDecimal(BigDecimal.ZERO, 13, 2));
					conhecimentoEmbarcado.append(getMaxValueDecimal(vlrPedagio, 13, 2));
					conhecimentoEmbarcado.append(getMaxValueDecimal(BigDecimal.ZERO, 13, 2));
					conhecimentoEmbarcado.append(cabVO.asDouble("VLRSUBST") > 0 ? "1" : "2"); //ST 1 = Sim 2 = Não
					// The literal "0" is padded on the right, giving "0  ".
					conhecimentoEmbarcado.append(getMaxValue("0", 3));
					conhecimentoEmbarcado.append(getMaxValue(empresaVO.asString("CGC"), 14, "0", true));
					conhecimentoEmbarcado.append(getMaxValue(cgcEmbarcador, 14, "0", true));
					// With no notes listaNotas is empty and the field becomes 440 spaces;
					// otherwise it holds the i-th group, at most 440 characters.
					conhecimentoEmbarcado.append(getMaxValue(listaNotas.isEmpty() ? " " : listaNotas.get(i), 440));
					conhecimentoEmbarcado.append("I"); //Identificador I = Ctr normal T = Conteúdo
					// TIPOCTE is appended as read, without getMaxValue, so its length directly
					// changes the width of the record.
					conhecimentoEmbarcado.append(cabVO.asString("TipoOperacao.TIPOCTE")); //0=CTe de Outros 1=CTe de Distribuidor
					conhecimentoEmbarcado.append(tipoRegistro);
					conhecimentoEmbarcado.append(getMaxValue(" ", 5));
					
					bufWriteArquivo.write(conhecimentoEmbarcado + FINAL_LINHA);
					
					// After the first line the flag switches to continuation for the remaining
					// lines of this CT-e.
					tipoRegistro = TIPO_CONTINUACAO;
				}
				
				// Counted once per CT-e row, not per 322 line, so a CT-e split over several lines
				// still counts as one in the trailer.
				qtdCte = qtdCte.add(BigDecimal.ONE);
				vlrCte = vlrCte.add(cabVO.asBigDecimalOrZero("VLRNOTA"));
			}

			StringBuffer totalConhecimentos = new StringBuffer();
			totalConhecimentos.append("323");
			// The count is zero-padded to 4; a count of 10000 has five digits and keeps its first
			// four, "1000", since cutting keeps the left side.
			totalConhecimentos.append(getMaxValue(qtdCte.toString(), 4, "0", true));
			// Record 323 is 3 + 4 + 15 + 658 = 680 characters.
			totalConhecimentos.append(getMaxValueDecimal(vlrCte, 13, 2));
			totalConhecimentos.append(getMaxValue(" ", 658));

			bufWriteArquivo.write(totalConhecimentos + FINAL_LINHA);
			// Flushing inside the try pushes the buffered records to the file before the finally
			// block runs.
			bufWriteArquivo.flush();

		} finally {
			// The writer is null only when opening the file failed; closing here also runs when a
			// record fails, and the exception still propagates.
			if (bufWriteArquivo != null) {
				bufWriteArquivo.close();
			}
		}

		// Returns the written file; one created as a temp file disappears at JVM exit unless the
		// caller moves or copies it first.
		return arquivo;
	}

	
	
	/**
	 * Passes a null directory, so the file is created in the temp folder and removed when the JVM
	 * exits.
	 */
	public File gerarArquivoConemb50(Collection<DynamicVO> linhas)
			throws Exception {
		return gerarArquivoConemb50(linhas, null);
	}

	/**
	 * Writes 000, 520 and 521, then per CT-e row one 522, one 523 and one 524 per note, and
	 * finally a 529 trailer; the records built here are 350 characters each. Unlike
	 * gerarArquivoConemb31 there is no grouping of notes: each note gets its own line.
	 */
	public File gerarArquivoConemb50(Collection<DynamicVO> linhas, File diretorioDestino)
			throws Exception {

		BufferedWriter bufWriteArquivo = null;
		File arquivo = null;
		String fileName = "EDI-CONEMB";
		// Se não houver um diretório de destino informado será criado um arquivo temporário para avaliação
		if(diretorioDestino != null) {
			arquivo = new File(diretorioDestino + File.separator + fileName + yyyyMMddHHmmss.format(TimeUtils.getNow())
					+ ".txt");
		} else {
			arquivo = File.createTempFile(fileName, ".txt", ServiceContext.getCurrent().getTempFolder());
			arquivo.deleteOnExit();
		} 
		try {

			bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

			Date dtNow = TimeUtils.getNow();

			if (linhas.size() == 0) {
				throw new Exception("Lista de documentos vazia");
			}

			DynamicVO primeiraCabVO = linhas.iterator().next();
			
			// Loaded once per file; its product codes sort the items into four totals: freight,
			// toll, ad valorem and insurance.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
			
			DynamicVO empresaVO = primeiraCabVO.asDymamicVO("Empresa");

			StringBuffer cabecalhoIntercambio = new StringBuffer();
			cabecalhoIntercambio.append("000");
			cabecalhoIntercambio.append(getMaxValue(empresaVO.asString("RAZAOSOCIAL"), 35));
			// PARCEIRO (EMISSOR)
			cabecalhoIntercambio
					.append(getMaxValue(replaceAccentuatedChars(primeiraCabVO.asString("Parceiro.RAZAOSOCIAL")).toUpperCase(), 35));
			cabecalhoIntercambio.append(ddMMyy.format(dtNow));
			cabecalhoIntercambio.append(hhmm.format(dtNow));
			// The identifier here is "CON50" + ddMM + "000", with no time part; 3+35+35+6+4+12+255
			// = 350 characters.
			cabecalhoIntercambio.append("CON50").append(ddMM.format(dtNow)).append("000");
			cabecalhoIntercambio.append(getMaxValue(" ", 255));

			bufWriteArquivo.write(cabecalhoIntercambio + FINAL_LINHA);

			StringBuffer cabecalhoDocumento = new StringBuffer();
			cabecalhoDocumento.append("520");
			// "CONHE50" + ddMM + "001" is 14 characters; 3 + 14 + 333 = 350.
			cabecalhoDocumento.append("CONHE50").append(ddMM.format(dtNow)).append("001");
			cabecalhoDocumento.append(getMaxValue(" ", 333));

			bufWriteArquivo.write(cabecalhoDocumento + FINAL_LINHA);

			StringBuffer dadosTransportadora = new StringBuffer();
			dadosTransportadora.append("521");
			// Record 521 is 3 + 14 + 50 + 283 = 350 characters; the company name is neither
			// upper-cased nor stripped of accents, unlike record 321.
			dadosTransportadora.append(getMaxValue(empresaVO.asString("CGC"), 14, "0", true));
			dadosTransportadora
					.append(getMaxValue(empresaVO.asString("RAZAOSOCIAL"), 50));
			dadosTransportadora.append(getMaxValue(" ", 283));

			bufWriteArquivo.write(dadosTransportadora + FINAL_LINHA);

			BigDecimal qtdCte = BigDecimal.ZERO;
			BigDecimal vlrCte = BigDecimal.ZERO;

			for (DynamicVO cabVO : linhas) {

				BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

				// TipoOperacao supplies the document type written near the end of record 522.
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				
				// The vehicle is read by CODVEICULO, or by key zero when that code is absent; its
				// own code then selects the TmsComposicao rows.
				DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", cabVO.asBigDecimalOrZero("CODVEICULO"));
				
				String tipoTransporte = null; 
				
				Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[] {veiculoVO.asBigDecimalOrZero("CODVEICULO") }));
				
				// Only the first composition's TIPOVEIPPROCEDA is used; with no composition the
				// value stays null and the field becomes 5 spaces.
				if(composicoes.size() > 0) {
					DynamicVO composicaoVO = composicoes.iterator().next();
					tipoTransporte = composicaoVO.asString("TIPOVEIPPROCEDA");
				}

				DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", cabVO.asBigDecimal("CODPARC"));
				
				// The business unit is the CODEMPNEGOC company, or CODEMP when CODEMPNEGOC reads
				// as 0; its NOMEFANTASIA and CGC fill record 522.
				DynamicVO unidadeNegocioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { cabVO.asInt("CODEMPNEGOC") == 0 ? cabVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMPNEGOC") });
				
				// The start and end cities give the collection and delivery state codes written at
				// the end of record 522.
				DynamicVO cidadeInicioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { cabVO.asBigDecimalOrZero("CODCIDINICTE") });
				DynamicVO cidadeDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { cabVO.asBigDecimalOrZero("CODCIDFIMCTE") });
				DynamicVO consignatarioVO = null;
				
				String ufColeta = cidadeInicioVO.asString("UnidadeFederativa.UF");
				String ufEntrega = cidadeDestinoVO.asString("UnidadeFederativa.UF");
						
				// The consignee is read only when its code is present; otherwise its CNPJ field in
				// record 522 is 14 spaces.
				if(cabVO.asBigDecimal("CODPARCCONSIGNATARIO") != null) {
					consignatarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", cabVO.asBigDecimal("CODPARCCONSIGNATARIO"));
				}

				Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota}));
				
				BigDecimal codCFOP = null;
				BigDecimal vlrFreteValor = BigDecimal.ZERO;
				BigDecimal vlrPedagio = BigDecimal.ZERO;
				BigDecimal vlrAdValorem = BigDecimal.ZERO;
				BigDecimal vlrSeguroGris = BigDecimal.ZERO;
				
				// codCFOP keeps the first non-null CODCFO met in iteration order; later items with
				// another CFOP do not change it.
				for(DynamicVO itemVO : itens) {
					if(codCFOP == null) {
						codCFOP = itemVO.asBigDecimal("CODCFO");
					}
					
					// Same net value as in gerarArquivoConemb31: VLRTOT 200, VLRDESC 10 and VLRIPI
					// 5 give 195.
					BigDecimal vlrItem = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")).subtract(itemVO.asBigDecimalOrZero("VLRREPRED")).add(itemVO.asBigDecimalOrZero("VLRSUBST")).add(itemVO.asBigDecimalOrZero("VLRIPI"));
					
					// The branches are exclusive and tested in this order: freight list, toll, ad
					// valorem, insurance; an item matching none adds nothing.
					if(Arrays.asList(configVO.asBigDecimalOrZero("CODPRODSERVFRETEPED"), configVO.asBigDecimalOrZero("CODPRODSERVFRETENFSE"), configVO.asBigDecimalOrZero("CODPRODSERVFRETE")).contains(itemVO.asBigDecimal("CODPROD"))) {
						
						vlrFreteValor = vlrFreteValor.add(vlrItem); 
						
					} else if(itemVO.asBigDecimal("CODPROD").equals(configVO.asBigDecimalOrZero("CODPRODSERVPEDAGIO"))) {
						
						vlrPedagio = vlrPedagio.add(vlrItem);
						
					} else if(itemVO.asBigDecimal("CODPROD").equals(configVO.asBigDecimalOrZero("CODPRODSERVADVALOREM"))) {
						
						vlrAdValorem = vlrAdValorem.add(vlrItem);
						
					} else if(itemVO.asBigDecimal("CODPROD").equals(configVO.asBigDecimalOrZero("CODPRODSERVSEGURO"))) {
							
						vlrSeguroGris = vlrSeguroGris.add(vlrItem); 
					} 
				}
				
				// Only the first earlier document is used: its partner's NOMEPARC fills the
				// 10-wide redispatch field and its key supplies the earlier series and number.
				Collection<DynamicVO> documentosAnterior = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("DocumentoAnterior", "this.NUNOTA = ?", new Object[] {nuNota}));
				
				String filialRedespacho = null; 
				String serieAnterior = null;
				String nroCteAnterior = null;
				
				if(documentosAnterior.size() > 0) {
					DynamicVO docAnteriorVO = documentosAnterior.iterator().next();
					
					if(docAnteriorVO.asBigDecimal("CODPARC") != null) {
						
						DynamicVO parceiroAnteriorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", docAnteriorVO.asBigDecimal("CODPARC"));
					
						filialRedespacho = parceiroAnteriorVO.asString("NOMEPARC");
					} 
					
					String chaveCte = docAnteriorVO.asString("CHAVEDANT");
					
					// From the earlier document's key, offsets 22–24 (3 characters) are taken as
					// the series and 25–33 (9 characters) as the number, then space-padded to 5
					// and 12 in record 522.
					serieAnterior = chaveCte.substring(22, 25); 
					nroCteAnterior = chaveCte.substring(25, 34); 
					
				}
				
				// The document type comes from TIPODOCPPROCEDA, falling back to TIPOCTE when
				// empty; only its first character is written.
				String tipoConhecimeno = topVO.asString("TIPODOCPPROCEDA");
				
				if(StringUtils.isEmpty(tipoConhecimeno)) {
					tipoConhecimeno = topVO.asString("TIPOCTE");  
				}
				
				//CP TRANSPORTADORA
				StringBuffer conhecimentoEmbarcado = new StringBuffer();
				// Record 522 is
				// 3+10+5+12+8+1+5×14+5+9+4×20+15+45+15+9+10+5+12+5+1+1+1+1+1+10+1+2+2+2+10 = 350
				// characters.
				conhecimentoEmbarcado.append("522");
				conhecimentoEmbarcado.append(getMaxValue(unidadeNegocioVO.asString("NOMEFANTASIA"), 10));
				conhecimentoEmbarcado.append(getMaxValue(cabVO.asString("SERIENOTA"), 5));
				conhecimentoEmbarcado.append(getMaxValue(String.valueOf(cabVO.asBigDecimalOrZero("NUMNOTA")), 12));
				conhecimentoEmbarcado.append(ddMMyyyy.format(cabVO.asTimestamp("DTMOV")));
				conhecimentoEmbarcado.append("F"); //Tipo Fiscalização F Filipeta N Nota Fiscalização
				conhecimentoEmbarcado.append(getMaxValue(unidadeNegocioVO.asString("CGC"), 14, "0", true));
				conhecimentoEmbarcado.append(getMaxValue(empresaVO.asString("CGC"), 14, "0", true));
				conhecimentoEmbarcado.append(getMaxValue(" ", 14)); //Remetente
				conhecimentoEmbarcado.append(getMaxValue(parceiroVO.asString("CGC_CPF"), 14, "0", true));
				// The consignee identifier is padded with spaces on the right, not with zeros on
				// the left like the other identifiers in this record.
				conhecimentoEmbarcado.append(getMaxValue(consignatarioVO == null ? " " : consignatarioVO.asString("CGC_CPF"), 14)); 
				// CFOP as a zero-left-padded 5-character field; zero when no item had one.
				conhecimentoEmbarcado.append(getMaxValue(BigDecimalUtil.getValueOrZero(codCFOP).toString(), 5, "0", true));
				conhecimentoEmbarcado.append(getMaxValue(veiculoVO.asString("PLACA"), 9));
				conhecimentoEmbarcado.append(getMaxValue(" ", 20));
				conhecimentoEmbarcado.append(getMaxValue(" ", 20));
				conhecimentoEmbarcado.append(getMaxValue(" ", 20));
				conhecimentoEmbarcado.append(getMaxValue(" ", 20));
				conhecimentoEmbarcado.append(getMaxValue(" ", 15));
				// The CT-e key field is 45 wide, so a 44-character key is followed by one space.
				conhecimentoEmbarcado.append(getMaxValue(cabVO.asString("CHAVECTE"), 45));
				conhecimentoEmbarcado.append(getMaxValue(cabVO.asString("NUMPROTOCCTE"), 15));
				conhecimentoEmbarcado.append(getMaxValue(" ", 9));
				conhecimentoEmbarcado.append(getMaxValue(filialRedespacho, 10));
				conhecimentoEmbarcado.append(getMaxValue(serieAnterior, 5));
				conhecimentoEmbarcado.append(getMaxValue(nroCteAnterior, 12));
				conhecimentoEmbarcado.append(getMaxValue(tipoTransporte, 5));
				conhecimentoEmbarcado.append(getMaxValue(tipoConhecimeno, 1)); //0 - CONHECIMENTO NORMAL 1 - CONHECIMENTO DE CARGA C / CONTEUDO 2 - ANTECIPADO
				conhecimentoEmbarcado.append("1"); //Escala
				conhecimentoEmbarcado.append("I"); //CP com MDF-e I Não tem
				conhecimentoEmbarcado.append("N"); //ICMSS - Suspenso
				conhecimentoEmbarcado.append(getMaxValue(" ", 10));
				conhecimentoEmbarcado.append("N"); //IP - Informativa
				conhecimentoEmbarcado.append(getMaxValue(ufColeta, 2));
				// The middle state is the issuing company's own state, between the collection and
				// delivery states.
				conhecimentoEmbarcado.append(getMaxValue(empresaVO.asString("Cidade.UnidadeFederativa.UF"), 2));
				conhecimentoEmbarcado.append(getMaxValue(ufEntrega, 2));
				conhecimentoEmbarcado.append(getMaxValue(" ", 10));
				bufWriteArquivo.write(conhecimentoEmbarcado + FINAL_LINHA);
					
				// Notes are read after record 522 is written; their weight and volume totals feed
				// record 523.
				FinderWrapper finderNotas = new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { nuNota});
				finderNotas.setOrderBy("NUMERO");
				
				Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(finderNotas);
				
				BigDecimal qtdVolTotal = BigDecimal.ZERO;
				BigDecimal peso = BigDecimal.ZERO;
				
				for(DynamicVO notaVO : notas) {
					peso = peso.add(notaVO.asBigDecimalOrZero("PESO"));
					qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
				}
				
				// The three rates follow one rule, value ÷ base × 100, zero when the base reads as
				// zero: ST 30 over base 200 gives 15, written with (3, 2) as "01500".
				BigDecimal percICMS = cabVO.asDouble("BASEICMS") == 0 ? BigDecimal.ZERO : (cabVO.asBigDecimalOrZero("VLRICMS").divide(cabVO.asBigDecimal("BASEICMS"), BigDecimalUtil.MATH_CTX )).multiply(BigDecimalUtil.CEM_VALUE);
				BigDecimal percST = cabVO.asDouble("BASESUBSTIT") == 0 ? BigDecimal.ZERO : (cabVO.asBigDecimalOrZero("VLRSUBST").divide(cabVO.asBigDecimal("BASESUBSTIT"), BigDecimalUtil.MATH_CTX )).multiply(BigDecimalUtil.CEM_VALUE);
				BigDecimal percISS = cabVO.asDouble("BASEISS") == 0 ? BigDecimal.ZERO : (cabVO.asBigDecimalOrZero("VLRISS").divide(cabVO.asBigDecimal("BASEISS"), BigDecimalUtil.MATH_CTX )).multiply(BigDecimalUtil.CEM_VALUE);
				
				StringBuffer valoresConhecimento = new StringBuffer();
				// Record 523 is 3+8+9+10+10+11×15+1+15+5+15+1+15+5+15+15+5+15+15+3+4+16 = 350
				// characters.
				valoresConhecimento.append("523");
				valoresConhecimento.append(getMaxValueDecimal(qtdVolTotal, 6, 2));
				// Volume uses 6+2 digits and weight 6+3: weight 1234.5678 × 1000 = 1234567.8,
				// rounded to 1234568, gives "001234568".
				valoresConhecimento.append(getMaxValueDecimal(peso, 6, 3));
				valoresConhecimento.append(getMaxValueDecimal(BigDecimal.ZERO, 6, 4));
				valoresConhecimento.append(getMaxValueDecimal(BigDecimal.ZERO, 6, 4));
				valoresConhecimento.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("VLRNOTA"), 13, 2));
				// Same freight-per-weight rule as record 322: VLRNOTA ÷ (weight ÷ 1000), or
				// VLRNOTA itself when the weight is zero.
				valoresConhecimento.append(getMaxValueDecimal(peso.doubleValue() == 0D ? cabVO.asBigDecimalOrZero("VLRNOTA") : cabVO.asBigDecimalOrZero("VLRNOTA").divide(peso.divide(BigDecimal.valueOf(1000L), BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX ), 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(vlrFreteValor, 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(vlrAdValorem, 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(BigDecimal.ZERO, 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(BigDecimal.ZERO, 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(BigDecimal.ZERO, 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(vlrPedagio, 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(vlrSeguroGris, 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(BigDecimal.ZERO, 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(BigDecimal.ZERO, 13, 2));
				// A single space sits between the last value field and the ICMS base.
				valoresConhecimento.append(" ");
				valoresConhecimento.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("BASEICMS"), 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(percICMS, 3, 2));
				valoresConhecimento.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("VLRICMS"), 13, 2));
				valoresConhecimento.append(cabVO.asDouble("VLRSUBST") > 0 ? "1" : "2"); //ST 1 = Sim 2 = Não
				valoresConhecimento.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("BASESUBSTIT"), 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(percST, 3, 2));
				valoresConhecimento.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("VLRSUBST"), 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("BASEISS"), 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(percISS, 3, 2));
				valoresConhecimento.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("VLRISS"), 13, 2));
				valoresConhecimento.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("VLRIRF"), 13, 2));
				valoresConhecimento.append(getMaxValue(" ", 3)); // Motivo da não incidência ICMS
				valoresConhecimento.append(getMaxValue(" ", 4)); // Código da tributação ISS
				valoresConhecimento.append(getMaxValue(" ", 16)); //Averbação
				
				bufWriteArquivo.write(valoresConhecimento + FINAL_LINHA);

				// The limit is checked after records 522 and 523 for this CT-e are written, so a
				// CT-e over 9999 notes leaves those two lines in the file before the exception.
				if(notas.size() > 9999) {
					throw new Exception("Rotina suporta apenas CT-es com at\u00e9 9.999 notas."); 
				}
				
				for(DynamicVO notaVO : notas) {
					
					String cnpjEmissor = "";
					// The issuer identifier is taken from offsets 6–19 of CHAVENFE only when the
					// key has exactly 44 characters; a null or other-length key gives 14 spaces.
					if(StringUtils.getNullAsEmpty(notaVO.asString("CHAVENFE")).length() == 44 ) {
						cnpjEmissor = notaVO.asString("CHAVENFE").substring(6, 20);
					} 
					
					StringBuffer notasConhecimento = new StringBuffer(); 
					// Record 524 is 3+14+9+3+8+15+8+9+10+10+5×20+1+1+1+4+2+10+142 = 350
					// characters.
					notasConhecimento.append("524");
					notasConhecimento.append(getMaxValue(cnpjEmissor, 14));
					// The note number is zero-padded to 9 here, one wider than in
					// gerarArquivoConemb31.
					notasConhecimento.append(getMaxValue(notaVO.asString("NUMERO"), 9, "0", true));
					notasConhecimento.append(getMaxValue(notaVO.asString("SERIE"), 3)); 
					// A missing issue date becomes 8 spaces.
					notasConhecimento.append(getMaxValue(notaVO.asTimestamp("DTEMISSAO") == null ? " " : ddMMyyyy.format(notaVO.asTimestamp("DTEMISSAO")), 8));
					notasConhecimento.append(getMaxValueDecimal(notaVO.asBigDecimalOrZero("VLRNOTA"), 13, 2)); 
					notasConhecimento.append(getMaxValueDecimal(notaVO.asBigDecimalOrZero("QTDVOL"), 6, 2)); 
					notasConhecimento.append(getMaxValueDecimal(notaVO.asBigDecimalOrZero("PESO"), 6, 3)); 
					notasConhecimento.append(getMaxValueDecimal(BigDecimal.ZERO, 6, 4)); 
					notasConhecimento.append(getMaxValueDecimal(BigDecimal.ZERO, 6, 4)); 
					notasConhecimento.append(getMaxValue(" ", 20)); //Código suframa
					notasConhecimento.append(getMaxValue(" ", 20)); //Base de calculo
					notasConhecimento.append(getMaxValue(" ", 20)); //Alíquota
					notasConhecimento.append(getMaxValue(" ", 20)); //Valor do ICMS
					notasConhecimento.append(getMaxValue(" ", 20)); //Valor Isento
					notasConhecimento.append(" "); //Tipo NF
					notasConhecimento.append(" "); //Tipo Documentação
					notasConhecimento.append(" "); //Origem
					// CFOP is the string form of its BigDecimal, space-padded on the right to 4; a
					// missing value prints "0   ".
					notasConhecimento.append(getMaxValue(notaVO.asBigDecimalOrZero("CFOP").toString(), 4)); //CFOP
					notasConhecimento.append("  "); //Filler
					notasConhecimento.append(getMaxValue(" ", 10)); //Status do Frete
					notasConhecimento.append(getMaxValue(" ", 142)); //Regime Especial
					
					bufWriteArquivo.write(notasConhecimento + FINAL_LINHA);
				}
				
				// Counted once per CT-e row; vlrCte sums VLRNOTA for the 529 trailer.
				qtdCte = qtdCte.add(BigDecimal.ONE);
				vlrCte = vlrCte.add(cabVO.asBigDecimalOrZero("VLRNOTA"));
			}

			StringBuffer totalConhecimentos = new StringBuffer();
			totalConhecimentos.append("529");
			// Record 529 is 3 + 4 + 15 + 328 = 350 characters.
			totalConhecimentos.append(getMaxValue(qtdCte.toString(), 4, "0", true));
			totalConhecimentos.append(getMaxValueDecimal(vlrCte, 13, 2));
			totalConhecimentos.append(getMaxValue(" ", 328));

			bufWriteArquivo.write(totalConhecimentos + FINAL_LINHA);
			bufWriteArquivo.flush();

		} finally {
			if (bufWriteArquivo != null) {
				bufWriteArquivo.close();
			}
		}

		return arquivo;
	}
	
	/**
	 * Passes a null directory, so the file goes to the temp folder and is removed at JVM exit.
	 */
	public File gerarArquivoOcoren31(Collection<DynamicVO> linhas)
			throws Exception {
		return gerarArquivoOcoren31(linhas, null);
	}

	/**
	 * Writes 000, 340 and 341, then one 342 line for each note of each occurrence row; no trailer
	 * follows. Rows are occurrences linked to a TmsCallCenter entry, and the records built here
	 * are 120 characters each.
	 */
	public File gerarArquivoOcoren31(Collection<DynamicVO> linhas, File diretorioDestino)
			throws Exception {

		BufferedWriter bufWriteArquivo = null;
		File arquivo = null;
		String fileName = "EDI-OCOREN";
		// Se não houver um diretório de destino informado será criado um arquivo temporário para avaliação
		if(diretorioDestino != null) {
			arquivo = new File(diretorioDestino + File.separator + fileName + yyyyMMddHHmmss.format(TimeUtils.getNow())
					+ ".txt");
		} else {
			arquivo = File.createTempFile(fileName, ".txt", ServiceContext.getCurrent().getTempFolder());
			arquivo.deleteOnExit();
		} 
		
		try {

			bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

			Date dtNow = TimeUtils.getNow();

			if (linhas.size() == 0) {
				throw new Exception("Lista de documentos vazia");
			}

			DynamicVO primeiraOcoVO = linhas.iterator().next();

			// The header company and partner come from the first row's call-center entry; here the
			// partner name is turned from null to empty before accent replacement.
			DynamicVO callCenterVO = primeiraOcoVO.asDymamicVO("TmsCallCenter");
			
			DynamicVO empresaVO = callCenterVO.asDymamicVO("Empresa");

			StringBuffer cabecalhoIntercambio = new StringBuffer();
			cabecalhoIntercambio.append("000");
			cabecalhoIntercambio.append(getMaxValue(empresaVO.asString("RAZAOSOCIAL"), 35));
			// PARCEIRO (EMISSOR)
			cabecalhoIntercambio
					.append(getMaxValue(replaceAccentuatedChars(getNullAsEmpty(callCenterVO.asString("Parceiro.RAZAOSOCIAL"))).toUpperCase(), 35));
			cabecalhoIntercambio.append(ddMMyy.format(dtNow));
			cabecalhoIntercambio.append(hhmm.format(dtNow));
			// "OCO" + ddMM + HHmm + "0" is 12 characters; 3+35+35+6+4+12+25 = 120.
			cabecalhoIntercambio.append("OCO").append(ddMM.format(dtNow)).append(hhmm.format(dtNow)).append("0");
			cabecalhoIntercambio.append(getMaxValue(" ", 25));

			bufWriteArquivo.write(cabecalhoIntercambio + FINAL_LINHA);

			StringBuffer cabecalhoDocumento = new StringBuffer();
			cabecalhoDocumento.append("340");
			// Record 340 is 3 + 14 + 103 = 120 characters.
			cabecalhoDocumento.append("OCORR").append(ddMM.format(dtNow)).append(hhmm.format(dtNow)).append("0");
			cabecalhoDocumento.append(getMaxValue(" ", 103));

			bufWriteArquivo.write(cabecalhoDocumento + FINAL_LINHA);

			StringBuffer dadosTransportadora = new StringBuffer();
			dadosTransportadora.append("341");
			dadosTransportadora.append(getMaxValue(empresaVO.asString("CGC"), 14, "0", true));
			dadosTransportadora
					.append(getMaxValue(replaceAccentuatedChars(empresaVO.asString("RAZAOSOCIAL")).toUpperCase(), 40));
			// Record 341 is 3 + 14 + 40 + 63 = 120 characters.
			dadosTransportadora.append(getMaxValue(" ", 63));

			bufWriteArquivo.write(dadosTransportadora + FINAL_LINHA);

			// Read after the headers; only TIPOCALLCENTER is used from it in this method.
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			
			for (DynamicVO ocorrenciaCallVO : linhas) {
				// callCenterVO is reassigned for each row, replacing the first row's entry used
				// for the headers.
				callCenterVO = ocorrenciaCallVO.asDymamicVO("TmsCallCenter");
				
				Collection<Map<String, String>> notasMap = new ArrayList<Map<String, String>>();
				
				// With TIPOCALLCENTER "NOTA" the call-center entry itself names one note through
				// NUMERONFE and SERIENFE; otherwise every note attached to its CT-e by NUNOTA is
				// reported, and a CT-e without notes writes no line.
				if("NOTA".equals(configVO.asString("TIPOCALLCENTER"))) {
					Map<String, String> notaMap = new HashMap<String, String>();
					
					notaMap.put("NUMERO", callCenterVO.asString("NUMERONFE"));
					notaMap.put("SERIE", callCenterVO.asString("SERIENFE"));
					
					notasMap.add(notaMap);
				} else {
					Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] {callCenterVO.asBigDecimalOrZero("NUNOTA")}));
					
					for(DynamicVO notaVO : notas) {
						Map<String, String> notaMap = new HashMap<String, String>();
						
						notaMap.put("NUMERO", notaVO.asString("NUMERO"));
						notaMap.put("SERIE", notaVO.asString("SERIE"));
						
						notasMap.add(notaMap);
					}
				}
				
				// The occurrence code comes from the TmsOcorrenciaCte row's CODOCOPROCEDA,
				// zero-padded to 2.
				DynamicVO ocorrenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOcorrenciaCte", ocorrenciaCallVO.asBigDecimalOrZero("CODOCORRENCIA"));
				
				// The sender partner's CGC_CPF opens every 342 line of this occurrence.
				DynamicVO parceiroEmissorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", callCenterVO.asBigDecimalOrZero("CODPARCREMETENTE"));
				
				for(Map<String, String> notaMap : notasMap) {
				
					StringBuffer notaOcorrencia = new StringBuffer();
					// Record 342 is 3+14+3+8+2+8+4+2+70+6 = 120 characters.
					notaOcorrencia.append("342");
					notaOcorrencia.append(getMaxValue(parceiroEmissorVO.asString("CGC_CPF"), 14, "0", true));
					notaOcorrencia.append(getMaxValue(notaMap.get("SERIE"), 3));
					// The note number is space-padded to 8 on the right, unlike the zero padding
					// of note numbers in the CONEMB records.
					notaOcorrencia.append(getMaxValue(notaMap.get("NUMERO"), 8));
					notaOcorrencia.append(getMaxValue(ocorrenciaVO.asString("CODOCOPROCEDA"), 2, "0", true));
					// A null occurrence date turns both the date and the time into blanks of 8 and
					// 4 spaces.
					notaOcorrencia.append(getMaxValue(ocorrenciaCallVO.asTimestamp("DTOCORRENCIA") == null ? "" : ddMMyyyy.format(ocorrenciaCallVO.asTimestamp("DTOCORRENCIA")), 8));
					notaOcorrencia.append(getMaxValue(ocorrenciaCallVO.asTimestamp("DTOCORRENCIA") == null ? "" : hhmm.format(ocorrenciaCallVO.asTimestamp("DTOCORRENCIA")), 4));
					notaOcorrencia.append("00");
					notaOcorrencia.append(getMaxValue(" ", 70));
					notaOcorrencia.append(getMaxValue(" ", 6));			
								
					bufWriteArquivo.write(notaOcorrencia + FINAL_LINHA);
				}

			}
			
			bufWriteArquivo.flush();

		} finally {
			if (bufWriteArquivo != null) {
				bufWriteArquivo.close();
			}
		}

		return arquivo;
	}

	/**
	 * Passes a null directory, so the file is a temp file removed at JVM exit.
	 */
	public File gerarArquivoOcoren50(Collection<DynamicVO> linhas)
			throws Exception {
		return gerarArquivoOcoren50(linhas, null);
	}

	/**
	 * Same flow as gerarArquivoOcoren31 with 250-character records: each 542 line also carries
	 * CT-e and business-unit data, and a 549 trailer counts the 542 lines written.
	 */
	public File gerarArquivoOcoren50(Collection<DynamicVO> linhas, File diretorioDestino)
			throws Exception {

		BufferedWriter bufWriteArquivo = null;
		File arquivo = null;
		String fileName = "EDI-OCOREN";
		// Se não houver um diretório de destino informado será criado um arquivo temporário para avaliação
		if(diretorioDestino != null) {
			arquivo = new File(diretorioDestino + File.separator + fileName + yyyyMMddHHmmss.format(TimeUtils.getNow())
					+ ".txt");
		} else {
			arquivo = File.createTempFile(fileName, ".txt", ServiceContext.getCurrent().getTempFolder());
			arquivo.deleteOnExit();
		} 
		
		try {

			bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

			Date dtNow = TimeUtils.getNow();

			if (linhas.size() == 0) {
				throw new Exception("Lista de documentos vazia");
			}

			DynamicVO primeiraOcoVO = linhas.iterator().next();

			DynamicVO callCenterVO = primeiraOcoVO.asDymamicVO("TmsCallCenter");
			
			DynamicVO empresaVO = callCenterVO.asDymamicVO("Empresa");

			StringBuffer cabecalhoIntercambio = new StringBuffer();
			cabecalhoIntercambio.append("000");
			cabecalhoIntercambio.append(getMaxValue(empresaVO.asString("RAZAOSOCIAL"), 35));
			// PARCEIRO (EMISSOR)
			cabecalhoIntercambio
					.append(getMaxValue(replaceAccentuatedChars(getNullAsEmpty(callCenterVO.asString("Parceiro.RAZAOSOCIAL"))).toUpperCase(), 35));
			cabecalhoIntercambio.append(ddMMyy.format(dtNow));
			cabecalhoIntercambio.append(hhmm.format(dtNow));
			// "OCO50" + ddMM + "000" is 12 characters; 3+35+35+6+4+12+155 = 250.
			cabecalhoIntercambio.append("OCO50").append(ddMM.format(dtNow)).append("000");
			cabecalhoIntercambio.append(getMaxValue(" ", 155));

			bufWriteArquivo.write(cabecalhoIntercambio + FINAL_LINHA);

			StringBuffer cabecalhoDocumento = new StringBuffer();
			cabecalhoDocumento.append("540");
			// Record 540 is 3 + 14 + 233 = 250 characters.
			cabecalhoDocumento.append("OCORR50").append(ddMM.format(dtNow)).append("000");
			cabecalhoDocumento.append(getMaxValue(" ", 233));

			bufWriteArquivo.write(cabecalhoDocumento + FINAL_LINHA);

			StringBuffer dadosTransportadora = new StringBuffer();
			dadosTransportadora.append("541");
			// Record 541 is 3 + 14 + 50 + 183 = 250 characters.
			dadosTransportadora.append(getMaxValue(empresaVO.asString("CGC"), 14, "0", true));
			dadosTransportadora
					.append(getMaxValue(replaceAccentuatedChars(empresaVO.asString("RAZAOSOCIAL")).toUpperCase(), 50));
			dadosTransportadora.append(getMaxValue(" ", 183));

			bufWriteArquivo.write(dadosTransportadora + FINAL_LINHA);
			
			// Counts 542 lines, not occurrence rows: an occurrence whose CT-e has three notes adds
			// 3.
			BigDecimal qtdOcorrencias = BigDecimal.ZERO;
			
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

			
			for (DynamicVO ocorrenciaCallVO : linhas) {
				callCenterVO = ocorrenciaCallVO.asDymamicVO("TmsCallCenter");
				
				// The CT-e header is read by the call center's NUNOTA, or key zero when absent, to
				// supply the series, number and company codes.
				DynamicVO cteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", callCenterVO.asBigDecimalOrZero("NUNOTA"));

				// The CT-e business unit is the CODEMPNEGOC company, or CODEMP when CODEMPNEGOC
				// reads as 0.
				DynamicVO unidadeNegocioCteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { cteVO.asInt("CODEMPNEGOC") == 0 ? cteVO.asBigDecimal("CODEMP") :  cteVO.asBigDecimal("CODEMPNEGOC") });
				
				DynamicVO ocorrenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOcorrenciaCte", ocorrenciaCallVO.asBigDecimalOrZero("CODOCORRENCIA"));
				
				Collection<Map<String, String>> notasMap = new ArrayList<Map<String, String>>();
				
				if("NOTA".equals(configVO.asString("TIPOCALLCENTER"))) {
					Map<String, String> notaMap = new HashMap<String, String>();
					
					notaMap.put("NUMERO", callCenterVO.asString("NUMERONFE"));
					notaMap.put("SERIE", callCenterVO.asString("SERIENFE"));
					
					notasMap.add(notaMap);
				} else {
					Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] {callCenterVO.asBigDecimalOrZero("NUNOTA")}));
					
					for(DynamicVO notaVO : notas) {
						Map<String, String> notaMap = new HashMap<String, String>();
						
						notaMap.put("NUMERO", notaVO.asString("NUMERO"));
						notaMap.put("SERIE", notaVO.asString("SERIE"));
						
						notasMap.add(notaMap);
					}
				}
				
				DynamicVO parceiroEmissorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", callCenterVO.asBigDecimalOrZero("CODPARCREMETENTE"));
				
				for(Map<String, String> notaMap : notasMap) {
				
					StringBuffer notaOcorrencia = new StringBuffer();
					// Record 542 is 3+14+3+9+3+8+4+2+4×20+10+5+12+1+5+5+8+4+3×(8+4)+14+3+9+12 =
					// 250 characters.
					notaOcorrencia.append("542");
					notaOcorrencia.append(getMaxValue(parceiroEmissorVO.asString("CGC_CPF"), 14, "0", true));
					notaOcorrencia.append(getMaxValue(notaMap.get("SERIE"), 3));
					// The note number is 9 wide and the occurrence code (next field) 3 wide, each
					// one wider than in record 342.
					notaOcorrencia.append(getMaxValue(notaMap.get("NUMERO"), 9));
					notaOcorrencia.append(getMaxValue(ocorrenciaVO.asString("CODOCOPROCEDA"), 3, "0", true));
					notaOcorrencia.append(getMaxValue(ocorrenciaCallVO.asTimestamp("DTOCORRENCIA") == null ? "" : ddMMyyyy.format(ocorrenciaCallVO.asTimestamp("DTOCORRENCIA")), 8));
					notaOcorrencia.append(getMaxValue(ocorrenciaCallVO.asTimestamp("DTOCORRENCIA") == null ? "" : hhmm.format(ocorrenciaCallVO.asTimestamp("DTOCORRENCIA")), 4));
					notaOcorrencia.append("00");
					notaOcorrencia.append(getMaxValue(" ", 20));
					notaOcorrencia.append(getMaxValue(" ", 20));					
					notaOcorrencia.append(getMaxValue(" ", 20));					
					notaOcorrencia.append(getMaxValue(" ", 20));					
					// Holds the first 10 characters of the business unit's upper-cased,
					// accent-stripped corporate name.
					notaOcorrencia.append(getMaxValue(replaceAccentuatedChars(unidadeNegocioCteVO.asString("RAZAOSOCIAL")).toUpperCase(), 10));					
					notaOcorrencia.append(getMaxValue(cteVO.asString("SERIENOTA"), 5));		
					notaOcorrencia.append(getMaxValue(String.valueOf(cteVO.asBigDecimalOrZero("NUMNOTA")), 12));
					notaOcorrencia.append(" "); //Motivo Especial Frete
					// The CT-e's CODEMP and the business unit's CODEMP, each as text right-padded
					// to 5.
					notaOcorrencia.append(getMaxValue(String.valueOf(cteVO.asBigDecimalOrZero("CODEMP")), 5));				
					notaOcorrencia.append(getMaxValue(String.valueOf(unidadeNegocioCteVO.asBigDecimalOrZero("CODEMP")), 5));					
					// The delivery date and time come from the call-center entry and are blank
					// when it has none.
					notaOcorrencia.append(getMaxValue(callCenterVO.asTimestamp("DTENTREGA") == null ? "" : ddMMyyyy.format(callCenterVO.asTimestamp("DTENTREGA")), 8));
					notaOcorrencia.append(getMaxValue(callCenterVO.asTimestamp("DTENTREGA") == null ? "" : hhmm.format(callCenterVO.asTimestamp("DTENTREGA")), 4));
					notaOcorrencia.append(getMaxValue(" ", 8));
					notaOcorrencia.append(getMaxValue(" ", 4));
					notaOcorrencia.append(getMaxValue(" ", 8));
					notaOcorrencia.append(getMaxValue(" ", 4));
					notaOcorrencia.append(getMaxValue(" ", 8));
					notaOcorrencia.append(getMaxValue(" ", 4));
					notaOcorrencia.append(getMaxValue(" ", 14));
					notaOcorrencia.append(getMaxValue(" ", 3));
					notaOcorrencia.append(getMaxValue(" ", 9));
					notaOcorrencia.append(getMaxValue(" ", 12));
								
					bufWriteArquivo.write(notaOcorrencia + FINAL_LINHA);
					qtdOcorrencias = qtdOcorrencias.add(BigDecimal.ONE);
				}
			}
			
			StringBuffer totalizador = new StringBuffer();
			totalizador.append("549");
			// With zero decimals getMaxValueDecimal just zero-pads the count to 4, so 7 lines give
			// "0007"; 3 + 4 + 243 = 250.
			totalizador.append(getMaxValueDecimal(qtdOcorrencias, 4, 0));
			totalizador.append(getMaxValue(" ", 243));

			bufWriteArquivo.write(totalizador + FINAL_LINHA);
			
			bufWriteArquivo.flush();

		} finally {
			if (bufWriteArquivo != null) {
				bufWriteArquivo.close();
			}
		}

		return arquivo;
	}
	/**
	 * Turns a value into an implied-decimal digit string of qtd + decimais characters: it scales
	 * by 10^decimais, rounds HALF_EVEN to an integer and zero-pads on the left. (12.345, 13, 2) →
	 * 1234.5 → 1234, the tie going to the even neighbour → "000000000001234"; (2.675, 2, 2) →
	 * 267.5 → 268 → "0268". Null counts as zero, and a value wider than the field keeps its
	 * leftmost digits.
	 */
	private String getMaxValueDecimal(BigDecimal value, int qtd, int decimais) {
		// pow(0) is 1, so with zero decimals the value is only rounded.
		value = BigDecimalUtil.getValueOrZero(value).multiply(BigDecimal.TEN.pow(decimais));

		//Arredonda o valor, pois o getMaxValue apenas corta a string e os decimais restantes seriam truncados
		value = value.setScale(0, RoundingMode.HALF_EVEN);

		return getMaxValue(value.toString(), qtd + decimais, "0", true);
	}

	/**
	 * Text form: pads on the right with spaces and, when cutting, keeps the first qtd characters.
	 */
	private String getMaxValue(String value, int qtd) {
		return getMaxValue(value, qtd, " ", false, false);
	}

	private String getMaxValue(String value, int qtd, String complemento) {
		return getMaxValue(value, qtd, complemento, false, false);
	}

	/**
	 * Used with "0" and isLeft true for numeric codes, counts and identifiers, giving "00123" for
	 * ("123", 5).
	 */
	private String getMaxValue(String value, int qtd, String complemento, boolean isLeft) {
		return getMaxValue(value, qtd, complemento, isLeft, false);
	}

	/**
	 * Null or empty input becomes pure padding. Otherwise the value is trimmed, cut to qtd (its
	 * last qtd characters when cortarPelaEsquerda, else its first), then padded on the chosen
	 * side. ("  ABC ", 5) → "ABC  "; ("ABCDEFG", 4) → "ABCD". Each pass adds one whole
	 * complemento, so the length is exactly qtd for the single-character fillers all callers pass.
	 */
	private String getMaxValue(String value, int qtd, String complemento, boolean isLeft, boolean cortarPelaEsquerda) {
		String result = "";

		if (getEmptyAsNull(value) != null) {
			result = value.trim();

			// Cutting happens after trimming, so leading or trailing blanks never take up width.
			if (result.length() > qtd) {
				if (cortarPelaEsquerda) {
					result = result.substring(result.length() - qtd, result.length());
				} else {
					result = result.substring(0, qtd);
				}
			}
		}

		// One complemento is added per pass until the length reaches qtd.
		while (result.length() < qtd) {
			if (isLeft) {
				result = complemento + result;
			} else {
				result += complemento;
			}
		}

		return result;
	}

	/**
	 * Passes a null directory, so the file is a temp file removed at JVM exit.
	 */
	public File gerarArquivoDoccob31(Collection<DynamicVO> linhas)
			throws Exception {
		return gerarArquivoDoccob31(linhas, null);
	}

	/**
	 * Writes 000, 350 and 351, then for each financial row a 352 charge record. Each CT-e whose
	 * financial entry has the same NUMDUPL follows with a 353 record and one 354 per note, and a
	 * 355 trailer closes the file. Records are 170 characters, and each row must supply the
	 * Empresa, Parceiro, ContaBancaria and Banco references read below.
	 */
	public File gerarArquivoDoccob31(Collection<DynamicVO> linhas, File diretorioDestino)
			throws Exception {

		BufferedWriter bufWriteArquivo = null;
		File arquivo = null;
		String fileName = "EDI-DOCCOB";
		// Se não houver um diretório de destino informado será criado um arquivo temporário para avaliação
		if(diretorioDestino != null) {
			arquivo = new File(diretorioDestino + File.separator + fileName + yyyyMMddHHmmss.format(TimeUtils.getNow())
					+ ".txt");
		} else {
			arquivo = File.createTempFile(fileName, ".txt", ServiceContext.getCurrent().getTempFolder());
			arquivo.deleteOnExit();
		} 
		try {

			bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

			Date dtNow = TimeUtils.getNow();

			if (linhas.size() == 0) {
				throw new Exception("Lista de documentos vazia");
			}

			DynamicVO primeiroFinVO = linhas.iterator().next();
			
			DynamicVO empresaVO = primeiroFinVO.asDymamicVO("Empresa");

			StringBuffer cabecalhoIntercambio = new StringBuffer();
			cabecalhoIntercambio.append("000");
			cabecalhoIntercambio.append(getMaxValue(empresaVO.asString("RAZAOSOCIAL"), 35));
			// PARCEIRO (EMISSOR)
			cabecalhoIntercambio
					.append(getMaxValue(replaceAccentuatedChars(primeiroFinVO.asString("Parceiro.RAZAOSOCIAL")).toUpperCase(), 35));
			cabecalhoIntercambio.append(ddMMyy.format(dtNow));
			cabecalhoIntercambio.append(hhmm.format(dtNow));
			// "COB" + ddMM + HHmm + "0" is 12 characters; 3+35+35+6+4+12+75 = 170.
			cabecalhoIntercambio.append("COB").append(ddMM.format(dtNow)).append(hhmm.format(dtNow)).append("0");
			cabecalhoIntercambio.append(getMaxValue(" ", 75));

			bufWriteArquivo.write(cabecalhoIntercambio + FINAL_LINHA);

			StringBuffer cabecalhoDocumento = new StringBuffer();
			cabecalhoDocumento.append("350");
			// Record 350 is 3 + 14 + 153 = 170 characters.
			cabecalhoDocumento.append("COBRA").append(ddMM.format(dtNow)).append(hhmm.format(dtNow)).append("0");
			cabecalhoDocumento.append(getMaxValue(" ", 153));

			bufWriteArquivo.write(cabecalhoDocumento + FINAL_LINHA);

			StringBuffer dadosTransportadora = new StringBuffer();
			dadosTransportadora.append("351");
			// Record 351 is 3 + 14 + 40 + 113 = 170 characters; the name is neither upper-cased
			// nor stripped of accents.
			dadosTransportadora.append(getMaxValue(empresaVO.asString("CGC"), 14, "0", true));
			dadosTransportadora
					.append(getMaxValue(empresaVO.asString("RAZAOSOCIAL"), 40));
			dadosTransportadora.append(getMaxValue(" ", 113));

			bufWriteArquivo.write(dadosTransportadora + FINAL_LINHA);

			// The 200-row limit is checked after the three headers are written; the writer is
			// closed by the finally block before the exception leaves.
			if (linhas.size() > 200) {
				throw new Exception("Rotina suporta at\u00e9 200 documentos de cada vez."); 
			}
			
			BigDecimal qtdDoc = BigDecimal.ZERO;
			BigDecimal vlrDoc = BigDecimal.ZERO;

			for (DynamicVO finVO : linhas) {

				// The charge record uses the row's own CODEMP, not the CODEMPNEGOC fallback used
				// for the CT-es below.
				DynamicVO unidadeNegocioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { finVO.asBigDecimal("CODEMP") });
				
				DynamicVO parceiroVO = finVO.asDymamicVO("Parceiro");
				
				DynamicVO contaBancariaVO = finVO.asDymamicVO("ContaBancaria");
				
				BigDecimal taxaDiariaJuros = null;
				boolean jurosSimples = false;
			
				// A partner PERCJURO overrides the global parameters, with TIPJURO "S" selecting
				// simple interest; otherwise both the rate and the simple-interest flag come from
				// MGEFinParameter, the flag being unboxed from a Boolean.
				if (parceiroVO.asBigDecimal("PERCJURO") != null) {
					taxaDiariaJuros = parceiroVO.asBigDecimal("PERCJURO");
					jurosSimples = "S".equals(parceiroVO.asString("TIPJURO"));
				} else {
					taxaDiariaJuros = (BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso");
					jurosSimples = (Boolean) MGEFinParameter.getParameter("calculo.juros.simples");
				}
				
				// CalculoJuros runs for a single day on VLRDESDOB, so the value is one day of late
				// interest, rounded to two decimals when written.
				double vlrJuroDiario = CalculoJuros.calculaJuros(finVO.asDouble("VLRDESDOB"), 1, taxaDiariaJuros.doubleValue(), jurosSimples);

				// The last character of CODAGE is taken as the agency check digit and the rest as
				// the agency: "12345" gives "1234" and "5". CODCTABCO is split the same way:
				// "987654" gives "98765" and "4".
				String agencia = contaBancariaVO.asString("CODAGE");
				String digitoAgencia = agencia.substring(agencia.length() - 1);
				agencia = agencia.substring(0, agencia.length() - 1);
							
				String conta = contaBancariaVO.asString("CODCTABCO");
				String digitoConta = conta.substring(conta.length() - 1);
				conta = conta.substring(0, conta.length() - 1);
				
				StringBuffer documentoCobranca = new StringBuffer();
				// Record 352 is 3+10+1+3+10+8+8+15+3+15+15+8+15+35+4+1+10+2+1+3 = 170 characters.
				// Its ICMS field is BASEICMS × ALIQICMS ÷ 100, so 1000 × 12 ÷ 100 = 120 is written
				// as "000000000012000".
				documentoCobranca.append("352");
				// CodFilial (Unidade de Negocio)
				documentoCobranca.append(getMaxValue(unidadeNegocioVO.asString("NOMEFANTASIA"), 10));
				documentoCobranca.append("0");
				//Sequencial
				documentoCobranca.append(getMaxValue(" ", 3));
				// NUMDUPL is written as a 10-digit zero-padded integer with no decimal places.
				documentoCobranca.append(getMaxValueDecimal(finVO.asBigDecimal("NUMDUPL"), 10, 0));
				documentoCobranca.append(ddMMyyyy.format(finVO.asTimestamp("DTNEG")));
				documentoCobranca.append(ddMMyyyy.format(finVO.asTimestamp("DTVENC")));
				// Valor face
				documentoCobranca.append(getMaxValueDecimal(finVO.asBigDecimalOrZero("VLRDESDOB"), 13, 2)); 
				//Código do lote
				documentoCobranca.append(getMaxValue(" ", 3)); 
				// Valor do ICMS
				documentoCobranca.append(getMaxValueDecimal(finVO.asBigDecimalOrZero("BASEICMS").multiply(finVO.asBigDecimalOrZero("ALIQICMS")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 13, 2)); 
				// Juros Dia
				documentoCobranca.append(getMaxValueDecimal(BigDecimal.valueOf(vlrJuroDiario), 13, 2)); 
				// Inicio das aceitações
				documentoCobranca.append(getMaxValue(" ", 8));
				// Valor do desconto
				documentoCobranca.append(getMaxValueDecimal(finVO.asBigDecimalOrZero("VLRDESC"), 13, 2)); 
				// Bank name 35 wide, followed by agency 4, agency digit 1, account 10 and account
				// digit 2.
				documentoCobranca.append(getMaxValue(finVO.asString("Banco.NOMEBCO"), 35)); 
				documentoCobranca.append(getMaxValue(agencia, 4));
				documentoCobranca.append(getMaxValue(digitoAgencia, 1));
				documentoCobranca.append(getMaxValue(conta, 10));
				documentoCobranca.append(getMaxValue(digitoConta, 2));
				documentoCobranca.append("I");
				documentoCobranca.append(getMaxValue(" ", 3));
								
				bufWriteArquivo.write(documentoCobranca + FINAL_LINHA);

				
				// Finds the CT-e headers that have TGFNCT note rows and a TGFFIN entry with this
				// row's NUMDUPL; one duplicate may list several CT-es, and a row with none writes
				// only its 352 record.
				Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "EXISTS(SELECT 1 FROM TGFNCT NCT WHERE NCT.NUNOTA = this.NUNOTA) AND EXISTS(SELECT 1 FROM TGFFIN FIN WHERE this.NUNOTA = FIN.NUNOTA AND FIN.NUMDUPL = ?)", new Object[] {finVO.asBigDecimal("NUMDUPL")}));
				
				for(DynamicVO cabVO : ctes) {
					// The CT-e business unit is the CODEMPNEGOC company, or CODEMP when
					// CODEMPNEGOC reads as 0.
					DynamicVO unidadeNegocioCteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { cabVO.asInt("CODEMPNEGOC") == 0 ? cabVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMPNEGOC") });

					StringBuffer conhecimentoCobranca = new StringBuffer();
					// Record 353 is 3 + 10 + 5 + 12 + 140 = 170 characters.
					conhecimentoCobranca.append("353");
					// Unidade de Negocio do CT
					conhecimentoCobranca.append(getMaxValue(unidadeNegocioCteVO.asString("NOMEFANTASIA"), 10));
					conhecimentoCobranca.append(getMaxValue(cabVO.asString("SERIENOTA"), 5));		
					conhecimentoCobranca.append(getMaxValue(String.valueOf(cabVO.asBigDecimalOrZero("NUMNOTA")), 12));		
					conhecimentoCobranca.append(getMaxValue(" ", 140));	//Status Conhecimento
					
					bufWriteArquivo.write(conhecimentoCobranca + FINAL_LINHA);
					
					Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] {cabVO.asBigDecimal("NUNOTA")}));
					
					// The note limit is checked after record 353 for this CT-e is written; exactly
					// 40 notes is still accepted.
					if(notas.size() > 40) {
						throw new Exception("Rotina suporta at\u00e9 40 notas por CT-e");
					}
					
					for(DynamicVO notaVO : notas) {
				
						String cnpjEmissor = "";
						// The issuer identifier is offsets 6–19 of CHAVENFE when the key has
						// exactly 44 characters, otherwise 14 spaces.
						if(StringUtils.getNullAsEmpty(notaVO.asString("CHAVENFE")).length() == 44 ) {
							cnpjEmissor = notaVO.asString("CHAVENFE").substring(6, 20);
						} 
						
						StringBuffer notasConhecimento = new StringBuffer();
						// Record 354 is 3+3+8+8+7+15+14+112 = 170 characters; the number is
						// zero-padded to 8 and the weight uses 5+2 digits.
						notasConhecimento.append("354");
						notasConhecimento.append(getMaxValue(notaVO.asString("SERIE"), 3)); 
						notasConhecimento.append(getMaxValue(notaVO.asString("NUMERO"), 8, "0", true)); 
						notasConhecimento.append(getMaxValue(notaVO.asTimestamp("DTEMISSAO") == null ? " " : ddMMyyyy.format(notaVO.asTimestamp("DTEMISSAO")), 8)); 
						notasConhecimento.append(getMaxValueDecimal(notaVO.asBigDecimalOrZero("PESO"), 5, 2)); 
						notasConhecimento.append(getMaxValueDecimal(notaVO.asBigDecimalOrZero("VLRNOTA"), 13, 2)); 
						notasConhecimento.append(getMaxValue(cnpjEmissor, 14));  //CGC Emitente
						notasConhecimento.append(getMaxValue(" ", 112));   //Volume	
												
						bufWriteArquivo.write(notasConhecimento + FINAL_LINHA);
					}
				}

				// Counts financial rows and sums their VLRDESDOB for record 355, which is 3 + 4 +
				// 15 + 148 = 170 characters.
				qtdDoc = qtdDoc.add(BigDecimal.ONE);
				vlrDoc = vlrDoc.add(finVO.asBigDecimalOrZero("VLRDESDOB"));
			}

			StringBuffer totalConhecimentos = new StringBuffer();
			totalConhecimentos.append("355");
			totalConhecimentos.append(getMaxValue(qtdDoc.toString(), 4, "0", true));
			totalConhecimentos.append(getMaxValueDecimal(vlrDoc, 13, 2));
			totalConhecimentos.append(getMaxValue(" ", 148));

			bufWriteArquivo.write(totalConhecimentos + FINAL_LINHA);
			bufWriteArquivo.flush();

		} finally {
			if (bufWriteArquivo != null) {
				bufWriteArquivo.close();
			}
		}

		return arquivo;
	}
	
	/**
	 * Passes a null directory, so the file is a temp file removed at JVM exit.
	 */
	public File gerarArquivoDoccob50(Collection<DynamicVO> linhas)
			throws Exception {
		return gerarArquivoDoccob50(linhas, null);
	}

	/**
	 * Same flow as gerarArquivoDoccob31 with 280-character records 550, 551, 552, 555, 556 and
	 * 559. Record 552 adds the fine rate and bank code, and 555 adds the CT-e value, the sender,
	 * recipient and payer identifiers and the state codes. No limits on rows or notes are checked
	 * here.
	 */
	public File gerarArquivoDoccob50(Collection<DynamicVO> linhas, File diretorioDestino)
			throws Exception {

		BufferedWriter bufWriteArquivo = null;
		
		File arquivo = null;
		String fileName = "EDI-DOCCOB";
		// Se não houver um diretório de destino informado será criado um arquivo temporário para avaliação
		if(diretorioDestino != null) {
			arquivo = new File(diretorioDestino + File.separator + fileName + yyyyMMddHHmmss.format(TimeUtils.getNow())
					+ ".txt");
		} else {
			arquivo = File.createTempFile(fileName, ".txt", ServiceContext.getCurrent().getTempFolder());
			arquivo.deleteOnExit();
		} 
		
		try {

			bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

			Date dtNow = TimeUtils.getNow();

			if (linhas.size() == 0) {
				throw new Exception("Lista de documentos vazia");
			}

			DynamicVO primeiroFinVO = linhas.iterator().next();
			DynamicVO empresaVO = primeiroFinVO.asDymamicVO("Empresa");
			

			StringBuffer cabecalhoIntercambio = new StringBuffer();
			cabecalhoIntercambio.append("000");
			cabecalhoIntercambio.append(getMaxValue(empresaVO.asString("RAZAOSOCIAL"), 35));
			// PARCEIRO (EMISSOR)
			cabecalhoIntercambio
					.append(getMaxValue(replaceAccentuatedChars(primeiroFinVO.asString("Parceiro.RAZAOSOCIAL")).toUpperCase(), 35));
			cabecalhoIntercambio.append(ddMMyy.format(dtNow));
			cabecalhoIntercambio.append(hhmm.format(dtNow));
			// "COB50" + ddMM + "000" is 12 characters; 3+35+35+6+4+12+185 = 280.
			cabecalhoIntercambio.append("COB50").append(ddMM.format(dtNow)).append("000");
			cabecalhoIntercambio.append(getMaxValue(" ", 185));

			bufWriteArquivo.write(cabecalhoIntercambio + FINAL_LINHA);

			StringBuffer cabecalhoDocumento = new StringBuffer();
			cabecalhoDocumento.append("550");
			// Record 550 is 3 + 14 + 263 = 280 characters.
			cabecalhoDocumento.append("COBRA50").append(ddMM.format(dtNow)).append("001");
			cabecalhoDocumento.append(getMaxValue(" ", 263));

			bufWriteArquivo.write(cabecalhoDocumento + FINAL_LINHA);

			StringBuffer dadosTransportadora = new StringBuffer();
			dadosTransportadora.append("551");
			// Record 551 is 3 + 14 + 50 + 213 = 280 characters.
			dadosTransportadora.append(getMaxValue(empresaVO.asString("CGC"), 14, "0", true));
			dadosTransportadora
					.append(getMaxValue(empresaVO.asString("RAZAOSOCIAL"), 50));
			dadosTransportadora.append(getMaxValue(" ", 213));

			bufWriteArquivo.write(dadosTransportadora + FINAL_LINHA);

			BigDecimal qtdDoc = BigDecimal.ZERO;
			BigDecimal vlrDoc = BigDecimal.ZERO;

			for (DynamicVO finVO : linhas) {

				DynamicVO unidadeNegocioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { finVO.asBigDecimal("CODEMP") });
				
				DynamicVO parceiroVO = finVO.asDymamicVO("Parceiro");
				
				DynamicVO contaBancariaVO = finVO.asDymamicVO("ContaBancaria");
				
				BigDecimal taxaDiariaJuros = null;
				boolean jurosSimples = false;
			
				if (parceiroVO.asBigDecimal("PERCJURO") != null) {
					taxaDiariaJuros = parceiroVO.asBigDecimal("PERCJURO");
					jurosSimples = "S".equals(parceiroVO.asString("TIPJURO"));
				} else {
					taxaDiariaJuros = (BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso");
					jurosSimples = (Boolean) MGEFinParameter.getParameter("calculo.juros.simples");
				}
				
				// One day of late interest on VLRDESDOB, using the partner's rate and type or the
				// global parameters, as in record 352.
				double vlrJuroDiario = CalculoJuros.calculaJuros(finVO.asDouble("VLRDESDOB"), 1, taxaDiariaJuros.doubleValue(), jurosSimples);
				
				// The partner's fine rate is written with 2+2 digits: 2.0 becomes 200 and then
				// "0200".
				double taxaMulta = BaixaHelper.getTaxaMulta(parceiroVO);

				// Same last-character split of agency and account as in gerarArquivoDoccob31.
				String agencia = contaBancariaVO.asString("CODAGE");
				String digitoAgencia = agencia.substring(agencia.length() - 1);
				agencia = agencia.substring(0, agencia.length() - 1);
							
				String conta = contaBancariaVO.asString("CODCTABCO");
				String digitoConta = conta.substring(conta.length() - 1);
				conta = conta.substring(0, conta.length() - 1);
				
				StringBuffer documentoCobranca = new StringBuffer();
				// Record 552 is 3+10+1+3+10+8+8+15+3+4+15+8+15+5+30+4+1+10+2+1+10+20+5+9+45+15+20
				// = 280 characters.
				documentoCobranca.append("552");
				// CodFilial (Matriz ou Filial)
				documentoCobranca.append(getMaxValue(unidadeNegocioVO.asString("NOMEFANTASIA"), 10));
				documentoCobranca.append("0");
				//Sequencial
				documentoCobranca.append(getMaxValue(" ", 3));
				documentoCobranca.append(getMaxValueDecimal(finVO.asBigDecimal("NUMDUPL"), 10, 0));
				documentoCobranca.append(ddMMyyyy.format(finVO.asTimestamp("DTNEG")));
				documentoCobranca.append(ddMMyyyy.format(finVO.asTimestamp("DTVENC")));
				// Valor
				documentoCobranca.append(getMaxValueDecimal(finVO.asBigDecimalOrZero("VLRDESDOB"), 13, 2)); 
				//Código do lote
				documentoCobranca.append(getMaxValue(" ", 3)); 
				// Taxa de multa
				documentoCobranca.append(getMaxValueDecimal(BigDecimal.valueOf(taxaMulta), 2, 2));
				// Juros Dia
				documentoCobranca.append(getMaxValueDecimal(BigDecimal.valueOf(vlrJuroDiario), 13, 2)); 
				// Inicio das aceitações
				documentoCobranca.append(getMaxValue(" ", 8));
				// Valor do desconto
				documentoCobranca.append(getMaxValueDecimal(finVO.asBigDecimalOrZero("VLRDESC"), 13, 2)); 
				// CODBCO is written as a 5-digit zero-padded integer, e.g. 77 becomes "00077".
				documentoCobranca.append(getMaxValueDecimal(finVO.asBigDecimalOrZero("CODBCO"), 5, 0)); 
				documentoCobranca.append(getMaxValue(finVO.asString("Banco.NOMEBCO"), 30)); 
				documentoCobranca.append(getMaxValue(agencia, 4));
				documentoCobranca.append(getMaxValue(digitoAgencia, 1));
				documentoCobranca.append(getMaxValue(conta, 10));
				documentoCobranca.append(getMaxValue(digitoConta, 2));
				documentoCobranca.append("I");
				documentoCobranca.append(getMaxValue(" ", 10));
				//Numero Ordem Compra Cliente
				documentoCobranca.append(getMaxValue(" ", 20));
				//Codigo IPCA
				documentoCobranca.append(getMaxValue(" ", 5));
				//Categoria Documento e Emissor
				documentoCobranca.append(getMaxValue(" ", 9));
				//Nosso Numero
				documentoCobranca.append(getMaxValue(" ", 45));
				//Numero Internacional Faturas
				documentoCobranca.append(getMaxValue(" ", 15));
				//Chave Nfe
				documentoCobranca.append(getMaxValue(" ", 20));
								
				bufWriteArquivo.write(documentoCobranca + FINAL_LINHA);
				
				// Same NUMDUPL-based CT-e search as in gerarArquivoDoccob31: headers with TGFNCT
				// notes and a TGFFIN entry for this duplicate.
				Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "EXISTS(SELECT 1 FROM TGFNCT NCT WHERE NCT.NUNOTA = this.NUNOTA) AND EXISTS(SELECT 1 FROM TGFFIN FIN WHERE this.NUNOTA = FIN.NUNOTA AND FIN.NUMDUPL = ?)", new Object[] {finVO.asBigDecimal("NUMDUPL")}));
				
				for(DynamicVO cabVO : ctes) {
					DynamicVO unidadeNegocioCteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { cabVO.asInt("CODEMPNEGOC") == 0 ? cabVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMPNEGOC") });

					// The payer identifier and the middle state come from the CT-e's CODEMP
					// company; sender and recipient are read by CODPARCREMETENTE and CODPARCDEST.
					DynamicVO empresaCteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { cabVO.asBigDecimal("CODEMP") });
					DynamicVO remetenteCteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabVO.asBigDecimal("CODPARCREMETENTE") });
					DynamicVO destinatarioCteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabVO.asBigDecimal("CODPARCDEST") });
					DynamicVO cidadeInicioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { cabVO.asBigDecimalOrZero("CODCIDINICTE") });
					DynamicVO cidadeDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { cabVO.asBigDecimalOrZero("CODCIDFIMCTE") });
					
					String ufColeta = cidadeInicioVO.asString("UnidadeFederativa.UF");
					String ufEntrega = cidadeDestinoVO.asString("UnidadeFederativa.UF");
					
					StringBuffer conhecimentoCobranca = new StringBuffer();
					// Record 555 is 3+10+5+12+15+8+14+14+14+2+2+2+10+2+4×20+1+86 = 280 characters.
					conhecimentoCobranca.append("555");
					// Unidade de Negocio do CT
					conhecimentoCobranca.append(getMaxValue(unidadeNegocioCteVO.asString("NOMEFANTASIA"), 10));
					conhecimentoCobranca.append(getMaxValue(cabVO.asString("SERIENOTA"), 5));		
					conhecimentoCobranca.append(getMaxValue(String.valueOf(cabVO.asBigDecimalOrZero("NUMNOTA")), 12));		
					conhecimentoCobranca.append(getMaxValueDecimal(cabVO.asBigDecimalOrZero("VLRNOTA"), 13, 2)); //Valor Conhecimento	
					conhecimentoCobranca.append(ddMMyyyy.format(cabVO.asTimestamp("DTMOV"))); //Data Emissao Conhecimento
					// These identifiers are space-padded on the right, not zero-padded on the left
					// like the CGC fields in the headers.
					conhecimentoCobranca.append(getMaxValue(remetenteCteVO.asString("CGC_CPF"), 14)); //CGC Remetente	
					conhecimentoCobranca.append(getMaxValue(destinatarioCteVO.asString("CGC_CPF"), 14)); //CGC Destinatário	
					conhecimentoCobranca.append(getMaxValue(empresaCteVO.asString("CGC"), 14)); //CGC Tomador	
					conhecimentoCobranca.append(getMaxValue(ufColeta, 2)); //Origem	
					conhecimentoCobranca.append(getMaxValue(empresaCteVO.asString("Cidade.UnidadeFederativa.UF"), 2)); //Inicio Prestacao	
					conhecimentoCobranca.append(getMaxValue(ufEntrega, 2)); //Fim Prestacao	
					// The fixed text "422619" is padded with spaces on the right to 10 characters.
					conhecimentoCobranca.append(getMaxValue("422619", 10)); //STR Origem => Codigo IBGE FOB              
					// A two-character code chosen by whether VLRSUBST is positive.
					conhecimentoCobranca.append(cabVO.asDouble("VLRSUBST") > 0 ? "Z4" : "Z3"); //STR Origem
					conhecimentoCobranca.append(getMaxValue(" ", 20)); //CFOP Nota Serv Califi
					conhecimentoCobranca.append(getMaxValue(" ", 20)); //Incentivo
					conhecimentoCobranca.append(getMaxValue(" ", 20)); //Especie
					conhecimentoCobranca.append(getMaxValue(" ", 20)); //Agrupador
					conhecimentoCobranca.append("N"); //Indicador Subcontratacao             
					conhecimentoCobranca.append(getMaxValue(" ", 86)); //Filler
					
					bufWriteArquivo.write(conhecimentoCobranca + FINAL_LINHA);
					
					// All notes of the CT-e are written; unlike gerarArquivoDoccob31 there is no
					// 40-note check.
					Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] {cabVO.asBigDecimal("NUNOTA")}));
					
					for(DynamicVO notaVO : notas) {
				
						String cnpjEmissor = "";
						if(StringUtils.getNullAsEmpty(notaVO.asString("CHAVENFE")).length() == 44 ) {
							cnpjEmissor = notaVO.asString("CHAVENFE").substring(6, 20);
						} 
						
						StringBuffer notasConhecimento = new StringBuffer();
						// Record 556 is 3+3+9+8+7+15+14+4×20+1+140 = 280 characters; the number is
						// zero-padded to 9.
						notasConhecimento.append("556");
						notasConhecimento.append(getMaxValue(notaVO.asString("SERIE"), 3)); 
						notasConhecimento.append(getMaxValue(notaVO.asString("NUMERO"), 9, "0", true)); 
						notasConhecimento.append(getMaxValue(notaVO.asTimestamp("DTEMISSAO") == null ? " " : ddMMyyyy.format(notaVO.asTimestamp("DTEMISSAO")), 8)); 
						notasConhecimento.append(getMaxValueDecimal(notaVO.asBigDecimalOrZero("PESO"), 5, 2)); 
						notasConhecimento.append(getMaxValueDecimal(notaVO.asBigDecimalOrZero("VLRNOTA"), 13, 2)); 
						notasConhecimento.append(getMaxValue(cnpjEmissor, 14)); //CGC EMITENTE
						notasConhecimento.append(getMaxValue(" ", 20)); // Romaneio
						notasConhecimento.append(getMaxValue(" ", 20)); // Nr Pedido
						notasConhecimento.append(getMaxValue(" ", 20)); // CGC Expedidor
						notasConhecimento.append(getMaxValue(" ", 20)); // CGC Recebedor
						notasConhecimento.append("N"); // Indicador Excesso
						notasConhecimento.append(getMaxValue(" ", 140)); // Motivo
						
						bufWriteArquivo.write(notasConhecimento + FINAL_LINHA);
					}
				}

				// Counts financial rows and sums their VLRDESDOB for record 559, which is 3 + 4 +
				// 15 + 258 = 280 characters.
				qtdDoc = qtdDoc.add(BigDecimal.ONE);
				vlrDoc = vlrDoc.add(finVO.asBigDecimalOrZero("VLRDESDOB"));
			}

			StringBuffer totalConhecimentos = new StringBuffer();
			totalConhecimentos.append("559");
			totalConhecimentos.append(getMaxValue(qtdDoc.toString(), 4, "0", true));
			totalConhecimentos.append(getMaxValueDecimal(vlrDoc, 13, 2));
			totalConhecimentos.append(getMaxValue(" ", 258));

			bufWriteArquivo.write(totalConhecimentos + FINAL_LINHA);
			bufWriteArquivo.flush();

		} finally {
			if (bufWriteArquivo != null) {
				bufWriteArquivo.close();
			}
		}

		return arquivo;
	}
}
