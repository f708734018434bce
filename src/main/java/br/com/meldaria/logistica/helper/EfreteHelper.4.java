package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.text.SimpleDateFormat;

import org.jdom.Document;
import org.jdom.Element;

/*
 * Builds and sends the driver and vehicle registration requests to the e-Frete web services
 * and reads their replies.
 */
public class EfreteHelper {

	/**
	 * The time of day is written as the literal T00:00:00, so only the date part of DTNASC reaches
	 * the request. SimpleDateFormat is not thread-safe, and this shared static instance is used by
	 * every caller.
	 */
	public static final SimpleDateFormat		sdfNascimento	= new SimpleDateFormat(
																	"yyyy-MM-dd'T00:00:00'");

	/**
	 * Phone split into area code and number. Both are ints, so leading zeros are not kept in the
	 * XML.
	 */
	private static class Telefone {
		int	ddd;
		int	telefone;

		Telefone(int ddd, int telefone) {
			this.ddd = ddd;
			this.telefone = telefone;
		}

	}

	private void gravarMotorista(DynamicVO configVO, DynamicVO parceiroVO, String token)
			throws Exception {
		// Each required partner field is checked up front, so the request is never sent
		// half-filled. Each message names the partner as CODPARC-NOMEPARC. CEP is checked only for
		// null, so an empty CEP passes. The cellphone field (FAX) must be non-empty because
		// getTelefone parses it unconditionally.
		if (parceiroVO.asBigDecimal("CODEND") == null) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui o Endereço preenchido.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		if (parceiroVO.asBigDecimal("CODBAI") == null) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui o Bairro preenchido.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		if (parceiroVO.asString("CEP") == null) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui o CEP preenchido.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		if (parceiroVO.asTimestamp("DTNASC") == null) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui Data de Nascimento preenchido.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		if (StringUtils.isEmpty(parceiroVO.asString("FAX"))) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui Celular preenchido.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO enderecoVO;
		enderecoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Endereco",
				parceiroVO.asBigDecimal("CODEND"));

		String nomeRua = "";
		// TIPO is prefixed with a space only when present. For example, "RUA" + "FLORES" gives
		// "RUA FLORES", and with no TIPO the result is just "FLORES".
		if (StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) {
			nomeRua = enderecoVO.asString("TIPO");
			nomeRua += " ";
		}
		nomeRua += enderecoVO.asString("NOMEEND");

		DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");

		DynamicVO bairroVO = parceiroVO.asDymamicVO("Bairro");

		DynamicVO complementoVO = parceiroVO.asDymamicVO("ComplementoParc");

		Telefone cel = getTelefone(parceiroVO.asString("FAX"));

		// This check runs after the address and related lookups, so a partner with no CNH still
		// costs one Endereco query before it is rejected. ComplementoParc must exist, or the
		// asString call fails before the message is built.
		if (StringUtils.isEmpty(complementoVO.asString("NROCNH"))) {
			throw new Exception(String.format(
					"Parceiro Motorista %s-%s não possui a CNH preenchida.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:mot=\"http://schemas.ipc.adm.br/efrete/motoristas\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/motoristas/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <mot:Gravar>");
		xmlBody.append("      <obj:GravarRequest>");
		xmlBody.append("        <obj1:Integrador>").append("YOUR_EFRETE_INTEGRATOR_ID")
				.append("</obj1:Integrador>");
		xmlBody.append("        <obj1:Versao>2</obj1:Versao>");
		// The token element is optional. When token is null the request relies on the integrator
		// id alone. This method writes Integrador before Token, while the vehicle request puts
		// Token first.
		if (token != null) {
			xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
		}
		xmlBody.append("        <obj:CPF>").append(parceiroVO.asString("CGC_CPF"))
				.append("</obj:CPF>");
		xmlBody.append("        <obj:Nome>")
				.append(removeCaracteres(parceiroVO.asString("NOMEPARC"))).append("</obj:Nome>");
		xmlBody.append("        <obj:CNH>").append(complementoVO.asString("NROCNH"))
				.append("</obj:CNH>");
		xmlBody.append("        <obj:DataNascimento>")
				.append(sdfNascimento.format(parceiroVO.asTimestamp("DTNASC")))
				.append("</obj:DataNascimento>");
		xmlBody.append("        <obj:NomeDeSolteiraDaMae>")
				.append(removeCaracteres(complementoVO.asString("MAE")))
				.append("</obj:NomeDeSolteiraDaMae>");
		xmlBody.append("        <obj:Endereco>");
		xmlBody.append("          <obj1:Bairro>")
				.append(removeCaracteres(bairroVO.asString("NOMEBAI"))).append("</obj1:Bairro>");
		xmlBody.append("          <obj1:Rua>").append(removeCaracteres(nomeRua)).append("</obj1:Rua>");
		// An empty street number is sent as "S/N" and not as an empty element.
		xmlBody.append("          <obj1:Numero>")
				.append(StringUtils.isEmpty(parceiroVO.asString("NUMEND")) ? "S/N"
						: removeCaracteres(parceiroVO.asString("NUMEND")))
				.append("</obj1:Numero>");
		// Complemento is omitted entirely when empty. Fixo further below works the same way, while
		// the cellphone is always sent.
		if (StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))) {
			xmlBody.append("          <obj1:Complemento>")
					.append(removeCaracteres(parceiroVO.asString("COMPLEMENTO")))
					.append("</obj1:Complemento>");
		}
		xmlBody.append("          <obj1:CEP>").append(parceiroVO.asString("CEP")).append("</obj1:CEP>");
		// A city without CODMUNFIS is sent as 0, not rejected.
		xmlBody.append("          <obj1:CodigoMunicipio>")
				.append(cidadeVO.asBigDecimalOrZero("CODMUNFIS")).append("</obj1:CodigoMunicipio>");
		xmlBody.append("        </obj:Endereco>");
		xmlBody.append("        <obj:Telefones>");
		xmlBody.append("          <obj1:Celular>");
		xmlBody.append("            <obj1:DDD>").append(cel.ddd).append("</obj1:DDD>");
		xmlBody.append("            <obj1:Numero>").append(cel.telefone).append("</obj1:Numero>");
		xmlBody.append("          </obj1:Celular>");
		if (StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
			Telefone tel = getTelefone(parceiroVO.asString("TELEFONE"));
			xmlBody.append("          <obj1:Fixo>");
			xmlBody.append("            <obj1:DDD>").append(tel.ddd).append("</obj1:DDD>");
			xmlBody.append("            <obj1:Numero>").append(tel.telefone)
					.append("</obj1:Numero>");
			xmlBody.append("          </obj1:Fixo>");
		}
		xmlBody.append("        </obj:Telefones>");
		xmlBody.append("      </obj:GravarRequest>");
		xmlBody.append("    </mot:Gravar>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		// The token is masked only in the copy written to the log. The request that is sent still
		// carries it. An empty token is not replaced, because replace("") would insert the mask
		// between every character.
		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			// the access token is masked in the logged request
			String xmlLog = StringUtils.isNotEmpty(token) ? xmlBody.toString().replace(token, "****")
					: xmlBody.toString();
			System.out.println("[Integracao e-Frete]Gravar Motorista Request: " + xmlLog);
		}

		String url;
		// Only "P" selects production. Any other value, including null, targets the development
		// host.
		if ("P".equals(configVO.asString("AMBIENTEEFRETE")))
			url = "https://sistema.efrete.com.br";
		else
			url = "https://dev.efrete.com.br";

		// The SOAPAction must match the Gravar operation of the motoristas namespace used in the
		// envelope.
		String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/MotoristasService.asmx",
				"http://schemas.ipc.adm.br/efrete/motoristas/Gravar", xmlBody.toString());

		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE")))
			System.out.println(
					"[Integracao e-Frete]Gravar Motorista Response: " + strRetorno);

		if (strRetorno != null) {
			// The reply's XML declaration is removed before parsing. Every ampersand is also
			// dropped, so entities such as &amp; do not survive, and any text in Sucesso, Codigo
			// or Mensagem loses that character.
			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			strRetorno = strRetorno.replaceAll("&", "");

			Document docResponse = null;
			try {
				docResponse = XMLUtils.buildDocumentFromString(strRetorno);
			} catch (Exception e) {
				e.printStackTrace();
				// A reply that is not parseable XML becomes a RuntimeException, while a SOAP-level
				// failure below is a checked Exception. Callers see the two differently.
				throw new RuntimeException(
						"Erro no retorno do serviço GravarMotorista. Não foi retornado um xml válido.", e);
			}

			Element rootResponse = docResponse.getRootElement();
			String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse,
					"//GravarResponse//Sucesso");
			// Anything other than a case-insensitive "true", including a missing Sucesso node,
			// counts as failure. The thrown message is "codigo-mensagem" and may read "null-null"
			// when the reply has no Excecao.
			if (!"true".equalsIgnoreCase(sucesso)) {
				String codigo = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//GravarResponse//Excecao//Codigo");
				String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//GravarResponse//Excecao//Mensagem");
				throw new Exception(codigo + "-" + mensagem);
			}
		} else {
			// A null reply means nothing came back, which is distinct from a reply that reports
			// failure.
			throw new Exception(String.format(
					"Falha ao gravar motorista %s-%s no e-Frete: Não foi retornado conteúdo.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
	}

	private void gravarVeiculo(DynamicVO configVO, DynamicVO veiculoVO, String token)
			throws Exception {
		DynamicVO cidadeEmplacamentoVO = veiculoVO.asDymamicVO("Cidade");

		// Codes outside the listed ones, and null, fall through to "NaoAplicavel".
		String strTipoRodado = "NaoAplicavel";
		String strTipoCarroceria = "NaoAplicavel";
		// 01 - Truck; 02 - Toco; 03 - Cavalo
		if ("01".equals(veiculoVO.asString("TIPOROD"))) {
			strTipoRodado = "Truck";
		} else if ("02".equals(veiculoVO.asString("TIPOROD"))) {
			strTipoRodado = "Toco";
		} else if ("03".equals(veiculoVO.asString("TIPOROD"))) {
			strTipoRodado = "Cavalo";
		}
		// 01 - Aberta; 02 - Fechada/Baú; 03 - Granelera; 04 - Porta Container;
		// 05 - Sider
		if ("01".equals(veiculoVO.asString("TIPOCAR"))) {
			strTipoCarroceria = "Aberta";
		} else if ("02".equals(veiculoVO.asString("TIPOCAR"))) {
			strTipoCarroceria = "FechadaOuBau";
		} else if ("03".equals(veiculoVO.asString("TIPOCAR"))) {
			strTipoCarroceria = "Granelera";
		} else if ("04".equals(veiculoVO.asString("TIPOCAR"))) {
			strTipoCarroceria = "PortaContainer";
		} else if ("05".equals(veiculoVO.asString("TIPOCAR"))) {
			strTipoCarroceria = "Sider";
		}

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:veic=\"http://schemas.ipc.adm.br/efrete/veiculos\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/veiculos/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <veic:Gravar>");
		xmlBody.append("      <obj:GravarRequest>");
		if (token != null) {
			xmlBody.append("        <obj1:Token>").append(token).append("</obj1:Token>");
		}
		xmlBody.append("        <obj1:Integrador>").append("YOUR_EFRETE_INTEGRATOR_ID")
				.append("</obj1:Integrador>");
		// The vehicle request declares Versao 1, while the driver request declares 2. Each must
		// match what its service expects.
		xmlBody.append("        <obj1:Versao>1</obj1:Versao>");
		xmlBody.append("        <obj:Veiculo>");
		xmlBody.append("          <obj:Placa>").append(veiculoVO.asString("PLACA"))
				.append("</obj:Placa>");
		// RENAVAM, CHASSIS and ANTT go out as empty elements when null. Numeric fields fall back
		// to 0.
		xmlBody.append("          <obj:Renavam>")
				.append(StringUtils.getNullAsEmpty(veiculoVO.asString("RENAVAM")))
				.append("</obj:Renavam>");
		xmlBody.append("          <obj:Chassi>")
				.append(StringUtils.getNullAsEmpty(veiculoVO.asString("CHASSIS")))
				.append("</obj:Chassi>");
		xmlBody.append("          <obj:RNTRC>")
				.append(StringUtils.getNullAsEmpty(veiculoVO.asString("ANTT"))).append("</obj:RNTRC>");
		xmlBody.append("          <obj:NumeroDeEixos>")
				.append(veiculoVO.asBigDecimalOrZero("NUMEIXOS")).append("</obj:NumeroDeEixos>");
		xmlBody.append("          <obj:CodigoMunicipio>")
				.append(cidadeEmplacamentoVO.asBigDecimalOrZero("CODMUNFIS"))
				.append("</obj:CodigoMunicipio>");
		xmlBody.append("          <obj:Marca>").append(removeCaracteres(getMarcaVei(veiculoVO))).append("</obj:Marca>");
		xmlBody.append("          <obj:Modelo>").append(removeCaracteres(getModeloVei(veiculoVO)))
				.append("</obj:Modelo>");
		xmlBody.append("          <obj:AnoFabricacao>")
				.append(veiculoVO.asBigDecimalOrZero("ANOFABRIC")).append("</obj:AnoFabricacao>");
		xmlBody.append("          <obj:AnoModelo>").append(veiculoVO.asBigDecimalOrZero("ANOMOD"))
				.append("</obj:AnoModelo>");
		xmlBody.append("          <obj:Cor>").append(removeCaracteres(veiculoVO.asString("COR")))
				.append("</obj:Cor>");
		xmlBody.append("          <obj:Tara>").append(veiculoVO.asBigDecimalOrZero("TARA"))
				.append("</obj:Tara>");
		xmlBody.append("          <obj:CapacidadeKg>").append(veiculoVO.asBigDecimalOrZero("PESOMAX"))
				.append("</obj:CapacidadeKg>");
		// The volume is truncated to an integer. For example, 45.9 is sent as 45.
		xmlBody.append("          <obj:CapacidadeM3>")
				.append(veiculoVO.asBigDecimalOrZero("M3MAX").intValue())
				.append("</obj:CapacidadeM3>");
		xmlBody.append("          <obj:TipoRodado>").append(removeCaracteres(strTipoRodado))
				.append("</obj:TipoRodado>");
		xmlBody.append("          <obj:TipoCarroceria>").append(removeCaracteres(strTipoCarroceria))
				.append("</obj:TipoCarroceria>");
		xmlBody.append("        </obj:Veiculo>");
		xmlBody.append("      </obj:GravarRequest>");
		xmlBody.append("    </veic:Gravar>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
			// the access token is masked in the logged request
			String xmlLog = StringUtils.isNotEmpty(token) ? xmlBody.toString().replace(token, "****")
					: xmlBody.toString();
			System.out.println("[Integracao e-Frete]Gravar Veiculo Request: " + xmlLog);
		}

		String url;
		if ("P".equals(configVO.asString("AMBIENTEEFRETE")))
			url = "https://sistema.efrete.com.br";
		else
			url = "https://dev.efrete.com.br";

		String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/VeiculosService.asmx",
				"http://schemas.ipc.adm.br/efrete/veiculos/Gravar", xmlBody.toString());

		if ("S".equals(configVO.asString("IMPXMLLOGEFRETE")))
			System.out.println("[Integracao e-Frete]Gravar Veiculo Response: " + strRetorno);

		if (strRetorno != null) {

			strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
			strRetorno = strRetorno.replaceAll("&", "");

			Document docResponse = null;
			try {
				docResponse = XMLUtils.buildDocumentFromString(strRetorno);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(
						"Erro no retorno do serviço GravarRequest. Não foi retornado um xml válido.", e);
			}

			Element rootResponse = docResponse.getRootElement();
			String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse,
					"//GravarResponse//Sucesso");
			// Unlike the driver path, only Mensagem is reported, so the error text carries no code
			// and may be just "null".
			if (!"true".equalsIgnoreCase(sucesso)) {
				String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse,
						"//GravarResponse//Excecao//Mensagem");
				throw new Exception(mensagem);
			}
		} else {
			throw new Exception(String.format(
					"Falha ao gravar veículo %s no e-Frete: Não foi retornado conteúdo.",
					veiculoVO.asString("PLACA")));
		}

	}
}
