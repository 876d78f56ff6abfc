// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

public class ExternalImplementationDetails {
  private Object extension;

  public ExternalImplementationDetails() {
  }

  public Object getExtension() {
    return extension;
  }

  public void setExtension(Object ext) {
    this.extension = ext;
  }

  private boolean function;
  private TokenIteratorBindingFactory binding;

  public boolean isFunction() {
    return function;
  }

  public void setFunction(boolean function) {
    this.function = function;
  }

  public TokenIteratorBindingFactory getBinding() {
    return binding;
  }

  public void bind(TokenIteratorBindingFactory binding) {
    this.binding = binding;
  }
}
