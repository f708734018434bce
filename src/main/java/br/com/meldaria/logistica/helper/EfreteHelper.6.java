package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class EfreteHelper {

	private void baixarAdiantamento(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final BigDecimal usuarioLogado,
			final DynamicVO configVO) throws Exception {
		
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				try {					
					Timestamp dtBaixa = TimeUtils.getNow();
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
					DynamicVO finVO = (DynamicVO) persistent.getValueObject();
					if(configVO.asBigDecimal("CODTIPTITEFRETE") != null) {
						finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITEFRETE"));
					}
					if(configVO.asBigDecimal("CODCTABCOINTEFRETE") != null) {
						DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",  new Object[] { configVO.asBigDecimal("CODCTABCOINTEFRETE") });
						finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
						finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
					}
					persistent.setValueObject((EntityVO) finVO);
					
					BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
					DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
					
					if(configVO.asBigDecimal("CODTIPOPERBADIANT") != null) {
						DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
						dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERBADIANT"));
					}
					
					helper.baixar(dadosBaixa);
				} finally {
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
				}
			}			
		});
	}
	
	
	private String getMarcaVei(DynamicVO veiculoVO) throws Exception {
		String marca = null;
		
		if(veiculoVO.asBigDecimal("CODMARCAVEI") != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO marcaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TmsMarcaVeiculo", veiculoVO.asBigDecimal("CODMARCAVEI"));
			marca = marcaVO.asString("DESCRICAO");
		}
		
		return StringUtils.getNullAsEmpty(marca);
	}
	
	
	private String getModeloVei(DynamicVO veiculoVO) throws Exception {
		String modelo = null;
		
		if(veiculoVO.asBigDecimal("CODMODELOVEI") != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO modeloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TmsModeloVeiculo", veiculoVO.asBigDecimal("CODMODELOVEI"));
			modelo = modeloVO.asString("DESCRICAO");
		}
		
		return StringUtils.getNullAsEmpty(modelo);
	}
	
	
	private String sendSoapRequest(String strUrl, String soapAction, String xmlBody) throws Exception {
		HttpsURLConnection conn = null;
		BufferedReader reader = null;
		DataOutputStream dos = null;
		String responseSoap;
		
		try {
			URL url = new URL(strUrl);
			conn = (HttpsURLConnection) url.openConnection();
			
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setConnectTimeout(10000);
			
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("Content-Length", String.valueOf(xmlBody.getBytes("UTF-8").length));
			conn.connect();

			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(xmlBody);
			dos.flush();
			
			int statusHttp = conn.getResponseCode();
			if (statusHttp != 200) {
				throw new Exception(String.format("Não foi possível conectar ao serviço do e-Frete. Código %d, mensagem '%s'.", statusHttp, conn.getResponseMessage()));
			}
			
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer body = new StringBuffer();
			String input;
			while ((input = reader.readLine()) != null) {
				body.append(input);
			}
			responseSoap = body.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Erro na chamada ao e-Frete: " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return responseSoap;
	}
	
	
	public static String removeCaracteres(String valor) {
		String result = "";
		if(StringUtils.isNotEmpty(valor)) {
			result = valor.replaceAll("<", "");
			result = result.replaceAll(">", "");
			result = result.replaceAll("&", "E");
			result = StringUtils.replaceAccentuatedChars(result);
		}
		return result;
	}
	
	
	private void disableSSL() throws Exception {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {return null;}
			@Override
			public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {}
			@Override
			public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {}
		} };
		
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}


	private String literalToChar(String xml) {
		String xmlRetorno = "";
		xmlRetorno = xml.replaceAll("&quot;","\"");
		xmlRetorno = xmlRetorno.replaceAll("&amp;","&");
		xmlRetorno = xmlRetorno.replaceAll("&lt;","<");
		xmlRetorno = xmlRetorno.replaceAll("&gt;",">");
		return xmlRetorno;
	}
	
	
	private Telefone getTelefone(String telefoneOriginal) throws Exception {
		String telefone = StringUtils.getNullAsEmpty(telefoneOriginal).trim();
		telefone = telefone.replaceAll("[^0-9]", "");
			
		String novoTelefone = "0";
		String ddd = "0";
		
		if (telefone.length() > 1) {
			while(telefone.startsWith("0")){
				telefone = telefone.substring(1,  telefone.length()) ;
			}
			
			// drops the country code 55 when the number carries it
			if(telefone.startsWith("55")){
				if( telefone.length() > 11){
					telefone = telefone.substring(2);
				}
			}
			
			if (telefone.length() == 11) {
				ddd = telefone.substring(0, 2);
				novoTelefone = telefone.substring(2, 11);
			} else if (telefone.length() == 10) {
				ddd = telefone.substring(0, 2);
				novoTelefone = telefone.substring(2, 10);
			} else if (telefone.length() == 9) {
				novoTelefone = telefone.substring(0, 9);
			} else if (telefone.length() == 8) {
				novoTelefone = telefone.substring(0, 8);
			} else {
				novoTelefone = telefone;
			}
		}
		
		Telefone telefoneObj = null;
		try {
			int dddInt = Integer.valueOf(ddd).intValue();
			int telefoneInt = Integer.valueOf(novoTelefone).intValue();
			telefoneObj = new Telefone(dddInt, telefoneInt);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[EfreteHelper]" + telefoneOriginal);
			throw new Exception("Não foi possível separar o ddd e o número do telefone para o número: " + telefoneOriginal);
		}
		return telefoneObj;
	}
	
	
	private static class Telefone {
		int ddd;
		int telefone;
		
		Telefone(int ddd, int telefone) {
			this.ddd = ddd;
			this.telefone = telefone;
		}
	}
}
