package standin;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.output.TeeOutputStream;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import standin.provedor.ServidorProvedores;

/**
 * Stands in for the part of the host that loads the add-on and calls it: creates its service and job
 * beans as the EJB container does, saves records through the EntityFacade as a screen does (so the
 * registered listeners run), opens its screen helpers and CRUD listeners, and makes its public
 * static calls. One command a run; stubs/run starts it. Each command returns the text it prints.
 */
public class Host {

    static final String USO = "Uso: stubs/run COMANDO\n"
            + "  init                              cria o banco e carrega a DDL\n"
            + "  sql ARQUIVO                       executa o arquivo SQL\n"
            + "  service Bean.metodo ARQUIVO [CHAVE=ENVIADO...]\n"
            + "                                    chama o serviço com a requisição do arquivo (e os\n"
            + "                                    arquivos enviados na sessão, sob as chaves)\n"
            + "  job NOME                          executa o onSchedule do job\n"
            + "  save ENTIDADE CAMPO=VALOR...      inclui ou altera um registro\n"
            + "  delete ENTIDADE CHAVE...          remove um registro\n"
            + "  copy ENTIDADE CHAVE... [CAMPO=VALOR...]\n"
            + "                                    duplica um registro, como o botão Duplicar da tela\n"
            + "  form HELPER ENTIDADE              abre a tela com o helper\n"
            + "  load ENTIDADE CHAVE...            carrega um registro pelo crudlistener\n"
            + "  call Classe.metodo ARGUMENTOS...  faz uma chamada pública estática";

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, utf8());
        int saida = 0;
        try {
            out.println(executar(args));
        } catch (Throwable t) {
            out.println("Erro: " + mensagemErro(t));
            saida = 1;
        }
        out.flush();
        System.exit(saida);
    }

    private static String utf8() {
        return StandardCharsets.UTF_8.name();
    }

    /** Executa um comando do host e devolve o texto que ele imprime. */
    public static String executar(String... args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException(USO);
        }
        String[] resto = Arrays.copyOfRange(args, 1, args.length);
        switch (args[0]) {
            case "init":
                return Banco.init();
            case "sql":
                exigir(resto, 1);
                return Banco.sql(arquivo(resto[0]));
            case "service":
                exigir(resto, 2);
                return service(resto[0], arquivo(resto[1]), Arrays.copyOfRange(resto, 2, resto.length));
            case "job":
                exigir(resto, 1);
                return job(resto[0]);
            case "save":
                exigir(resto, 1);
                return Gravacao.save(resto[0], Arrays.copyOfRange(resto, 1, resto.length));
            case "delete":
                exigir(resto, 2);
                return Gravacao.delete(resto[0], Arrays.copyOfRange(resto, 1, resto.length));
            case "copy":
                exigir(resto, 2);
                return Gravacao.copy(resto[0], Arrays.copyOfRange(resto, 1, resto.length));
            case "form":
                exigir(resto, 2);
                return form(resto[0], resto[1]);
            case "load":
                exigir(resto, 2);
                return load(resto[0], Arrays.copyOfRange(resto, 1, resto.length));
            case "call":
                exigir(resto, 1);
                return call(resto[0], Arrays.copyOfRange(resto, 1, resto.length));
            default:
                throw new IllegalArgumentException("Comando desconhecido: " + args[0] + "\n" + USO);
        }
    }

    private static void exigir(String[] args, int quantos) {
        if (args.length < quantos) {
            throw new IllegalArgumentException(USO);
        }
    }

    /** Um caminho dado na linha de comando, relativo à pasta de onde stubs/run foi chamado. */
    private static Path arquivo(String nome) {
        return Paths.get(System.getProperty("standin.pasta", "")).resolve(nome);
    }

    /** A mensagem que o host mostraria: a mais interna não vazia, em texto simples. */
    public static String mensagemErro(Throwable t) {
        String m = ExceptionNavigator.getLastNotEmptyMessage(t);
        m = m.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</?(b|i|u|p|font|span|div|strong|em)(\\s[^>]*)?>", "");
        return m.replaceAll("\n\\s*\n+", "\n").trim();
    }

    /** Entra como o usuário logado (SUP, código 0, ou o código em -Dlogistica.usuario) com o contexto do serviço. */
    static ServiceContext entrar(ServiceContext ctx) {
        if (ctx == null) {
            ctx = new ServiceContext(null);
        }
        BigDecimal codUsu = new BigDecimal(System.getProperty("logistica.usuario", "0").trim());
        String nome = codUsu.signum() == 0 ? "SUP" : "USUARIO " + codUsu;
        BigDecimal codEmp = null;
        try {
            DynamicVO usuario = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",
                    new Object[] { codUsu });
            if (usuario != null) {
                nome = usuario.asString("NOMEUSU");
                codEmp = usuario.asBigDecimal("CODEMP");
            }
        } catch (Exception e) {
            // sem o cadastro do usuário, fica o nome pelo código
        }
        ctx.setAutentication(new AuthenticationInfo(nome, codUsu, BigDecimal.ZERO, 0));
        SPBeanUtils.setupContext(ctx);
        JapeSessionContext.putProperty("emp_usu_logado", BigDecimalUtil.getValueOrZero(codEmp));
        JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
        return ctx;
    }

    static void sair(ServiceContext ctx) {
        if (ctx != null) {
            ctx.unregistry();
        }
        AuthenticationInfo.unregistry();
    }

    /**
     * service Bean.metodo ARQUIVO [CHAVE=ENVIADO...]: cria o bean e chama o método na transação da
     * chamada, com a requisição HTTP e a sessão do usuário; cada ENVIADO fica na sessão sob a CHAVE,
     * como o upload da tela o deixa.
     */
    static String service(String nome, Path requisicao, String[] enviados) throws Exception {
        int ponto = nome.lastIndexOf('.');
        if (ponto <= 0) {
            throw new IllegalArgumentException("Use service Bean.metodo ARQUIVO, por exemplo PedidosTMSSP.getInfoParceiro");
        }
        ContextoWeb web = new ContextoWeb();
        for (String par : enviados) {
            int igual = par.indexOf('=');
            if (igual <= 0) {
                throw new IllegalArgumentException("Use CHAVE=ARQUIVO para um arquivo enviado: " + par);
            }
            web.enviarArquivo(par.substring(0, igual), arquivo(par.substring(igual + 1)));
        }
        Map<String, Object> sessaoAntes = web.atributosSessao();
        ServiceContext ctx = new ServiceContext(web.getRequisicao());
        lerRequisicao(ctx, new String(Files.readAllBytes(requisicao), StandardCharsets.UTF_8));
        ServidorProvedores.iniciar();
        Object bean = Registros.criarBean(nome.substring(0, ponto), new ContextoSessao());
        Method metodo = Registros.metodo(bean.getClass(), nome.substring(ponto + 1), ServiceContext.class);
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            entrar(ctx);
            hnd.execWithTX(() -> invocar(metodo, bean, ctx));
        } catch (Exception e) {
            String pergunta = pergunta(e, ctx, "Para responder, chame o serviço de novo com a resposta nos params"
                    + " (por exemplo podePagar=\"S\").");
            if (pergunta == null) {
                throw e;
            }
            return pergunta;
        } finally {
            sair(ctx);
            JapeSession.close(hnd);
        }
        return resposta(ctx) + web.novosNaSessao(sessaoAntes);
    }

    /**
     * Se a chamada parou com ServiceCanceledException depois de mandar eventos ao cliente (uma
     * pergunta), o que o host mostra ao usuário, com como responder; senão null.
     */
    static String pergunta(Throwable erro, ServiceContext ctx, String comoResponder) {
        for (Throwable t = erro; t != null; t = t.getCause()) {
            if (t instanceof ServiceCanceledException && ctx != null && !ctx.getClientEvents().isEmpty()) {
                return "Cancelado com uma pergunta ao usuário:" + eventos(ctx) + "\n" + comoResponder;
            }
        }
        return null;
    }

    /** Os eventos que a chamada mandou ao cliente sem cancelar (avisos), sob um título; vazio se não houve. */
    static String eventosParaCliente(ServiceContext ctx) {
        return ctx == null || ctx.getClientEvents().isEmpty() ? "" : "\nEventos para o cliente:" + eventos(ctx);
    }

    /** Os eventos para o cliente, um por linha: o tipo e o texto (ou o XML) do conteúdo. */
    static String eventos(ServiceContext ctx) {
        StringBuilder sb = new StringBuilder();
        for (Element evento : ctx.getClientEvents()) {
            sb.append("\n  evento ").append(evento.getAttributeValue("type"));
            Element conteudo = evento.getChildren().isEmpty() ? null : (Element) evento.getChildren().get(0);
            if (conteudo != null && conteudo.getAttributes().isEmpty() && conteudo.getChildren().isEmpty()
                    && !conteudo.getTextTrim().isEmpty()) {
                sb.append(" (").append(conteudo.getName()).append("):");
                for (String linha : conteudo.getText().split("\r?\n")) {
                    if (!linha.trim().isEmpty()) {
                        sb.append("\n    ").append(linha.trim());
                    }
                }
            } else if (conteudo != null) {
                sb.append(": ").append(new XMLOutputter(Format.getCompactFormat()).outputString(conteudo));
            }
        }
        return sb.toString();
    }

    /** O corpo da requisição: JSON, ou o XML do arquivo (params...) dentro de requestBody. */
    static void lerRequisicao(ServiceContext ctx, String texto) throws Exception {
        String t = texto.trim();
        if (t.startsWith("{")) {
            JsonObject json = JsonParser.parseString(t).getAsJsonObject();
            if (json.has("requestBody") && json.get("requestBody").isJsonObject()) {
                json = json.getAsJsonObject("requestBody");
            }
            ctx.setJsonRequestBody(json);
            return;
        }
        t = t.replaceFirst("^<\\?xml[^>]*\\?>", "").trim();
        if (!t.startsWith("<requestBody") && !t.startsWith("<serviceRequest")) {
            t = "<requestBody>" + t + "</requestBody>";
        }
        Element raiz = new SAXBuilder().build(new StringReader(t)).getRootElement();
        ctx.setRequestBody(raiz.getName().equals("serviceRequest") ? raiz.getChild("requestBody") : raiz);
    }

    /** O que o serviço pôs na resposta: o XML do corpo, o JSON e os eventos para o cliente. */
    static String resposta(ServiceContext ctx) {
        XMLOutputter xml = new XMLOutputter(Format.getPrettyFormat());
        StringBuilder sb = new StringBuilder();
        Element corpo = ctx.getBodyElement();
        if (corpo != null && !corpo.getAttributes().isEmpty()) {
            sb.append(xml.outputString(corpo)).append('\n');
        } else if (corpo != null) {
            for (Object c : corpo.getContent()) {
                if (c instanceof Element) {
                    sb.append(xml.outputString((Element) c)).append('\n');
                } else if (c instanceof Text && !((Text) c).getTextTrim().isEmpty()) {
                    sb.append(((Text) c).getTextTrim()).append('\n');
                }
            }
        }
        if (ctx.getJsonResponse() != null) {
            sb.append(new GsonBuilder().setPrettyPrinting().create().toJson(ctx.getJsonResponse())).append('\n');
        }
        sb.append(eventosParaCliente(ctx).trim());
        return sb.length() == 0 ? "(resposta vazia)" : sb.toString().trim();
    }

    /**
     * job NOME: cria o bean do job e chama onSchedule com o usuário logado, como o agendador do host;
     * diz quantas linhas cada tabela ganhou ou perdeu.
     */
    static String job(String nome) throws Exception {
        ServidorProvedores.iniciar();
        Object bean = Registros.criarBean(nome, new ContextoSessao());
        Method onSchedule = null;
        for (Class<?> c = bean.getClass(); c != null && onSchedule == null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("onSchedule") && m.getParameterCount() <= 1 && !m.isBridge()) {
                    onSchedule = m;
                }
            }
        }
        if (onSchedule == null) {
            throw new NoSuchMethodException(nome + " não tem onSchedule");
        }
        onSchedule.setAccessible(true);
        Map<String, Long> antes = Banco.contagens();
        // o job trata os próprios erros e os escreve na saída de erro: uma cópia dela diz se houve um
        PrintStream erroOriginal = System.err;
        ByteArrayOutputStream copia = new ByteArrayOutputStream();
        System.setErr(new PrintStream(new TeeOutputStream(erroOriginal, copia), true, utf8()));
        JapeSession.SessionHandle hnd = JapeSession.open();
        ServiceContext ctx = null;
        try {
            ctx = entrar(null);
            invocar(onSchedule, bean, new Object[onSchedule.getParameterCount()]);
        } finally {
            sair(ctx);
            JapeSession.close(hnd);
            System.setErr(erroOriginal);
        }
        String erro = new String(copia.toByteArray(), StandardCharsets.UTF_8).trim();
        return nome + ".onSchedule executado" + Banco.diferencas(antes, Banco.contagens())
                + (erro.isEmpty() ? "" : "\n  o job registrou um erro: " + erro.split("\r?\n")[0]);
    }

    /** form HELPER ENTIDADE: o que a tela pede ao helper ao se montar. */
    static String form(String helper, String entidade) throws Exception {
        Class<?> classe = Registros.classeRegistrada("dynaform", helper);
        DynaformHelperAdapter h = (DynaformHelperAdapter) Registros.nova(classe);
        JapeSession.SessionHandle hnd = JapeSession.open();
        ServiceContext ctx = null;
        try {
            ctx = entrar(null);
            h.setMainEntityName(entidade);
            DynaformToolBarManager barra = h.getToolBarManager();
            StringBuilder sb = new StringBuilder(classe.getSimpleName()).append(" (").append(entidade).append(")");
            sb.append("\n  barra de ferramentas: ").append(barra == null ? "padrão" : barra.toString());
            sb.append("\n  campos ignorados: ").append(lista(h.getIgnoredFields()));
            sb.append("\n  campos invisíveis: ").append(lista(h.getInvisibleFields()));
            sb.append("\n  relações 1:N invisíveis: ").append(lista(h.getInvisibleOneToManyRelations()));
            Element dataSet = new Element("dataSet").setAttribute("entityName", entidade);
            h.visitDataSetElement(dataSet);
            if (!dataSet.getChildren().isEmpty()) {
                sb.append("\n  dataSet: ").append(new XMLOutputter(Format.getCompactFormat()).outputString(dataSet));
            }
            return sb.toString();
        } finally {
            sair(ctx);
            JapeSession.close(hnd);
        }
    }

    private static String lista(Collection<String> itens) {
        return itens == null || itens.isEmpty() ? "(nenhum)" : String.join(", ", itens);
    }

    /** load ENTIDADE CHAVE...: o registro como a tela o carrega, depois do beforeLoadRecord do crudlistener. */
    @SuppressWarnings("unchecked")
    static String load(String entidade, String[] chave) throws Exception {
        String nomeClasse = Registros.registrado("crudlistener", entidade);
        if (nomeClasse == null) {
            throw new IllegalArgumentException("Nenhum crudlistener registrado para " + entidade
                    + " em META-INF/registro-logistica.xml");
        }
        CRUDServiceListenerAdapter listener = (CRUDServiceListenerAdapter) Registros.nova(Class.forName(nomeClasse));
        JapeSession.SessionHandle hnd = JapeSession.open();
        ServiceContext ctx = null;
        try {
            ctx = entrar(null);
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            Object[] k = new Gravacao(entidade).chaveDeTextos(chave);
            DynamicVO vo = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO(entidade, k);
            if (vo == null) {
                throw new IllegalArgumentException(entidade + " não encontrado: " + String.join(", ", chave));
            }
            listener.beforeLoadRecord(vo);
            Field f = CRUDServiceListenerAdapter.class.getDeclaredField("standAloneColumns");
            f.setAccessible(true);
            return entidade + " carregado (" + listener.getClass().getSimpleName() + ")"
                    + Gravacao.listar(vo, (Collection<String>) f.get(listener));
        } finally {
            sair(ctx);
            JapeSession.close(hnd);
        }
    }

    /**
     * call Classe.metodo ARGS...: um método público estático do add-on, numa transação; o que ele
     * devolve, ou, sem retorno, quantas linhas cada tabela ganhou ou perdeu.
     */
    static String call(String alvo, String[] args) throws Exception {
        int ponto = alvo.lastIndexOf('.');
        if (ponto <= 0) {
            throw new IllegalArgumentException("Use call Classe.metodo ARGUMENTOS, por exemplo RelatorioUtils.getResultadoFormula");
        }
        Class<?> classe = Registros.classe(alvo.substring(0, ponto));
        String nome = alvo.substring(ponto + 1);
        Method metodo = null;
        for (Method m : classe.getMethods()) {
            if (m.getName().equals(nome) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.length) {
                metodo = m;
            }
        }
        if (metodo == null) {
            throw new NoSuchMethodException(classe.getSimpleName() + " não tem o método público estático " + nome
                    + " com " + args.length + " argumento(s)");
        }
        Object[] valores = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            valores[i] = argumento(args[i], metodo.getParameterTypes()[i]);
        }
        Method chamado = metodo;
        Object[] retorno = new Object[1];
        Map<String, Long> antes = Banco.contagens();
        JapeSession.SessionHandle hnd = JapeSession.open();
        ServiceContext ctx = null;
        try {
            ctx = entrar(null);
            hnd.execWithTX(() -> retorno[0] = invocar(chamado, null, valores));
        } finally {
            sair(ctx);
            JapeSession.close(hnd);
        }
        if (metodo.getReturnType() == void.class) {
            return classe.getSimpleName() + "." + nome + " concluído" + Banco.diferencas(antes, Banco.contagens());
        }
        Object r = retorno[0];
        if (r instanceof Document) {
            r = ((Document) r).getRootElement();
        }
        if (r instanceof Element) {
            return new XMLOutputter(Format.getPrettyFormat()).outputString((Element) r);
        }
        return r instanceof char[] ? new String((char[]) r) : String.valueOf(r);
    }

    /** O argumento dado como texto no tipo do parâmetro; Object recebe número ou texto. */
    static Object argumento(String texto, Class<?> tipo) {
        if (texto.isEmpty() && !tipo.isPrimitive()) {
            return null;
        }
        if (tipo == BigDecimal.class) {
            return new BigDecimal(texto);
        } else if (tipo == int.class || tipo == Integer.class) {
            return Integer.valueOf(texto);
        } else if (tipo == long.class || tipo == Long.class) {
            return Long.valueOf(texto);
        } else if (tipo == boolean.class || tipo == Boolean.class) {
            return "S".equalsIgnoreCase(texto) || "true".equalsIgnoreCase(texto);
        } else if (tipo == Timestamp.class) {
            return Timestamp.valueOf(texto.length() == 10 ? texto + " 00:00:00" : texto);
        } else if (tipo == Object.class && texto.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(texto);
        }
        return texto;
    }

    /** Chama o método; a exceção de dentro sai como ela mesma. */
    static Object invocar(Method metodo, Object alvo, Object... args) throws Exception {
        try {
            metodo.setAccessible(true);
            return metodo.invoke(alvo, args);
        } catch (InvocationTargetException e) {
            Throwable causa = e.getCause();
            if (causa instanceof Exception) {
                throw (Exception) causa;
            }
            if (causa instanceof Error) {
                throw (Error) causa;
            }
            throw e;
        }
    }
}
