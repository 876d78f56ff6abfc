/*
 * Abstract base for get operators built on FirstOrderIterator: subclasses pass their contexts and
 * input iterators to the super constructor, reach the OXH context through a shared helper, and
 * declare one of the shared signature lists, each mapping one string argument to a result type.
 */
package oracle.hadoop.xquery.adapter;

import java.util.Collections;
import java.util.List;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.xml.xquery.iterators.FirstOrderIterator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.CollectionTools;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Base class for the get operators, with the signatures they use.
 */
public abstract class OXHGet extends FirstOrderIterator {
  protected OXHGet(Context context, Context staticContext, 
                   TokenIterator[] inputs) {
    super(context, staticContext, inputs);
  }
  
  /**
   * Resolves the OXH context from the inherited m_context on every call; this class caches
   * nothing.
   */
  protected final OXHContext getOXHContext() {
    return OXHContext.get(m_context);
  }
  
  /**
   * Each list here holds exactly one signature with a single string parameter; singletonList makes
   * it immutable, so subclasses can share one instance.
   */
  public static final List<Signature> SIGNATURE_STRING_ELEMENT_QUES = 
    Collections.singletonList(new Signature(
        CollectionTools.newList(XQueryType.STRING), 
        XQueryType.ANYELEMENT_QUES));
  
  public static final List<Signature> SIGNATURE_STRING_TEXT_QUES = 
    Collections.singletonList(new Signature(
        CollectionTools.newList(XQueryType.STRING), 
        XQueryType.TEXT_QUES));
  
  /**
   * Only the result type differs from its neighbours, and it comes from OXHCollection instead of
   * XQueryType.
   */
  public static final List<Signature> 
  SIGNATURE_STRING_DOCUMENT_UNTYPED_ELEMENT_QUES =
  Collections.singletonList(new Signature(
      CollectionTools.newList(XQueryType.STRING), 
      OXHCollection.TYPE_DOCUMENT_UNTYPED_ELEMENT_QUES));

  public static final List<Signature> 
  SIGNATURE_STRING_DOCUMENT_UNTYPED_ELEMENTS_QUES =
  Collections.singletonList(new Signature(
      CollectionTools.newList(XQueryType.STRING), 
      XQueryType.UNTYPEDDOCUMENT_QUES));
  
  public static final List<Signature> SIGNATURE_STRING_STRING_QUES = 
    Collections.singletonList(new Signature(
        CollectionTools.newList(XQueryType.STRING), 
        XQueryType.STRING_QUES));
}
