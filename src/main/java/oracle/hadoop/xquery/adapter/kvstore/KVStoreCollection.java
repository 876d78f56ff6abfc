/*
 * Turns the arguments of a KVStore collection call into a job input description. execute reads the
 * key path and the optional depth, sub range and content type from its sub-iterators, parses them
 * into KVStore types, and returns them wrapped in a KVStoreInputSource meta-token. When the job is
 * set up, that source's configure method writes each non-null value into the job configuration, so
 * an omitted or empty argument leaves the matching setting unset. The nested deserializer factory
 * supplies the implementation class name for each KVStore API and the typed signatures that fix
 * the accepted argument counts and result types.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.runtime.MRJob;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.kv.Depth;
import oracle.kv.Key;
import oracle.kv.KeyRange;
import oracle.kv.ParamConstant;
import oracle.kv.Value;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.tokens.BasicExtendedTokenFactory;
import oracle.xml.xquery.tokens.IntegerToken;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.CollectionTools;
import oracle.xml.xquery.util.Pair;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.conf.Configuration;

public final class KVStoreCollection extends OXHCollection
{
  public KVStoreCollection(
    Context context,
    Context staticContext,
    TokenIterator[] subIters) {
    super(context, staticContext, subIters);
  }

  /**
   * Argument 0 is always the key path; arguments 1 to 3 are depth, sub range and content type, and
   * only those actually passed are read.
   */
  @Override
  protected Token execute() throws XQueryException
  {
    // ('key path', depth, sub range, content type)

    // decode the input parameters

    Depth depth_          = null;
    // Each of these stays null unless its argument is present and non-empty, and a null value is
    // later skipped by configure.
    KeyRange subRange_    = null;
    String cntTypeStr_    = null;

    // BEGIN NO-BREAK
    switch(m_subIters.length){
    // A single argument carries only the key path, so depth, sub range and content type all stay
    // null.
    case 1:
      break;
    // Only case 2 breaks, so the cases fall through: four arguments read content type, sub range
    // and depth; three read sub range and depth; two read only depth.
    case 4: {
      StringToken tok_ = (StringToken) m_subIters[3].next();
      // An empty-sequence argument gives a null token, which leaves the value null instead of
      // failing.
      cntTypeStr_ = (tok_ != null)? tok_.getStringValue() :null;
    }
    case 3: {
      StringToken tok_ = (StringToken) m_subIters[2].next();
      subRange_ = (tok_ != null)? parseSubRange(tok_.getStringValue()) :null;
    }
    case 2: {
      IntegerToken tok_ = (IntegerToken) m_subIters[1].next();
      // The integer is used as an index into Depth.values(), so 0 selects the first constant;
      // parseDepth reports negative or too large values.
      depth_ = (tok_ != null)? parseDepth((int) tok_.longValueExact()) :null;
      break;
    }
    // Any other argument count, for example 0 or 5, matches none of the declared signatures and
    // ends in an IllegalStateException carrying the count.
    default:
      throw new IllegalStateException(String.valueOf(m_subIters.length));
    }
    // END NO-BREAK

    StringToken pathTok_  = (StringToken) m_subIters[0].next();
    // A missing path leaves the parent key null, so configure writes no parent key setting.
    Key parentKey_        = (pathTok_ != null)? parseKey(pathTok_.getStringValue()) :null;

    // TODO: assert valid subRange_ and depth_

    KVStoreInputSource source_ =
      new KVStoreInputSource(parentKey_,depth_,subRange_,cntTypeStr_);

    // return the configurator as a meta-token

    return BasicExtendedTokenFactory.INSTANCE.
      createMetaToken(MRJobConfigurator.MRInputSource.class,source_);
  }

  /**
   * Turns a parse failure from Key.fromString into user error KVST0001 carrying the offending path
   * string.
   */
  private Key parseKey(String keyPathStr_) throws XQueryException
  {
    try {
      return Key.fromString(keyPathStr_);
    }
    catch(IllegalArgumentException x_){
      reportUserError(OXHException.KVST0001,x_, keyPathStr_);
      throw new IllegalStateException(); // make compiler happy
    }
  }

  /**
   * Valid ids run from 0 to Depth.values().length - 1; for example -1 is reported as KVST0001 with
   * "-1" as its text.
   */
  private Depth parseDepth(int depthId_) throws XQueryException
  {
    Depth depthOrd_[] = Depth.values();
    if( depthId_ < 0 || depthId_ >= depthOrd_.length){
      reportUserError(OXHException.KVST0001, String.valueOf(depthId_));
    }
    return depthOrd_[depthId_];
  }

  /**
   * Turns a parse failure from KeyRange.fromString into user error KVST0001 carrying the offending
   * range string.
   */
  private KeyRange parseSubRange(String subRangeStr_) throws XQueryException
  {
    try {
      return KeyRange.fromString(subRangeStr_);
    }
    catch(IllegalArgumentException x_){
      reportUserError(OXHException.KVST0001,x_, subRangeStr_);
      throw new IllegalStateException(); // make compiler happy
    }
  }

  /**
   * Immutable holder of the parsed arguments; it is an inner class so that it can reach the owning
   * collection's operator.
   */
  private final class KVStoreInputSource
    extends MRJobConfigurator.MRInputSource<Key, Value>
  {
    public KVStoreInputSource(
      Key parentKey,
      Depth depth,
      KeyRange subRange,
      String contentType)
    {
      // Hands the owning collection's operator and KVStoreInputFormat.class to MRInputSource.
      super(KVStoreCollection.this.getOperator(), KVStoreInputFormat.class);

      m_parentKey = parentKey;
      m_depth = depth;
      m_subRange = subRange;
      m_contentType = contentType;
    }

    @Override
    public void configure(MRJob job) throws XQueryException, IOException
    {
      super.configure(job);

      OXHConfiguration conf        = job.getConfiguration();
      Configuration conf2          = conf.getHadoopConfiguration();

      // Parent key, depth and sub range are stored as their toString forms under the ParamConstant
      // names, while the content type goes through setMediaType on the OXH configuration instead.
      if( m_parentKey != null ){
        conf2.set(ParamConstant.PARENT_KEY.getName(),m_parentKey.toString());
      }
      if( m_depth != null ){
        conf2.set(ParamConstant.DEPTH.getName(),m_depth.toString());
      }
      if( m_subRange != null ){
        conf2.set(ParamConstant.SUB_RANGE.getName(),m_subRange.toString());
      }
      if( m_contentType != null ){
        conf.setMediaType(m_contentType);
      }
    }

    private final Key m_parentKey;
    private final Depth m_depth;
    private final KeyRange m_subRange;
    private final String m_contentType;
  }

  public static final class KVStoreCollectionDeserializerFactory
    extends KVStoreDeserializerFactory
  {
    public KVStoreCollectionDeserializerFactory()
    {
      super(OP_IMPLS,
            SIGNATURES_DOCUMENT_UNTYPED_ELEMENT_STAR,
            SIGNATURES_ELEMENT_STAR,
            SIGNATURES_TIKA,
            SIGNATURES_TEXT_STAR,
            SIGNATURES_STRING_STAR,
            SIGNATURES_TABLE_JSON_TEXT);
    }

    /**
     * Maps the KV API to this class and the TABLE API to KVStoreTableCollection, both resolved to
     * full names through OXHDataFormat.KV.
     */
    private static final Map<KVStoreParameters.KVStoreAPI, String> OP_IMPLS =
      CollectionTools.unmodifiableMap(KVStoreParameters.KVStoreAPI.class,
        Pair.of(KVStoreParameters.KVStoreAPI.KV,
                OXHDataFormat.KV.getClassName("KVStoreCollection")),
        Pair.of(KVStoreParameters.KVStoreAPI.TABLE,
                OXHDataFormat.KV.getClassName("KVStoreTableCollection")));

    /**
     * Each list holds one signature per accepted argument count and shares the result type named
     * in its field.
     */
    private static final List<Signature> SIGNATURES_DOCUMENT_UNTYPED_ELEMENT_STAR;
    private static final List<Signature> SIGNATURES_ELEMENT_STAR;
    private static final List<Signature> SIGNATURES_TEXT_STAR;
    private static final List<Signature> SIGNATURES_STRING_STAR;
    private static final List<Signature> SIGNATURES_TIKA;
    private static final List<Signature> SIGNATURES_TABLE_JSON_TEXT;
    static
    {
      // argPn holds the first n parameter types, each optional: path string, depth int, range
      // string and content type string.
      List<XQueryType> argP1 =
        Collections.singletonList(XQueryType.STRING_QUES);
      List<XQueryType> argP2 =
        CollectionTools.newList(XQueryType.STRING_QUES, XQueryType.INT_QUES);
      List<XQueryType> argP3 =
        CollectionTools.newList(XQueryType.STRING_QUES, XQueryType.INT_QUES, XQueryType.STRING_QUES );
      List<XQueryType> argP4 =
        CollectionTools.newList(XQueryType.STRING_QUES, XQueryType.INT_QUES, XQueryType.STRING_QUES, XQueryType.STRING_QUES );

      SIGNATURES_DOCUMENT_UNTYPED_ELEMENT_STAR =
        CollectionTools.newList(
          new Signature(argP1, TYPE_DOCUMENT_UNTYPED_ELEMENT_STAR),
          new Signature(argP2, TYPE_DOCUMENT_UNTYPED_ELEMENT_STAR),
          new Signature(argP3, TYPE_DOCUMENT_UNTYPED_ELEMENT_STAR));
      SIGNATURES_ELEMENT_STAR =
        CollectionTools.newList(
          new Signature(argP1, XQueryType.ANYELEMENT_STAR),
          new Signature(argP2, XQueryType.ANYELEMENT_STAR),
          new Signature(argP3, XQueryType.ANYELEMENT_STAR));
      SIGNATURES_TEXT_STAR =
        CollectionTools.newList(
          new Signature(argP1, XQueryType.TEXT_STAR),
          new Signature(argP2, XQueryType.TEXT_STAR),
          new Signature(argP3, XQueryType.TEXT_STAR));
      SIGNATURES_STRING_STAR =
        CollectionTools.newList(
          new Signature(argP1, XQueryType.STRING_STAR),
          new Signature(argP2, XQueryType.STRING_STAR),
          new Signature(argP3, XQueryType.STRING_STAR));
      // This is the only set built with argP4, so only these signatures accept the fourth
      // content-type argument.
      SIGNATURES_TIKA =
        CollectionTools.newList(
          new Signature(argP1, TYPE_DOCUMENT_UNTYPED_ELEMENTS_STAR),
          new Signature(argP2, TYPE_DOCUMENT_UNTYPED_ELEMENTS_STAR),
          new Signature(argP3, TYPE_DOCUMENT_UNTYPED_ELEMENTS_STAR),
          new Signature(argP4, TYPE_DOCUMENT_UNTYPED_ELEMENTS_STAR));

      // Table signatures take a required string followed by up to two optional strings, and every
      // count returns string*.
      List<XQueryType> argT1 =
        Collections.singletonList(XQueryType.STRING);
      List<XQueryType> argT2 =
        CollectionTools.newList(XQueryType.STRING, XQueryType.STRING_QUES);
      List<XQueryType> argT3 =
        CollectionTools.newList(XQueryType.STRING, XQueryType.STRING_QUES,XQueryType.STRING_QUES);

      SIGNATURES_TABLE_JSON_TEXT =
        CollectionTools.newList(
          new Signature(argT1, XQueryType.STRING_STAR),
          new Signature(argT2, XQueryType.STRING_STAR),
          new Signature(argT3, XQueryType.STRING_STAR)
          );
    }
  }
}
