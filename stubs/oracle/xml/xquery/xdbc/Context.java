// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.xdbc;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import oracle.xml.xquery.OXQFunctionMetaData;
import oracle.xml.xquery.datetime.DayTimeDuration;
import oracle.xml.xquery.operators.OperatorManager;
import oracle.xml.xquery.runtime.util.ResourceCloser;
import oracle.xml.xquery.schema.SchemaManager;
import oracle.xml.xquery.schema.SimpleXMLValidator;
import oracle.xml.xquery.schema.XMLValidatorFactory;
import oracle.xml.xquery.store.DataSourceIdManager;
import oracle.xml.xquery.store.Store;
import oracle.xml.xquery.storeimpl.adv.AdvStore;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.TokenFactory;
import oracle.xml.xquery.types.XQueryTypeManager;

/**
 * A static or dynamic context. Contexts form a chain: what is not set on a context is looked up
 * in its parent (the default static context is the root).
 */
public class Context {
  /** The default static context, parent of the connection contexts. */
  public static Context staticContext = new Context(null);

  private final Context parent;
  private Object productExtension;
  private TimeZone timeZone;
  private Calendar currentTimeOverride;
  private Calendar currentTime;
  private ResourceCloser resourceCloser;
  private DataSourceIdManager dataSourceIdManager;
  protected OperatorManager operatorManager;
  protected List<OXQFunctionMetaData> externalFunctionDecls;
  protected Store store;

  public Context(Context parent) {
    this.parent = parent;
  }

  public Context getParent() {
    return parent;
  }

  /** The connection context this context belongs to, or null. */
  public ConnectionContext getConnectionContext() {
    for (Context c = this; c != null; c = c.parent) {
      if (c instanceof ConnectionContext) {
        return (ConnectionContext) c;
      }
    }
    return null;
  }

  /** The closer of this context or the nearest parent that has one (the root always has one). */
  public ResourceCloser getResourceCloser() {
    for (Context c = this; c != null; c = c.parent) {
      if (c.resourceCloser != null) {
        return c.resourceCloser;
      }
    }
    synchronized (Context.class) {
      Context root = this;
      while (root.parent != null) {
        root = root.parent;
      }
      if (root.resourceCloser == null) {
        root.resourceCloser = new ResourceCloser();
      }
      return root.resourceCloser;
    }
  }

  /** Gives this context (e.g. a statement's execution context) its own closer. */
  public void setResourceCloser(ResourceCloser resourceCloser) {
    this.resourceCloser = resourceCloser;
  }

  /** None: the stand-in knows the built-in types only. */
  public SchemaManager getSchemaManager() {
    return null;
  }

  public SimpleXMLValidator getSimpleXMLValidator(Context staticContext) {
    return XMLValidatorFactory.createSimpleValidator(getSchemaManager());
  }

  /** The product's own object (the application context) set on this context or a parent. */
  public Object getProductExtension() {
    return productExtension != null || parent == null ? productExtension : parent.getProductExtension();
  }

  public void setProductExtension(Object productExtension) {
    this.productExtension = productExtension;
  }

  public XQueryTypeManager getTypeManager() {
    return XQueryTypeManager.DEFAULT;
  }

  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  /** The implicit time zone as a duration from UTC. */
  public DayTimeDuration getTimeZone() {
    TimeZone tz = timeZone;
    for (Context c = parent; tz == null && c != null; c = c.parent) {
      tz = c.timeZone;
    }
    if (tz == null) {
      tz = TimeZone.getDefault();
    }
    return new DayTimeDuration(BigDecimal.valueOf(tz.getOffset(getCurrentTime().getTimeInMillis()) / 1000));
  }

  public void setCurrentTimeOverride(Calendar currentTime) {
    this.currentTimeOverride = currentTime;
  }

  /** The current date and time of the query, fixed once read. */
  public Calendar getCurrentTime() {
    if (currentTime == null) {
      initCurrentTime();
    }
    return currentTime;
  }

  public void initCurrentTime() {
    Calendar override = currentTimeOverride;
    for (Context c = parent; override == null && c != null; c = c.parent) {
      override = c.currentTimeOverride;
    }
    currentTime = override != null ? (Calendar) override.clone() : Calendar.getInstance();
  }

  /** The node store of this context or a parent; one is made here when none is set. */
  public Store getStore() {
    for (Context c = this; c != null; c = c.parent) {
      if (c.store != null) {
        return c.store;
      }
    }
    synchronized (this) {
      if (store == null) {
        store = new AdvStore();
      }
      return store;
    }
  }

  public OperatorManager getOperatorManager() {
    return operatorManager != null || parent == null ? operatorManager : parent.getOperatorManager();
  }

  public List<OXQFunctionMetaData> getExternalFunctionDecls() {
    return externalFunctionDecls != null || parent == null ? externalFunctionDecls : parent.getExternalFunctionDecls();
  }

  public DataSourceIdManager getDataSourceIdManager() {
    if (dataSourceIdManager == null) {
      dataSourceIdManager = parent != null ? parent.getDataSourceIdManager() : new DataSourceIdManager();
    }
    return dataSourceIdManager;
  }

  public TokenFactory getTokenFactory() {
    return BasicTokenFactory.INSTANCE;
  }

  /** Infoset options of documents built from outside data: whitespace, comments, namespaces. */
  public boolean getInfosetSignificantWhitespace() {
    return true;
  }

  public boolean getInfosetInsignificantWhitespace() {
    return false;
  }

  public boolean getInfosetComments() {
    return true;
  }

  public boolean getInfosetNamespaces() {
    return true;
  }
}
