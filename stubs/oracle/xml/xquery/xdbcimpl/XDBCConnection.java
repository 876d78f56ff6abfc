// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbcimpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.compiler.CodeGenerator;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.parser.DefaultPragmaListener;
import oracle.xml.xquery.compiler.parser.QueryParser;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.LibraryModule;
import oracle.xml.xquery.operators.MainModule;
import oracle.xml.xquery.operators.ModuleContext;
import oracle.xml.xquery.rewriting.framework.Optimizer;
import oracle.xml.xquery.runtime.util.ResourceCloser;
import oracle.xml.xquery.xdbc.Connection;
import oracle.xml.xquery.xdbc.ConnectionContext;
import oracle.xml.xquery.xdbc.ConnectionMode;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.PreparedStatement;
import oracle.xml.xquery.xdbc.XQueryPragmaListener;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;
import oracle.xml.xquery.xqjimpl.OXQCStaticContext;

/**
 * An engine connection: its mode and settings (from the data source properties), its context,
 * entity resolver and imported built-in modules, and the compiler: prepareStatement parses the
 * query, optimizes it with the MapReduce rules and generates its iterators. Queries run in the
 * MapReduce modes only, with put calls streaming their updates into the result (xquf-stream-put).
 */
public class XDBCConnection implements Connection {
  private static final String PROPERTY = "http://xmlns.oracle.com/xdk/xquery/";

  private final ConnectionMode mode;
  private final boolean streamPut;
  private final boolean preserveArtifacts;
  private final ConnectionContext context;
  private final List<LibraryModule> modules = new ArrayList<>();
  private OXQEntityResolver resolver;

  public XDBCConnection(Properties dataSourceProperties) {
    String m = dataSourceProperties.getProperty(PROPERTY + "connection-mode");
    mode = m == null ? ConnectionMode.DEFAULT : ConnectionMode.valueOf(m);
    streamPut = Boolean.parseBoolean(dataSourceProperties.getProperty(PROPERTY + "xquf-stream-put"));
    preserveArtifacts = Boolean.parseBoolean(dataSourceProperties.getProperty(PROPERTY + "preserve-compiler-artifacts"));
    context = new ConnectionContext(Context.staticContext);
    context.setConnection(this);
  }

  public ConnectionMode getConnectionMode() {
    return mode;
  }

  public ConnectionContext getContext() {
    return context;
  }

  public void setEntityResolver(OXQEntityResolver resolver) {
    this.resolver = resolver;
  }

  public OXQEntityResolver getEntityResolver() {
    return resolver;
  }

  /** Makes a module's functions visible to the queries of this connection. */
  public void addModule(LibraryModule module) {
    modules.add(module);
  }

  public List<LibraryModule> getModules() {
    return modules;
  }

  /** The static context of a statement, with the XQJ settings (namespaces, base URI). */
  public Context createStatementContext(OXQEntity body, OXQCStaticContext sc) throws XQueryException {
    return new ModuleContext(context, sc);
  }

  public PreparedStatement prepareStatement(OXQEntity body, Context sc) throws XQueryException {
    ModuleContext mc = (ModuleContext) sc;
    XQueryPragmaListener listener = context.getPragmaListenerFactory() != null
      ? context.getPragmaListenerFactory().createPragmaListener(mc) : new DefaultPragmaListener();
    QueryParser parser = new QueryParser(this, mc, listener, QueryParser.readText(body), QueryParser.systemId(body));
    Expression plan = parser.parseMainModule();
    if (!mode.isMapReduce() || !streamPut) {
      throw new IllegalStateException("the engine runs queries in MapReduce modes with streamed puts only");
    }
    plan = Optimizer.optimizeMapReduce(plan);
    MainModule module = new MainModule(parser.getProlog());
    if (preserveArtifacts) {
      module.setOptimizedBody(plan, CompilerTools.checksumExpr(CompilerTools.checksumExprPrepare(plan)));
    }
    Context ec = new Context(mc);
    ec.setResourceCloser(new ResourceCloser());
    TokenIterator result = new CodeGenerator(ec, mc, mode).generate(plan);
    return new XqueryStatement(module, ec, result);
  }
}
