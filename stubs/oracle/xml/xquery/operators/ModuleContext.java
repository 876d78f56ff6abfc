// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.util.ArrayList;
import oracle.xml.xquery.OXQFunctionMetaData;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xqjimpl.OXQCStaticContext;

/**
 * The static context of one module (main or library): its functions, its external function
 * declarations, and the namespaces and base URI set through XQJ on the connection.
 */
public class ModuleContext extends Context {
  private final OXQCStaticContext settings;

  public ModuleContext(Context parent, OXQCStaticContext settings) {
    super(parent);
    this.settings = settings;
    operatorManager = new OperatorManager();
    externalFunctionDecls = new ArrayList<>();
  }

  /** The XQJ settings (predeclared namespaces, base URI); may be null. */
  public OXQCStaticContext getSettings() {
    return settings;
  }

  /** Records op as an external function declared in this module. */
  public void addExternalFunctionDecl(Operator op) {
    final String name = op.getName().canonicalString();
    final Object[] types = op.getSignature().getInputTypes().toArray();
    externalFunctionDecls.add(new OXQFunctionMetaData() {
      public String getName() {
        return name;
      }

      public Object[] getParameterTypes() {
        return types.clone();
      }
    });
  }
}
