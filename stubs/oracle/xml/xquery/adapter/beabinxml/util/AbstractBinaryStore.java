// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.adapter.beabinxml.util;

/** Where binary tokens are read from (I) or written to (O); one side is usually null. */
public abstract class AbstractBinaryStore<I,O> {
  private I input;
  private O output;

  protected AbstractBinaryStore() {
  }

  public void reset(I input, O output) {
    this.input = input;
    this.output = output;
  }

  public I getInput() {
    return input;
  }

  public O getOutput() {
    return output;
  }
}
