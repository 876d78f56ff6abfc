// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.operators;

import java.util.ArrayList;
import java.util.List;
import oracle.xml.xquery.compiler.ExpressionCategory;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.types.PolymorphicFunctions;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.types.XQueryUpdateType;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xdbc.Context;

/** A function or operator: its name, signature and the properties the compiler uses. */
public abstract class Operator {
  protected QNameToken m_name;
  protected Signature m_signature;
  protected Context m_context;
  protected XQuerySourceLocation m_sourceLoc;
  protected XQueryUpdateType m_updateType;
  protected PolymorphicFunctions.TypeCheckInterface m_typeCheck;

  protected Operator(QNameToken name, Signature signature) {
    m_name = name;
    m_signature = signature;
  }

  public int getArity() {
    return m_signature == null ? 0 : m_signature.getInputTypes().size();
  }

  public Context getContext() {
    return m_context;
  }

  public QNameToken getName() {
    return m_name;
  }

  public Signature getSignature() {
    return m_signature;
  }

  public XQuerySourceLocation getSourceLocation() {
    return m_sourceLoc;
  }

  public void setSourceLocation(XQuerySourceLocation loc) {
    m_sourceLoc = loc;
  }

  // Properties the stand-in's compiler does not use (updating calls are told by the update type).

  public void putAnnotation(String name, Object value) {
  }

  public void setCategory(ExpressionCategory category) {
  }

  public void setDocOrder(String docOrder) {
  }

  public void setDuplicates(String duplicates) {
  }

  public void setSameNodeLevel(String sameNodeLevel) {
  }

  public PolymorphicFunctions.TypeCheckInterface getTypecheckingInformation() {
    return m_typeCheck;
  }

  public void setTypecheckingInformation(PolymorphicFunctions.TypeCheckInterface typeCheck) {
    m_typeCheck = typeCheck;
  }

  public XQueryUpdateType getUpdateType() {
    return m_updateType;
  }

  public void setUpdateType(XQueryUpdateType updateType) {
    m_updateType = updateType;
  }

  @Override
  public String toString() {
    return (m_name == null ? "?" : m_name.canonicalString()) + "#" + getArity();
  }

  /** Describes a built-in function and publishes it in a library module. */
  public abstract static class Builder {
    private QNameToken name;
    private Operator.Builder.Param[] params = new Operator.Builder.Param[0];
    private XQueryType returnType;
    private String implClassName;

    protected Builder() {
    }

    public Operator.Builder name(Namespace ns, String localName) {
      this.name = ns.createQName(localName);
      return this;
    }

    public Operator.Builder params(Operator.Builder.Param[] params) {
      this.params = params.clone();
      return this;
    }

    public Operator.Builder.Param param(String name, XQueryType type) {
      return new Param(type);
    }

    public Operator.Builder returnType(XQueryType returnType) {
      this.returnType = returnType;
      return this;
    }

    public Operator.Builder implementedBy(String className) {
      this.implClassName = className;
      return this;
    }

    // Properties the stand-in's compiler does not use.

    public Operator.Builder function(boolean function) {
      return this;
    }

    public Operator.Builder duplicates(char duplicates) {
      return this;
    }

    public Operator.Builder docOrder(char docOrder) {
      return this;
    }

    public Operator publish(BuiltInLibraryModule module) {
      List<XQueryType> types = new ArrayList<>();
      for (Param p : params) {
        types.add(p.type);
      }
      BaseOperator op = new BaseOperator(name, new Signature(types, returnType), implClassName);
      module.addOperator(op);
      return op;
    }

    public static class Param {
      final XQueryType type;

      Param(XQueryType type) {
        this.type = type;
      }
    }
  }
}
