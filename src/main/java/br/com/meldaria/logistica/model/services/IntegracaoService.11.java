package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {

    public void consultarValorPedagioPamcard() throws Exception {
        JapeSession.SessionHandle hnd =  null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // The signing engine is restarted and its session opened before any certificate is
            // loaded. The finally block always ends this session, even when validation throws.
            SanNFe.getInstance().setReStart();
            SanNFe.getInstance();
            SanNFeSession.init();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // When per-company configuration is on, configVO is replaced by the company's row.
            // Every later read then comes from that row, including CODEMP, CODEMPCERTIF,
            // TIPOENTREGAPAMCARD, AMBIENTE and IMPRIMIRXMLLOG. If several rows match, only the
            // first is used.
            if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp})
                );

                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }

                configVO = (DynamicVO) configsEmpresa.iterator().next();
            }

            if (configVO.asBigDecimal("CODEMP") == null) {
                throw new Exception("Não foi configurada a empresa que será utilizado nas integrações com a Pamcard. Verifique a tela de TMS->Configurações.");
            }

            BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
            // The column is probed first because configVO may be either the global row or the
            // per-company row, and the two may not share the same columns. When CODEMPCERTIF is
            // filled, it overrides CODEMP for the certificate and the contractor document.
            if (configVO.containsProperty("CODEMPCERTIF") && (configVO.asBigDecimal("CODEMPCERTIF") != null)) {
                codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
            }

            DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);

            String usarPontos = afretamentoVO.asString("USARPONTOSINTERMEDIARIOS");
            String idaEvolta = afretamentoVO.asString("PEDAGIOIDAVOLTA");
            if (StringUtils.isEmpty(idaEvolta)) {
                idaEvolta = "N";
            }

            DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", veiculoVO.asString("CODTIPRD"));

            Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{veiculoVO.asBigDecimal("CODVEICULO")})
            );
            if (composicoes.size() == 0) {
                throw new Exception(String.format("Não foi localizado a composição para o Veículo %s. Configure este veículo na tela Composição de Veículos antes.", veiculoVO.asBigDecimal("CODVEICULO")));
            }

            DynamicVO composicaoVO = composicoes.iterator().next();

            // Insertion order is kept, so the fields are sent in the same order they are put here.
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));

            // Only one vehicle is ever sent. With qtdVeiculos = 1 the keys become
            // "viagem.veiculo1.placa" and "viagem.veiculo1.rntrc".
            int qtdVeiculos = 1;

            fields.put("viagem.veiculo" + qtdVeiculos + ".placa", veiculoVO.asString("PLACA"));
            fields.put("viagem.veiculo" + qtdVeiculos + ".rntrc", veiculoVO.asString("ANTT"));

            fields.put("viagem.veiculo.qtde", String.valueOf(qtdVeiculos));

            // The composition's category wins over the wheel type's category. If both are empty,
            // the query is refused before any remote call.
            if (StringUtils.isNotEmpty(composicaoVO.asString("CODCATEGPAMCARD"))) {
                fields.put("viagem.veiculo.categoria", composicaoVO.asString("CODCATEGPAMCARD"));
            } else if (StringUtils.isNotEmpty(tipoRodadoVO.asString("CODCATEG"))) {
                fields.put("viagem.veiculo.categoria", tipoRodadoVO.asString("CODCATEG"));
            } else {
                throw new Exception("Não foi informado a 'Categoria do Veículo Pamcard' na Composição do Veículo.");
            }

            String codIbgeOrigem = null;
            String codIbgeDestino = null;
            String cepDestino = null;

            BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCREM");
            // The destination partner is read as zero when missing, while the origin partner stays
            // null. That is why the destination checks below compare with zero through
            // getValueOrZero, and the origin checks compare with null.
            BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");

            BigDecimal distanciaPercorrida = ordemCargaVO.asBigDecimalOrZero("DISTANCIA");

            // This matches CT-e headers of this load that are authorized (A/S) or whose operation
            // type is configured as 'ROT'. Every query that extends this clause must keep codEmp
            // and ordemCarga as its first two parameters.
            String strWhereBaseComposicao = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND " +
                    "(this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L')))) ";

            Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao, new Object[]{codEmp, ordemCarga}));

            // The load's own origin city takes precedence. A city whose CODMUNFIS is zero or less
            // counts as not found, and the manifest fallback is tried next.
            if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDORIGEM"))) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }

            // The document's CT-e start city is used only when exactly one document matches. With
            // several documents there is no single origin, so the method fails below instead.
            if ((codIbgeOrigem == null) && (composicaoManifesto.size() == 1)) {
                DynamicVO cabVO = composicaoManifesto.iterator().next();
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", cabVO.asBigDecimalOrZero("CODCIDINICTE"));
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }
            if (codIbgeOrigem == null) {
                throw new Exception("Não foi localizado a cidade de origem ou o campo 'Mun. domicílio fiscal' não foi configurado.");
            }
            if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDDESTINO"))) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeDestino = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }
            // Same rule as for the origin: the CT-e end city is used only when the manifest has
            // exactly one document.
            if ((codIbgeDestino == null) && (composicaoManifesto.size() == 1)) {
                DynamicVO cabVO = composicaoManifesto.iterator().next();
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", cabVO.asBigDecimalOrZero("CODCIDFIMCTE"));
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeDestino = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }
            if (codIbgeDestino == null) {
                throw new Exception("Não foi localizado a cidade de destino no manifesto ou o campo 'Mun. domicílio fiscal' não foi configurado.");
            }

            if (codParcOrigem == null) {
                // The origin partner is searched among documents whose consignee lives in the
                // origin city. Only if none is found is the remitter tried. The first match is
                // taken.
                Collection<DynamicVO> composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM")}));
                if (composicaoManifesto2.size() > 0) {
                    DynamicVO notaVO = composicaoManifesto2.iterator().next();
                    codParcOrigem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
                }
                if (codParcOrigem == null) {
                    composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM")}));
                    if (composicaoManifesto2.size() > 0) {
                        DynamicVO notaVO = composicaoManifesto2.iterator().next();
                        codParcOrigem = notaVO.asBigDecimal("CODPARCREMETENTE");
                    }
                }
            }

            // At this point no origin partner exists. The message names the city when the load has
            // one, so the user can see which city failed to match.
            if (codParcOrigem == null) {
                if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") == null) {
                    throw new Exception("Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem.");
                }
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
                throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. Por favor verifique o remetente ou a cidade de origem.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
            }

            DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcOrigem);
            String cepOrigem = parceiroRemetenteVO.asString("CEP");

            if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
                // The destination partner is searched first among redispatch partners in the
                // destination city, then among recipients. The first match is taken.
                Collection<DynamicVO> composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO")}));
                if (composicaoManifesto2.size() > 0) {
                    DynamicVO novaVO = composicaoManifesto2.iterator().next();
                    codParcDestino = novaVO.asBigDecimal("CODPARCREDESPACHO");
                }
                if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
                    composicaoManifesto2 = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO")}));
                    if (composicaoManifesto2.size() > 0) {
                        DynamicVO novaVO = composicaoManifesto2.iterator().next();
                        codParcDestino = novaVO.asBigDecimal("CODPARCDEST");
                    }
                }
            }

            if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
                if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") == null) {
                    throw new Exception("Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem.");
                }
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
                throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
            }

            DynamicVO parceiroDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDestino);
            cepDestino = parceiroDestinoVO.asString("CEP");

            // The distance comes from the load first, then from the route, then from the
            // origin/destination partner pair. intValue truncates, so 0.6 km counts as zero, moves
            // on to the next source, and is not sent if all sources give less than 1.
            if ((distanciaPercorrida.intValue() == 0) && (ordemCargaVO.asInt("CODROTA") > 0)) {
                DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));
                distanciaPercorrida = rotaVO.asBigDecimalOrZero("DISTANCIA");
            }

            if ((distanciaPercorrida.intValue() == 0) && (codParcOrigem != null) && (codParcDestino != null) ) {
                Collection<DynamicVO> distancias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RotaCarga", "this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[]{codParcOrigem, codParcDestino}));
                if (distancias.size() > 0) {
                    DynamicVO distanciaVO = distancias.iterator().next();
                    distanciaPercorrida = distanciaVO.asBigDecimalOrZero("DISTANCIA");
                }
            }
            
            // The distance key is left out entirely rather than sent as zero.
            if (distanciaPercorrida.intValue() > 0) {
                fields.put("viagem.distancia.km", distanciaPercorrida.toString());
            }

            // Routing defaults to "N" when the freight record leaves it empty, and round trip also
            // defaults to "N" above.
            fields.put("viagem.pedagio.roteirizar.tipo", "1");
            fields.put("viagem.pedagio.roteirizar", StringUtils.isEmpty(afretamentoVO.asString("ROTEIRIZAR")) ? "N" : afretamentoVO.asString("ROTEIRIZAR"));

            fields.put("viagem.origem.cidade.ibge", codIbgeOrigem);
            fields.put("viagem.origem.cidade.cep", cepOrigem);
            fields.put("viagem.destino.cidade.ibge", codIbgeDestino);
            fields.put("viagem.destino.cidade.cep", cepDestino);
            fields.put("viagem.pedagio.idavolta", idaEvolta);

            //Caso o service deva usar parceiros intermediários deve vir uma sequencia específica de entregas!
            if ("S".equals(usarPontos)) {
                // With "R", the stops are the cities of the route's delivery sequence, in
                // SEQUENCIA order. If the load has no route, no stop keys and no stop count are
                // sent.
                if ("R".equals(configVO.asString("TIPOENTREGAPAMCARD"))) {
                    if (ordemCargaVO.asInt("CODROTA") > 0) {
                        int qtdPontos = 0;
                        FinderWrapper finderPontos = new FinderWrapper("SequenciaEntrega", "this.CODROTA = ?", new Object[]{ordemCargaVO.asBigDecimal("CODROTA")});
                        finderPontos.setOrderBy("this.SEQUENCIA");
                        Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderPontos);
                        for (DynamicVO sequenciaVO : sequenciaEntrega) {
                            qtdPontos++;
                            DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", sequenciaVO.asBigDecimal("CODCID"));
                            if (StringUtils.isNotEmpty(cidadeVO.asString("CEPCID"))) {
                                fields.put("viagem.ponto" + qtdPontos + ".cidade.cep", cidadeVO.asString("CEPCID"));
                            }
                            fields.put("viagem.ponto" + qtdPontos + ".cidade.nome", cidadeVO.asString("NOMECID"));
                            fields.put("viagem.ponto" + qtdPontos + ".estado.nome", cidadeVO.asString("UnidadeFederativa.DESCRICAO"));
                            fields.put("viagem.ponto" + qtdPontos + ".pais.nome", cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
                            fields.put("viagem.ponto" + qtdPontos + ".cidade.ibge", StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS")));
                            // Coordinates are sent only for payment form "T", and only when both
                            // latitude and longitude are filled.
                            if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) && StringUtils.isNotEmpty(cidadeVO.asString("LONGITUDE")) && StringUtils.isNotEmpty(cidadeVO.asString("LATITUDE"))) {
                                fields.put("viagem.ponto" + qtdPontos + ".cidade.latitude", cidadeVO.asString("LATITUDE"));
                                fields.put("viagem.ponto" + qtdPontos + ".cidade.longitude", cidadeVO.asString("LONGITUDE"));
                            }
                        }
                        // The count equals the last index used, so the receiver reads ponto1 to
                        // pontoN.
                        fields.put("viagem.ponto.qtde", String.valueOf(qtdPontos));
                    }
                } else if ("N".equals(configVO.asString("TIPOENTREGAPAMCARD"))) {
                    int qtdPontos = 0;

                    FinderWrapper finderEntregas = new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[]{ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")});
                    finderEntregas.setOrderBy("SEQENTREGA");
                    Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderEntregas);

                    Collection<BigDecimal> parceirosIncluidos = new ArrayList<BigDecimal>();

                    for (DynamicVO notaVO : sequenciaEntrega) {
                        if (!parceirosIncluidos.contains(notaVO.asBigDecimal("CODPARCDEST"))) {
                            parceirosIncluidos.add(notaVO.asBigDecimal("CODPARCDEST"));
                            qtdPontos++;
                            DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));
                            DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");

                            fields.put("viagem.ponto" + qtdPontos + ".cidade.cep", parceiroVO.asString("CEP"));
                            fields.put("viagem.ponto" + qtdPontos + ".cidade.nome", cidadeVO.asString("NOMECID"));
                            fields.put("viagem.ponto" + qtdPontos + ".estado.nome", cidadeVO.asString("UnidadeFederativa.DESCRICAO"));
                            fields.put("viagem.ponto" + qtdPontos + ".pais.nome", cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
                            fields.put("viagem.ponto" + qtdPontos + ".cidade.ibge", StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS")));

                            if ("T".equals(afretamentoVO.asString("FORMAPGTOPEDAGIO")) && StringUtils.isNotEmpty(parceiroVO.asString("LONGITUDE")) && StringUtils.isNotEmpty(parceiroVO.asString("LATITUDE"))) {
                                fields.put("viagem.ponto" + qtdPontos + ".cidade.latitude", parceiroVO.asString("LATITUDE"));
                                fields.put("viagem.ponto" + qtdPontos + ".cidade.longitude", parceiroVO.asString("LONGITUDE"));
                            }
                        }
                    }
                    fields.put("viagem.ponto.qtde", String.valueOf(qtdPontos));
                }
            }

            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
            xmlBody.append("   <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <web:execute>");
            xmlBody.append("            <arg0>");
            xmlBody.append("                <context>Router</context>");
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // Valores vindos do cadastro são escapados para não quebrar o XML enviado
                String fieldValue = field.getValue();
                if (fieldValue != null) {
                    // The ampersand is replaced first so the entities added afterwards are not
                    // escaped a second time.
                    fieldValue = fieldValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                }
                xmlBody.append("            <fields>");
                xmlBody.append("                <key>").append(field.getKey()).append("</key>");
                xmlBody.append("                <value>").append(fieldValue).append("</value>");
                xmlBody.append("            </fields>");
            }
            xmlBody.append("            </arg0>");
            xmlBody.append("        </web:execute>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Envio Router: " + xmlBody.toString());
            }

            // This loads the certificate of the company chosen above, identified by its CGC. It
            // must run after SanNFeSession.init and before the HTTP call, so the request goes out
            // under that company's certificate.
            AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));

            // This is set on the current signing session right before the client is created, so
            // the HTTPS call runs with this session's settings.
            SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");
            HttpClient hc = new HttpClient();

            // AMBIENTE "P" selects the production endpoint. Any other value, including empty,
            // selects pre-production.
            PostMethod post = new PostMethod("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional" : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional");
            post.addRequestHeader("Cache-Control", "no-cache");
            post.addRequestHeader("Pragma", "no-cache");
            post.addRequestHeader("SOAPAction", "");

            post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
            Document docResponse = null;
            int result = 0;

            // Transport failures are rethrown with only their message, so the user sees one plain
            // error.
            try {
                result = hc.executeMethod(post);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
            }

            // The body is read before the status check, so the log also shows the responses of
            // failed calls.
            String responseSoap = post.getResponseBodyAsString();

            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Retorno Router: " + responseSoap);
            }

            // Any status other than 200 is reported with its code, and the body is not parsed.
            if (result != HttpStatus.SC_OK) {
                throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
            } else {
                try {
                    docResponse = XMLUtils.buildDocumentFromString(responseSoap);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
                }
            }

            Element rootResponse = docResponse.getRootElement();
            // Each returned key/value pair is collected into a map. If a key repeats, the last
            // value wins.
            Collection<Element> fieldsElem = (Collection<Element>) XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");
            Map<String, String> fieldsKey = new HashMap<String, String>();
            for (Element fieldElem : fieldsElem) {
                fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
            }

            String descricao = fieldsKey.get("mensagem.descricao");
            String codigo = fieldsKey.get("mensagem.codigo");


            StringBuffer msgRetorno = new StringBuffer();
            // Code "0" means success. The toll value is returned to the caller as the vlrPedagio
            // attribute, and the message asks the user whether to update. Any other code returns
            // only the service's description.
            if("0".equals(codigo)){
                msgRetorno.append("Distância: " + fieldsKey.get("viagem.pedagio.km")).append("\n");
                msgRetorno.append("Valor do Pedágio: " + fieldsKey.get("viagem.pedagio.valor"));
                msgRetorno.append("\n\nDeseja atualizar?");
                XMLUtils.addAttributeElement(ctx.getBodyElement(), "vlrPedagio", fieldsKey.get("viagem.pedagio.valor"));
            }else{
                msgRetorno.append("Não foi possível consultar o valor do pedágio.\n\n");
                msgRetorno.append(descricao);
            }
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno.toString());
        }finally {
            SanNFeSession.end();
            JapeSession.close(hnd);
        }
    }
}
