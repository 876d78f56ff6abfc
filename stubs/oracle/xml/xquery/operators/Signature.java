// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.types.XQueryType;

public class Signature {
  private final List<XQueryType> inputTypes;
  private final XQueryType outputType;

  public Signature(List<XQueryType> inputTypes, XQueryType outputType) {
    this.inputTypes = new ArrayList<>(inputTypes);
    this.outputType = outputType;
  }

  public List<XQueryType> getInputTypes() {
    return inputTypes;
  }

  public XQueryType getOutputType() {
    return outputType;
  }

  /**
   * True when a function of the other signature can implement this one: same arity, each
   * parameter type of this one a subtype of the other's, and the other's result type a subtype of
   * this one's (a declaration without "as" returns item()*, which any result fits).
   */
  public boolean isSubsignatureOf(Signature other) {
    if (inputTypes.size() != other.inputTypes.size() || !other.outputType.isSubtypeOf(outputType)) {
      return false;
    }
    for (int i = 0; i < inputTypes.size(); i++) {
      if (!inputTypes.get(i).isSubtypeOf(other.inputTypes.get(i))) {
        return false;
      }
    }
    return true;
  }
}
