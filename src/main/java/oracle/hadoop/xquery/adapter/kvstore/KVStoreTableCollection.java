/*
 * Implements the table collection function. It reads a table name plus an optional primary key and
 * field range given as JSON text, validates them against the store, and returns a meta token
 * holding an MRInputSource. A store handle is opened only for this validation and is closed before
 * returning. Later, the input source's configure sets up TableInputFormat by writing the table
 * name and any normalized key and range into the Hadoop configuration.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import java.io.IOException;
import java.io.StringWriter;

import oracle.hadoop.xquery.adapter.OXHCollection;
import oracle.hadoop.xquery.adapter.json.JSONTokenIterator;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.runtime.MRJob;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.kv.ParamConstant;
import oracle.kv.hadoop.table.TableInputFormat;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.BasicExtendedTokenFactory;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.conf.Configuration;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

public final class KVStoreTableCollection extends OXHCollection
{
  public KVStoreTableCollection(Context context, Context staticContext, TokenIterator[] subIters)
  {
    super(context, staticContext, subIters);
  }

  @Override
  protected Token execute() throws XQueryException
  {
    String primaryKey = null;
    String fieldRange = null;
    // One argument is the table name; two add a primary key; three add a field range. Case 3 reads
    // the range and then falls through to read the key. A null token leaves that value null, and
    // any other arity throws IllegalStateException.
    switch (m_subIters.length) {
      case 1:
        /* table name only */
        break;
      case 3:
        /* table name, primary key and field range */
        StringToken ftok = (StringToken)m_subIters[2].next();
        if (ftok != null)
          fieldRange = ftok.getStringValue();
      case 2:
        /* table name and primary key */
        StringToken ktok = (StringToken)m_subIters[1].next();
        if (ktok != null)
          primaryKey = ktok.getStringValue();
        break;
      default:
        throw new IllegalStateException(String.valueOf(m_subIters.length));
    }
    // The name comes from the first argument and is read after the optional ones; its token is
    // cast and used without a null check.
    String tableName = ((StringToken)m_subIters[0].next()).getStringValue();

    final OXHContext oxhcxt = getOXHContext();
    KVStoreContext.KVStoreHandle hdl = KVStoreContext.get(oxhcxt).getKVStore();
    try {
      Table table = hdl.get().getTableAPI().getTable(tableName);
      // An unknown table raises KVST0022. Because the lookup sits inside try/finally, the handle
      // is closed on both success and failure.
      if (table == null)
        throw OXHException.KVST0022.create(m_sourceLoc, tableName);

      /* Make sure these are correct JSON text expressions */
      if (primaryKey != null)
        primaryKey = normalizePrimaryKey(primaryKey, table);
      if (fieldRange != null)
        fieldRange = normalizeFieldRange(fieldRange, oxhcxt);
    } finally {
      hdl.close();
    }

    final MRJobConfigurator.MRInputSource<PrimaryKey, Row> inputSource =
      new KVStoreTableInputSource(tableName, primaryKey, fieldRange);

    return BasicExtendedTokenFactory.INSTANCE.
        createMetaToken(MRJobConfigurator.MRInputSource.class, inputSource);
  }

  private String normalizePrimaryKey(String primaryKeyJson, Table table)
    throws XQueryException
  {
    try {
      // Parsing against the table's definition checks the key's fields, and printing it back in
      // non-pretty form yields the normalized text passed to the job. Any runtime failure becomes
      // KVST0023 naming the input.
      PrimaryKey pk = table.createPrimaryKeyFromJson(primaryKeyJson, false);
      return pk.toJsonString(false);
    }
    catch (RuntimeException re) {
      throw OXHException.KVST0023.create(m_sourceLoc, re, primaryKeyJson);
    }
  }

  private String normalizeFieldRange(String fieldRangeJson, OXHContext oxhcxt)
    throws XQueryException
  {
    try {
      JsonFactory jsonFactory = JSONTokenIterator.createJsonFactory(oxhcxt);

      JsonParser parser = jsonFactory.createJsonParser(fieldRangeJson);
      StringWriter strbuf = new StringWriter();
      JsonGenerator generator = jsonFactory.createJsonGenerator(strbuf);

      // Input with no JSON token at all raises KVST0025. Otherwise, only the first JSON value is
      // copied, and any text after it is not read.
      if (parser.nextToken() == null)
        throw OXHException.KVST0025.create(m_sourceLoc, fieldRangeJson);

      generator.copyCurrentStructure(parser);
      // Closing the generator flushes it into strbuf; the text is read only after that.
      generator.close();

      return strbuf.toString();
    }
    catch (IOException ioe) {
      // Malformed JSON reported by Jackson as an IOException also becomes KVST0025.
      throw OXHException.KVST0025.create(m_sourceLoc, ioe, fieldRangeJson);
    }
  }

  /**
   * Carries the validated strings from execute into job setup; a null key or range means that
   * argument was not given.
   */
  private final class KVStoreTableInputSource
    extends MRJobConfigurator.MRInputSource<PrimaryKey, Row> {

    private final String m_tableName;
    private final String m_primaryKeyJsonText;
    private final String m_fieldRangeJsonText;

    private KVStoreTableInputSource(String tableName,
                                    String primaryKeyJsonText,
                                    String fieldRangeJsonText)
    {
      // The source belongs to the enclosing collection's operator and reads through
      // TableInputFormat.
      super(KVStoreTableCollection.this.getOperator(), TableInputFormat.class);

      m_tableName = tableName;
      m_primaryKeyJsonText = primaryKeyJsonText;
      m_fieldRangeJsonText = fieldRangeJsonText;
    }

    @Override
    public void configure(MRJob job) throws XQueryException, IOException
    {
      super.configure(job);

      Configuration hadoopConf = job.getConfiguration().getHadoopConfiguration();
      hadoopConf.set(ParamConstant.TABLE_NAME.getName(), m_tableName);
      // The primary key and field range parameters are set only when present; otherwise they are
      // left untouched in the configuration.
      if (m_primaryKeyJsonText != null) {
        hadoopConf.set(ParamConstant.PRIMARY_KEY.getName(),
                       m_primaryKeyJsonText);
      }
      if (m_fieldRangeJsonText != null) {
        hadoopConf.set(ParamConstant.FIELD_RANGE.getName(),
                       m_fieldRangeJsonText);
      }
    }
  }
}
