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

  private TokenIteratorBindingFactory binding;

  /** The stand-in does not use it. */
  public void setFunction(boolean function) {
  }

  public TokenIteratorBindingFactory getBinding() {
    return binding;
  }

  public void bind(TokenIteratorBindingFactory binding) {
    this.binding = binding;
  }
}
