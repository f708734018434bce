/*
 * Stand-in for the providers' web services that the add-on calls at fixed https URLs: Repom,
 * SemParar (viafacil), Pamcard (roadcard), SigaFácil (unik), e-Frete, Target (transportesbra),
 * PagBem and the cargo-insurance "averbação" (averba). One HTTPS server on 127.0.0.1:443, and on
 * 127.0.0.1:9443 for the one URL that names that port (apphom.viafacil.com.br:9443), answers each
 * registered operation, computing its reply from the request. The code's URLs stay as written: the
 * JVM runs with -Djdk.net.hosts.file=stubs/hosts (every provider host and localhost -> 127.0.0.1)
 * and -Djavax.net.ssl.trustStore=stubs/provedor/teste.jks -Djavax.net.ssl.trustStorePassword=changeit.
 * Binding port 443 needs root (or CAP_NET_BIND_SERVICE); the runner and CI run as root.
 *
 * Adding an operation: one line in the static block below plus the handler method (see Repom):
 *     soap("/caminho/da/url.asmx", "NomeDaOperacao", Provedor::nomeDaOperacao);   // SOAP
 *     rest("POST", "/v1/recurso/acao", Provedor::nomeDaOperacao);                  // REST/JSON
 * A SOAP operation is found by the URL path (case-insensitive) and by its SOAPAction: the whole
 * header, its last segment after '/' or '#', the SOAP 1.2 content-type action, or else the local
 * name of the SOAP body's first element. Host names are not part of the key: production and
 * homologation URLs of one provider reach the same handler (Requisicao.getHost() tells them apart).
 *
 * The keystore stubs/provedor/teste.jks (password changeit) is the server's key store and the
 * JVM's trust store. It was made from the repository root with:
 *   HOSTS=$(grep -rhoE 'https://[^/"]+' src/main/java | sed -e 's#https://##' -e 's#:.*##' | sort -u)
 *   SAN=$(for h in localhost $HOSTS; do printf 'dns:%s,' $h; done)ip:127.0.0.1
 *   keytool -genkeypair -storetype JKS -keystore stubs/provedor/teste.jks -storepass changeit -keypass changeit \
 *       -alias provedores -keyalg RSA -keysize 2048 -validity 9999 \
 *       -dname "CN=localhost, OU=stand-in, O=logistica" -ext "SAN=$SAN"
 *   keytool -exportcert -keystore stubs/provedor/teste.jks -storepass changeit -alias provedores -rfc -file /tmp/prov.pem
 *   keytool -importcert -noprompt -storetype JKS -keystore stubs/provedor/teste.jks -storepass changeit \
 *       -alias provedores-confiavel -file /tmp/prov.pem
 * and stubs/hosts holds "127.0.0.1 localhost" plus one "127.0.0.1 HOST" line per host of $HOSTS.
 * When the code names a new provider host, add it to both (re-run the commands above).
 */
package standin.provedor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorProvedores {

    /** One provider operation: computes its reply from the request. */
    public interface Operacao {
        Resposta atender(Requisicao req) throws Exception;
    }

    public static final String ENDERECO = "127.0.0.1";
    public static final int[] PORTAS = {443, 9443};

    private static final Map<String, Operacao> OPERACOES = new ConcurrentHashMap<String, Operacao>();
    private static final Map<String, AtomicLong> CONTADORES = new ConcurrentHashMap<String, AtomicLong>();
    private static final List<HttpsServer> SERVIDORES = new ArrayList<HttpsServer>();
    private static ExecutorService executor;

    static {
        // Repom (www / qa.repom.com.br)
        soap("/repomintegracaows/integracao/integracao.asmx", "ConsultaOperacoes", Repom::consultaOperacoes);
        // Repom Conciliação (IntegracaoRepomJob)
        soap("/repomWS/Conciliacao.asmx", "EmiteFinanceiro", RepomConciliacao::emiteFinanceiro);
        soap("/repomWS/Conciliacao.asmx", "EmiteContabil", RepomConciliacao::emiteContabil);
        // Repom: routes, tolls and the ANTT check of a vehicle composition
        soap("/repomintegracaows/integracao/integracao.asmx", "SolicitaRoteiro", Repom::solicitaRoteiro);
        soap("/repomintegracaows/integracao/integracao.asmx", "ConsultaRoteiros", Repom::consultaRoteiros);
        soap("/repomintegracaows/integracao/integracao.asmx", "RoteiroValorTotalVPRs", Repom::roteiroValorTotalVPRs);
        soap("/repomintegracaows/integracao/integracao.asmx", "IntegraDadosCadastroNacionalANTT", Repom::integraDadosCadastroNacionalANTT);
        // Repom: the freight-contract life cycle (Expedição and Integração)
        soap("/repomws/expedicao.asmx", "ValidaAberturaContrato", RepomExpedicao::validaAberturaContrato);
        soap("/repomws/expedicao.asmx", "EmiteContrato", RepomExpedicao::emiteContrato);
        soap("/repomws/expedicao.asmx", "CancelaContrato", RepomExpedicao::cancelaContrato);
        soap("/repomintegracaows/integracao/integracao.asmx", "InterrompeContrato", RepomExpedicao::interrompeContrato);
        soap("/repomintegracaows/integracao/integracao.asmx", "AutorizaPagamento", RepomExpedicao::autorizaPagamento);
        soap("/repomintegracaows/integracao/integracao.asmx", "IncluiMovimento", RepomExpedicao::incluiMovimento);
        soap("/repomintegracaows/integracao/integracao.asmx", "QuitaContrato", RepomExpedicao::quitaContrato);
        // SemParar (apphom.viafacil.com.br:9443 / app.viafacil.com.br)
        soap("/wsvp/ValePedagio", "autenticarUsuario", SemParar::autenticarUsuario);
        soap("/wsvp/ValePedagio", "obterCustoRota", SemParar::obterCustoRota);
        soap("/wsvp/ValePedagio", "comprarViagem", SemParar::comprarViagem);
        soap("/wsvp/ValePedagio", "cancelarViagem", SemParar::cancelarViagem);
        soap("/wsvp/ValePedagio", "listarRotas", SemParar::listarRotas);
        soap("/wsvp/ValePedagio", "obterReciboViagem", SemParar::obterReciboViagem);
        // Target (dev. / www.transportesbra.com.br)
        soap("/frete/TMS/FreteService.svc", "ListarRotas", Target::listarRotas);
        soap("/frete/TMS/FreteService.svc", "ObterCustoRota", Target::obterCustoRota);
        soap("/frete/TMS/FreteService.svc", "CadastrarRoteiro", Target::cadastrarRoteiro);
        soap("/frete/TMS/FreteService.svc", "ConsultarSituacaoTransportadorAntt", Target::consultarSituacaoTransportadorAntt);
        soap("/frete/TMS/FreteService.svc", "CadastrarAtualizarTransportador", Target::cadastrarAtualizarTransportador);
        soap("/frete/TMS/FreteService.svc", "CadastrarAtualizarMotorista", Target::cadastrarAtualizarMotorista);
        soap("/frete/TMS/FreteService.svc", "CadastrarAtualizarParticipante", Target::cadastrarAtualizarParticipante);
        soap("/frete/TMS/FreteService.svc", "ComprarPedagioAvulso", Target::comprarPedagioAvulso);
        soap("/frete/TMS/FreteService.svc", "ConfirmarPedagioTAG", Target::confirmarPedagioTAG);
        soap("/frete/TMS/FreteService.svc", "EmitirDocumento", Target::emitirDocumento);
        soap("/frete/TMS/FreteService.svc", "CancelarCompraValePedagio", Target::cancelarCompraValePedagio);
        soap("/frete/TMS/FreteService.svc", "CadastrarAtualizarOperacaoTransporte", Target::cadastrarAtualizarOperacaoTransporte);
        soap("/frete/TMS/FreteService.svc", "DeclararOperacaoTransporte", Target::declararOperacaoTransporte);
        soap("/frete/TMS/FreteService.svc", "CancelarOperacaoTransporte", Target::cancelarOperacaoTransporte);
        soap("/frete/TMS/FreteService.svc", "EncerrarOperacaoTransporte", Target::encerrarOperacaoTransporte);
        soap("/frete/TMS/FreteService.svc", "FinalizarOperacaoTransporte", Target::finalizarOperacaoTransporte);
        soap("/targetservices/target/tms/TMSService.svc/soap", "AnularOperacao", Target::anularOperacao);
        // PagBem (api-homologacao. / api.pagbem.com.br)
        rest("POST", "/v1/tags/consultar", PagBem::consultarTags);
        rest("POST", "/v1/roteiros/pesquisar", PagBem::pesquisarRoteiros);
        rest("POST", "/v1/roteiros/criar", PagBem::criarRoteiro);
        rest("POST", "/v1/pedagio/calcular", PagBem::calcularPedagio);
        rest("POST", "/v1/motoristas/complemento", PagBem::complementarMotorista);
        rest("POST", "/v1/viagens/carregamento", PagBem::carregamento);
        rest("POST", "/v1/viagens/pedagio", PagBem::viagemPedagio);
        rest("POST", "/v1/viagens/cancelar", PagBem::cancelarViagem);
        rest("POST", "/v1/viagens/quitacao", PagBem::quitacao);
        // SigaFácil (wsfrete.unik.com.br / wsfrete.pp.unik.com.br)
        soap("/WSFrete_Unik/WSFreteUnik", "gerarToken", SigaFacil::gerarToken);
        soap("/WSFrete_Unik/WSFreteUnik", "getTransportador", SigaFacil::getTransportador);
        soap("/WSFrete_Unik/WSFreteUnik", "integrarTransportador", SigaFacil::integrarTransportador);
        soap("/WSFrete_Unik/WSFreteUnik", "validaMotorista", SigaFacil::validaMotorista);
        soap("/WSFrete_Unik/WSFreteUnik", "integrarMotorista", SigaFacil::integrarMotorista);
        soap("/WSFrete_Unik/WSFreteUnik", "consultaCartao", SigaFacil::consultaCartao);
        soap("/WSFrete_Unik/WSFreteUnik", "validarTransportador", SigaFacil::validarTransportador);
        soap("/WSFrete_Unik/WSFreteUnik", "carregarViagemCTRC", SigaFacil::carregarViagemCTRC);
        soap("/WSFrete_Unik/WSFreteUnik", "confirmarCarregamento", SigaFacil::confirmarCarregamento);
        soap("/WSFrete_Unik/WSFreteUnik", "cancelamento", SigaFacil::cancelamento);
        // e-Frete (sistema.efrete.com.br / dev.efrete.com.br)
        soap("/Services/LogonService.asmx", "Login", Efrete::login);
        soap("/Services/LogonService.asmx", "Logout", Efrete::logout);
        soap("/Services/ProprietariosService.asmx", "Gravar", Efrete::gravarProprietario);
        soap("/Services/MotoristasService.asmx", "Gravar", Efrete::gravarMotorista);
        soap("/Services/VeiculosService.asmx", "Gravar", Efrete::gravarVeiculo);
        soap("/Services/PefService.asmx", "AdicionarOperacaoTransporte", Efrete::adicionarOperacaoTransporte);
        soap("/Services/PefService.asmx", "CancelarOperacaoTransporte", Efrete::cancelarOperacaoTransporte);
        soap("/Services/PefService.asmx", "EncerrarOperacaoTransporte", Efrete::encerrarOperacaoTransporte);
        soap("/Services/PefService.asmx", "RegistrarQuantidadeDaMercadoriaNoDesembarque", Efrete::registrarQuantidadeDaMercadoriaNoDesembarque);
        soap("/Services/ValePedagioParceiroService.asmx", "ConsultarPedagiosV2", Efrete::consultarPedagiosV2);
        soap("/Services/ValePedagioParceiroService.asmx", "AdicionarValePedagioV2", Efrete::adicionarValePedagioV2);
        soap("/Services/ValePedagioParceiroService.asmx", "ObterReciboPdf", Efrete::obterReciboPdf);
        soap("/Services/ValePedagioParceiroService.asmx", "CancelarValePedagio", Efrete::cancelarValePedagio);
        // Pamcard (www / preproducao.roadcard.com.br): one operation, execute, for every context
        soap("/sistemapamcard/services/WSTransacional", "execute", Pamcard::execute);
        // Averbação (webserver.averba.com.br)
        soap("/20/index.soap", "averbaCTe20", Averbacao::averbaCTe);
        soap("/20/index.soap", "declaraMDFe", Averbacao::declaraMDFe);
    }

    private ServidorProvedores() {
    }

    /**
     * Starts the server once per JVM (later calls do nothing). Its threads are daemons, so they
     * never keep the JVM alive.
     */
    public static synchronized void iniciar() {
        if (!SERVIDORES.isEmpty()) {
            return;
        }
        // Without the hosts file the code's provider URLs would resolve to the real providers.
        if (System.getProperty("jdk.net.hosts.file") == null) {
            throw new IllegalStateException("O stand-in dos provedores exige -Djdk.net.hosts.file=stubs/hosts"
                    + " (e -Djavax.net.ssl.trustStore=stubs/provedor/teste.jks -Djavax.net.ssl.trustStorePassword=changeit).");
        }
        final SSLContext ssl = contextoSsl();
        final Exception[] falha = new Exception[1];
        // The JDK server's dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread inicio = new Thread(new Runnable() {
            public void run() {
                try {
                    executor = Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "provedor-standin");
                        t.setDaemon(true);
                        return t;
                    });
                    for (int porta : PORTAS) {
                        HttpsServer servidor;
                        try {
                            servidor = HttpsServer.create(new InetSocketAddress(ENDERECO, porta), 50);
                        } catch (Exception e) {
                            throw new IllegalStateException("Não foi possível abrir " + ENDERECO + ":" + porta
                                    + " para o stand-in dos provedores (a porta 443 exige root; a porta já está em uso?): " + e, e);
                        }
                        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
                        servidor.createContext("/", ServidorProvedores::atender);
                        servidor.setExecutor(executor);
                        servidor.start();
                        SERVIDORES.add(servidor);
                    }
                } catch (Exception e) {
                    falha[0] = e;
                }
            }
        }, "provedor-standin-inicio");
        inicio.setDaemon(true);
        inicio.start();
        try {
            inicio.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (falha[0] != null) {
            parar();
            throw falha[0] instanceof RuntimeException ? (RuntimeException) falha[0] : new IllegalStateException(falha[0]);
        }
    }

    /** Stops the server (a later iniciar() starts it again). Counters and registrations stay. */
    public static synchronized void parar() {
        for (HttpsServer servidor : SERVIDORES) {
            servidor.stop(0);
        }
        SERVIDORES.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Registers a SOAP operation under the URL path and its action name (see the top comment). */
    public static void soap(String caminho, String acao, Operacao operacao) {
        OPERACOES.put(chaveSoap(caminho, acao), operacao);
    }

    /** Registers a plain HTTP operation (JSON, form, GET) under the method and the URL path. */
    public static void rest(String metodo, String caminho, Operacao operacao) {
        OPERACOES.put(chaveRest(metodo, caminho), operacao);
    }

    /** Next value (1, 2, ...) of a named counter: ids, contracts, receipts. */
    public static long proximo(String contador) {
        return CONTADORES.computeIfAbsent(contador, c -> new AtomicLong()).incrementAndGet();
    }

    private static String chaveSoap(String caminho, String acao) {
        return "SOAP " + caminho.toLowerCase() + " " + acao;
    }

    private static String chaveRest(String metodo, String caminho) {
        return metodo.toUpperCase() + " " + caminho.toLowerCase();
    }

    private static Operacao localizar(Requisicao req) {
        if (req.isSoap()) {
            for (String acao : req.getAcoesSoap()) {
                Operacao operacao = OPERACOES.get(chaveSoap(req.getCaminho(), acao));
                if (operacao != null) {
                    return operacao;
                }
            }
        }
        return OPERACOES.get(chaveRest(req.getMetodo(), req.getCaminho()));
    }

    private static void atender(HttpExchange troca) {
        try {
            Requisicao req = new Requisicao(troca);
            Resposta resposta;
            Operacao operacao = localizar(req);
            if (operacao == null) {
                String mensagem = "Operação não atendida pelo stand-in dos provedores: " + req.getMetodo() + " " + req.getHost()
                        + req.getCaminho() + (req.isSoap() ? " " + req.getAcoesSoap() : "");
                System.err.println(mensagem);
                resposta = req.isSoap() ? Resposta.soapFalha(req, mensagem) : Resposta.texto(404, mensagem);
            } else {
                try {
                    resposta = operacao.atender(req);
                } catch (Exception e) {
                    e.printStackTrace();
                    String mensagem = "Erro no stand-in dos provedores: " + e;
                    resposta = req.isSoap() ? Resposta.soapFalha(req, mensagem) : Resposta.texto(500, mensagem);
                }
            }
            byte[] corpo = resposta.getCorpo().getBytes("UTF-8");
            troca.getResponseHeaders().set("Content-Type", resposta.getTipo());
            troca.sendResponseHeaders(resposta.getStatus(), corpo.length == 0 ? -1 : corpo.length);
            if (corpo.length > 0) {
                OutputStream os = troca.getResponseBody();
                os.write(corpo);
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            troca.close();
        }
    }

    /**
     * The key store: system property logistica.provedor.keystore, default stubs/provedor/teste.jks
     * (relative to the working directory, the repository root), password changeit.
     */
    private static SSLContext contextoSsl() {
        String arquivo = System.getProperty("logistica.provedor.keystore", "stubs/provedor/teste.jks");
        char[] senha = System.getProperty("logistica.provedor.keystore.senha", "changeit").toCharArray();
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(arquivo);
            try {
                ks.load(in, senha);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, senha);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível carregar o keystore do stand-in dos provedores " + arquivo + ": " + e, e);
        }
    }
}
