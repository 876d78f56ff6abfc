// Stand-in for the key/value store client (oracle.kv): a failure of the store (here: of its files).
package oracle.kv;

public class FaultException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public FaultException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
