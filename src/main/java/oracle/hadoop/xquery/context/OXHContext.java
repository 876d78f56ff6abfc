package oracle.hadoop.xquery.context;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHPut;
import oracle.hadoop.xquery.adapter.internal.IncrementCounterPut;
import oracle.hadoop.xquery.adapter.internal.InternalOpParameters;
import oracle.hadoop.xquery.compiler.CompilerListenerImpl;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.hdfs.HDFSResolver;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.hadoop.xquery.util.HadoopCloseable;
import oracle.hadoop.xquery.util.OXHLogger;
import oracle.xml.xquery.OXQConnection;
import oracle.xml.xquery.OXQDataSource;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQView;
import oracle.xml.xquery.adapter.java.JavaEntityResolver;
import oracle.xml.xquery.compiler.ExpressionCategory;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQueryStaticException;
import oracle.xml.xquery.operators.BaseOperator;
import oracle.xml.xquery.operators.BuiltInLibraryModule;
import oracle.xml.xquery.operators.ExternalImplementationDetails;
import oracle.xml.xquery.operators.LibraryModuleLoader;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Routine;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.resolvers.CompositeEntityResolver;
import oracle.xml.xquery.resolvers.XQueryEntityLocator;
import oracle.xml.xquery.runtime.util.TokenBuffer;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xdbc.Connection;
import oracle.xml.xquery.xdbc.ConnectionContext;
import oracle.xml.xquery.xdbc.ConnectionMode;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.PreparedStatement;
import oracle.xml.xquery.xdbc.XQueryPragmaListener;
import oracle.xml.xquery.xdbc.util.XQueryLogger;
import oracle.xml.xquery.xdbcimpl.AbstractStatement;
import oracle.xml.xquery.xdbcimpl.XDBCConnection;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;
import oracle.xml.xquery.xqjimpl.OXQCConnection;
import oracle.xml.xquery.xqjimpl.OXQCDataFactory;
import oracle.xml.xquery.xqjimpl.OXQCOptions;
import oracle.xml.xquery.xqjimpl.OXQCStaticContext;

import org.apache.hadoop.conf.Configuration;

/**
 * OXH statement context.
 */
public class OXHContext
{
  public static final Namespace OXH_NAMESPACE =
    new Namespace("oxh", "http://xmlns.oracle.com/hadoop/xquery");

  public static final String OXH_SCHEME = OXH_NAMESPACE.getPrefix();

  protected final Operator m_oxhOpGenerateKey;

  protected final BuiltInLibraryModule m_oxhFnModule;

  protected final OXHConfiguration m_oxhConfig;

  protected final ConnectionMode m_xqConnectionMode;

  protected final XDBCConnection m_xConnection;

  protected final OXQCStaticContext m_xqContext;

  private final Map<Object, Object> m_registry;

  private final ConcurrentLinkedQueue<HadoopCloseable> m_resources;

  public OXHContext(OXHConfiguration config, ConnectionMode mode)
    throws XQException {
    OXQDataSource ds = new OXQDataSource();
    ds.setProperty("http://xmlns.oracle.com/xdk/xquery/connection-mode",
                   mode.toString());
    ds.setProperty("http://xmlns.oracle.com/xdk/xquery/xquf-stream-put",
                   Boolean.TRUE.toString());
    if (mode == ConnectionMode.MAPREDUCE_MASTER) {
      ds.setProperty("http://xmlns.oracle.com/xdk/xquery/preserve-compiler-artifacts",
                     Boolean.TRUE.toString());
    }
    OXQCConnection con = (OXQCConnection)ds.getConnection();
    OXQConnection xqCon = OXQView.getConnection(con);

    Connection xCon = con.getXDBCConnection();
    ConnectionContext cc = xCon.getContext();
    OXQCStaticContext sc = (OXQCStaticContext)con.getStaticContext();

    sc.declareNamespace(OXH_NAMESPACE.getPrefix(), OXH_NAMESPACE.getURI());

    for (OXHDataFormat dataFormat : OXHDataFormat.VALUES) {
      for (Namespace ns : dataFormat.getNamespaces()) {
        sc.declareNamespace(ns.getPrefix(), ns.getURI());
      }
      Namespace[] namespaces = dataFormat.getAuxiliaryNamespaces();
      if (namespaces != null) {
        for (Namespace ns : namespaces) {
          sc.declareNamespace(ns.getPrefix(), ns.getURI());
        }
      }
    }

    // Expression cannot be created without base URI. This code sets current
    // working directory as a base.
    File currentDir = new File("base");
    String uriString = currentDir.toURI().toString();
    sc.setBaseURI(uriString);

    sc.setBindingMode(XQConstants.BINDING_MODE_DEFERRED);

    // Absolute and relative base URIs are resolved by the resolver using base
    // URI set as static context.
    con.setStaticContext(sc);
    xqCon.setModuleStaticContext(sc);

    CompilerListenerImpl.Factory plfactory =
      new CompilerListenerImpl.Factory(config);
    xCon.setEntityResolver(CompositeEntityResolver.
                           create(createEntityResolvers(con, config)));
    cc.setLogger(getLogger());
    cc.setPragmaListenerFactory(plfactory);

    // Register this context as the product extension of the connection.
    cc.setProductExtension(this);

    m_oxhConfig = config;
    m_registry = new Hashtable<Object, Object>();
    m_resources = new ConcurrentLinkedQueue<HadoopCloseable>();
    m_xqConnectionMode = mode;
    m_xqContext = sc;
    m_xConnection = (XDBCConnection)con.getXDBCConnection();

    // Create special operator
    BaseOperator.Builder bld = new BaseOperator.Builder();
    XQueryPragmaListener plistener = plfactory.createPragmaListener(cc);
    
    Namespace ns = InternalOpParameters.NS_INTERNAL;
    BuiltInLibraryModule internalModule =
      new BuiltInLibraryModule(new XQueryEntityLocator(ns.getURI(), null));
    // Declare the operator which will implement GenerateKey class
    m_oxhOpGenerateKey =
      bld.name(ns, "generate-key").params(new Operator.Builder.Param[] {}).
      returnType(XQueryType.ANYATOMICTYPE).
      implementedBy("oracle.hadoop.xquery.runtime.GenerateKeyDistributed").
      function(false).duplicates('\u0001').
      docOrder('\u0000').publish(internalModule);
    
    internalModule.setLoaded(true);
    LibraryModuleLoader.importModule(cc, internalModule);

    // Create OXH function library
    BuiltInLibraryModule fnLibModule =
      new BuiltInLibraryModule(new XQueryEntityLocator(OXH_NAMESPACE.getURI(),
                                               null));

    // OXH:find($glob as xs:string) as xs:string*
    bld.name(OXH_NAMESPACE, "find").
      params(new Operator.Builder.Param[] { bld.param("pattern", XQueryType.STRING_QUES) }).
      returnType(XQueryType.STRING_STAR).
      implementedBy("oracle.hadoop.xquery.hdfs.HDFSFind").function(false).
      publish(fnLibModule);

    // OXH:property($name as xs:string) as xs:string?
    bld.name(OXH_NAMESPACE, "property").
      params(new Operator.Builder.Param[] { bld.param("name", XQueryType.STRING_QUES) }).
      returnType(XQueryType.STRING_QUES).
      implementedBy("oracle.hadoop.xquery.hdfs.GetConfigurationProperty").
      function(false).
      publish(fnLibModule);

    // OXH functions for writing to text file (for testing):
    // oxh:println(), oxh:println-xml(), and oxh:increment-counter()
    OXQCOptions options = new OXQCOptions();
    QName nsPragma =
      ns.createJavaQName(OXHOperatorKind.PUT.getPublicName());

    // oxh:increment-counter($group as xs:string, 
    //                       $counter as xs:string) as none
    QNameToken name = OXH_NAMESPACE.createQName("increment-counter");
    TokenBuffer content = new TokenBuffer();
    content.add(BasicTokenFactory.INSTANCE.createString(name.getName()));
    OXQCAnnotations annotations = new OXQCAnnotations(cc);
    annotations.add(nsPragma, content, null);
    Routine routine =
      createExternalUpdatingOp(cc, name,
                               OXHPut.SIGNATURE_STRING_STRING.get(0));
    // configure the operator
    plistener.configureOperator(routine, options, annotations);
    fnLibModule.addOperator(routine);

    // oxh:increment-counter($group as xs:string, 
    //                       $counter as xs:string,
    //                       $value as xs:integer) as none
    routine =
      createExternalUpdatingOp(cc, name,
                               IncrementCounterPut.SIGNATURE_STRING_STRING_INTEGER.get(0));
    // configure the operator
    plistener.configureOperator(routine, options, annotations);
    fnLibModule.addOperator(routine);

    // oxh:println($value as xs:anyAtomicType?) as none
    name = OXH_NAMESPACE.createQName("println");
    content = new TokenBuffer();
    content.add(BasicTokenFactory.INSTANCE.createString(name.getName()));
    annotations = new OXQCAnnotations(cc);
    annotations.add(nsPragma, content, null);

    routine =
      createExternalUpdatingOp(cc, name,
                               OXHPut.SIGNATURE_ATOMIC_QUES.get(0));
    // configure the operator
    plistener.configureOperator(routine, options, annotations);
    fnLibModule.addOperator(routine);

    // oxh:println-xml($value as item()?) as none
    name = OXH_NAMESPACE.createQName("println-xml");
    content = new TokenBuffer();
    content.add(BasicTokenFactory.INSTANCE.createString(name.getName()));
    annotations = new OXQCAnnotations(cc);
    annotations.add(nsPragma, content, null);

    routine =
      createExternalUpdatingOp(cc, name, OXHPut.SIGNATURE_ITEM_QUES.get(0));
    // configure the operator
    plistener.configureOperator(routine, options, annotations);
    fnLibModule.addOperator(routine);

    fnLibModule.setLoaded(true);
    LibraryModuleLoader.importModule(cc, fnLibModule);

    m_oxhFnModule = fnLibModule;
  }

  private static Routine createExternalUpdatingOp(final Context cc,
                                                  final QNameToken name,
                                                  final Signature sig)
    throws XQueryException {
    Routine result =
      new Routine(name, sig, ExpressionCategory.UPDATING,
                  new ExternalImplementationDetails());
    result.setContext(cc);
    result.setModuleNamespace(name.getURI());
    return result;
  }

  public static URI getOXHURI(String input) {
    URI uri;
    try {
      uri = URI.create(input);
    } catch (IllegalArgumentException e) {
      return null;
    }
    return OXH_SCHEME.equals(uri.getScheme()) ? uri : null;
  }

  public static List<OXQEntityResolver>
    createEntityResolvers(final OXQCDataFactory df,
                          final OXHConfiguration config)
    throws XQException {
    Configuration conf = config.getHadoopConfiguration();
    OXQEntityResolver oxer = new OXHResolver(conf);
    OXQEntityResolver jer =
      new JavaEntityResolver(oxer.getClass().getClassLoader(), df);
    OXQEntityResolver hdfser = new HDFSResolver(conf);
    return Arrays.asList(new OXQEntityResolver[] { oxer, jer, hdfser });
  }

  public static boolean isMaster(final Operator operator) {
    Context cc = operator.getContext();
    Connection con = cc.getConnectionContext().getConnection();
    return con.getConnectionMode() == ConnectionMode.MAPREDUCE_MASTER;
  }

  public OXHConfiguration getConfiguration() {
    return m_oxhConfig;
  }

  public Operator getGenerateKeyOperator() {
    return m_oxhOpGenerateKey;
  }

  public BuiltInLibraryModule getOXHFnModule() {
    return m_oxhFnModule;
  }

  /**
   * Returns the map used to store data shared between different operators.
   * 
   * @return shared data registry
   */
  public Map<Object, Object> getRegistry() {
    return m_registry;
  }

  public XQueryLogger getLogger() {
    return OXHLogger.DEFAULT;
  }

  public PreparedStatement prepareStatement(OXQEntity body)
    throws XQueryException {
    Context sc = m_xConnection.createStatementContext(body, m_xqContext);
    PreparedStatement statement;
    try {
      statement = m_xConnection.prepareStatement(body, sc);
    } catch (XQueryStaticException e) {
      if (XQueryStaticException.BAD_QUERY_BODY_CATEGORY.equals(e) ||
          XQueryStaticException.BAD_QUERY_BODY_UPDATE_TYPE.equals(e)) {
        throw OXHException.OXH0026.create(e.getSourceLocation());
      }
      throw e;
    }
    Context ec = ((AbstractStatement)statement).getExecutionContext();
    boolean now = m_xqConnectionMode != ConnectionMode.MAPREDUCE_MASTER;
    configureRuntimeContext(ec, sc, m_oxhConfig, now);
    return statement;
  }

  public static void configureRuntimeContext(Context ec, Context sc,
                                             OXHConfiguration config,
                                             boolean now) {

    TimeZone timeZone = config.getUserTimeZone();
    if (timeZone != null) {
      ec.setTimeZone(timeZone);
    }

    Calendar timestamp =
      config.getQueryTimestamp(ec.getSimpleXMLValidator(sc));
    if (timestamp != null) {
      ec.setCurrentTimeOverride(timestamp);
    }
    else if (now) {
      // Query execution uses timestamp chosen at the task start-up
      throw new IllegalStateException();
    }
  }

  public void addCloseable(HadoopCloseable closeable) {
    m_resources.add(closeable);
  }

  public void close() throws IOException, InterruptedException {
    Exception ex = null;
    HadoopCloseable closeable;
    while ((closeable = m_resources.poll()) != null) {
      try {
        closeable.close();
      } catch (Exception e) {
        ex = e;
      }
    }

    if (ex != null) {
      if (ex instanceof IOException) {
        throw (IOException)ex;
      }
      if (ex instanceof InterruptedException) {
        throw (InterruptedException)ex;
      }
      throw new IllegalStateException(ex);
    }
  }

  public static OXHContext get(final Context cc) {
    return get(cc, true);
  }

  public static OXHContext get(final Context cc, final boolean check) {
    ConnectionContext context = cc.getConnectionContext();
    OXHContext result = (OXHContext)context.getProductExtension();
    if (check && result == null) {
      throw new IllegalArgumentException();
    }
    return result;
  }
}
