/*
 * Turns each tuple from the map phase into a Hadoop key/value pair. writeReturn walks the deflated
 * input one item at a time, and serializeKVTuple splits each tuple at its top-level separator. The
 * leading tokens form the key and go into a reused TokenBuffer; the rest go to the value writer.
 * KeyWritable carries the key tokens plus the job's key and FD counts, serializes them with the
 * binary token writer, and hashes only the first keyCount atomic tokens. Ordering is left to
 * ComparatorImpl, which compares the same tokens with a configured TokenComparator.
 */
package oracle.hadoop.xquery.runtime;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.xquery.context.OXHConfiguration;
import oracle.hadoop.xquery.context.OXHContext;
import oracle.xml.xquery.adapter.beabinxml.TokenByteReader;
import oracle.xml.xquery.adapter.beabinxml.TokenByteWriter;
import oracle.xml.xquery.adapter.beabinxml.util.AbstractBinaryStore;
import oracle.xml.xquery.datetime.DayTimeDuration;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.runtime.collation.CodepointCollator;
import oracle.xml.xquery.runtime.compare.TokenComparator;
import oracle.xml.xquery.runtime.indexes.HashListMapFactory;
import oracle.xml.xquery.runtime.tuple.DeflateTuples;
import oracle.xml.xquery.runtime.util.TokenBuffer;
import oracle.xml.xquery.streams.Materializer;
import oracle.xml.xquery.tokens.AtomicToken;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.ItemIterator;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.io.WritableUtils;

public final class MRMap2ReduceWriter extends MRIntermediateWriter {

  /**
   * Reused for every tuple: it is cleared at the start of each one and referenced, not copied, by
   * m_keyWritable.
   */
  private final TokenBuffer m_keyData;
  private final KeyWritable m_keyWritable;
  /**
   * Number of key items and FD items per tuple, read once from the job configuration.
   */
  private final int m_keyCount;
  private final int m_fdCount;
  private final ItemIterator m_ii;


  public MRMap2ReduceWriter(
          MRWorkerContext<?, ?, ?, ?> mrWorkerContext,
          Context queryContext,
          Context dynContext,
          TokenIterator inputIter) {
    super(
            mrWorkerContext,
            queryContext,
            dynContext,
            DeflateTuples.wrap(inputIter));

    OXHConfiguration conf = mrWorkerContext.getConfiguration();

    m_keyData = new TokenBuffer();
    m_keyCount = conf.getJobReduceKeyCount();
    m_fdCount = conf.getJobReduceFDCount();

    // One KeyWritable serves every tuple; setConf gives it the query time zone that hashCode
    // needs.
    m_keyWritable = new KeyWritable();
    m_keyWritable.setConf(conf.getHadoopConfiguration());

    m_ii = new ItemIterator();
  }


  @Override
  public void writeReturn() throws XQueryException, IOException, InterruptedException {
    // Each item of the return stream must hold exactly one tuple. serializeKVTuple consumes it up
    // to the closing END_TUPLE, and any token left over in the item throws.
    m_returnIter.open();

    while (m_returnIter.hasNext()) {
      m_ii.bind(m_returnIter);
      m_ii.open();

      serializeKVTuple();

      if (m_ii.hasNext()) {
        throw new IllegalStateException(Token.Kind.toString(m_ii.next().getKind()));
      }
      m_ii.close();
    }
    m_returnIter.close();
  }


  /**
   * Splits one tuple into its key part, collected in m_keyData, and its value
   * part, written through the value writer, then emits the pair.
   */
  private void serializeKVTuple() throws XQueryException, IOException, InterruptedException {
    // tbw stays null while key tokens are read and becomes the value writer at the top-level
    // separator. seenTuples counts top-level boundaries, and depth tracks tuple nesting.
    TokenByteWriter tbw = null;
    int seenTuples = 0;
    int depth = 0;

    {
      // The item must start with a tuple. peekNext checks without consuming, so the loop still
      // reads that BEGIN_TUPLE and raises depth to 1.
      Token te = m_ii.peekNext();
      if (te.getKind() != Token.Kind.BEGIN_TUPLE) {
        throw new IllegalStateException(Token.Kind.toString(te.getKind()));
      }
    }

    m_keyData.clear();

    while (true) {
      Token td = m_ii.next();

      switch (td.getKind()) {
        // Each BEGIN_TUPLE token raises the depth by one. At depth 1, the first boundary is the outer
        // opener, which starts the key part. A following TUPLE_SEPARATOR token switches output to the value
        // writer, and any further boundary throws.
        case Token.Kind.BEGIN_TUPLE:
          depth++;
          // fall through

        case Token.Kind.TUPLE_SEPARATOR:
          // Nested boundaries (depth above 1) carry no meaning here and are copied into the key or
          // value like any other token. Top-level boundaries are never copied.
          if (depth == 1) {
            switch (seenTuples) {
              case 0:
                break;
              case 1:
                tbw = getValueWriter();
                break;
              default:
                throw new IllegalStateException(String.valueOf(seenTuples));
            }

            seenTuples++;
            continue;
          }
          break;

        case Token.Kind.END_TUPLE:
          // Nested END_TUPLE tokens are copied; the one that closes the outer tuple emits the pair
          // and is not copied. For example, with BEGIN_TUPLE k1 k2 TUPLE_SEPARATOR v END_TUPLE, k1
          // and k2 go to m_keyData, the separator switches to the value writer, v is written, and
          // END_TUPLE emits the pair.
          if (--depth == 0) {
            writeTaskOutput(createKeyWritable(), createValueWritable());
            return;
          }
          break;
      }

      if (tbw == null) {
        m_keyData.add(td);
      } else {
        tbw.writeToken(td);
      }
    }
  }


  private KeyWritable createKeyWritable() {
    // Passes the buffer itself, so writeTaskOutput must be done with the key before the next tuple
    // clears m_keyData.
    m_keyWritable.setValue(m_keyData, m_keyCount, m_fdCount);
    return m_keyWritable;
  }


  /**
   * Shuffle key holding a tuple's key-part tokens. Hashing and ComparatorImpl look only at the
   * first keyCount atomic tokens and skip tuple markers, so FD tokens after them travel with the
   * key without affecting either.
   */
  public static final class KeyWritable implements WritableComparable<KeyWritable>, Configurable {

    // token kinds that delimit tuples and are skipped when hashing or comparing keys
    private static final short[] TUPLE_KINDS = {
      Token.Kind.BEGIN_TUPLE,
      Token.Kind.TUPLE_SEPARATOR,
      Token.Kind.END_TUPLE
    };

    /**
     * Query time zone from setConf; hashCode throws IllegalStateException if it was never set.
     */
    private DayTimeDuration m_timezone;
    private TokenBuffer m_data;
    private int m_keyCount;
    private int m_fdCount;
    private AbstractBinaryStore<DataInput, DataOutput> m_writerStore;
    private TokenByteWriter m_writer;
    private AbstractBinaryStore<DataInput, DataOutput> m_readerStore;
    private TokenByteReader m_reader;
    /**
     * Cached hash where 0 means not yet computed. setValue resets it, and a hash that happens to
     * be 0 is recomputed on each call.
     */
    private int m_hashCode;


    @Override
    public void setConf(Configuration conf) {
      m_timezone = OXHConfiguration.getQueryTimeZone(conf);
    }


    @Override
    public Configuration getConf() {
      throw new UnsupportedOperationException();
    }


    /**
     * A single key with no FD items may hold at most one token, which matches the one-token read
     * path in readFields.
     */
    public void setValue(TokenBuffer data, int keyCount, int fdCount) {
      m_data = data;
      m_keyCount = keyCount;
      m_fdCount = fdCount;
      m_hashCode = 0;

      if (isSingleKey()) {
        if (m_data.size() > 1) {
          throw new IllegalArgumentException(String.valueOf(m_data.size()));
        }
      }
    }


    public TokenBuffer getData() {
      return m_data;
    }


    private boolean isSingleKey() {
      return m_keyCount == 1 && m_fdCount == 0;
    }


    @Override
    public void write(DataOutput out) throws IOException {
      // Layout is vint keyCount, vint fdCount, vint token count, then the tokens in binary token
      // form; readFields reads them back in the same order.
      try {
        final int dataSize = m_data.size();
        WritableUtils.writeVInt(out, m_keyCount);
        WritableUtils.writeVInt(out, m_fdCount);
        WritableUtils.writeVInt(out, dataSize);

        if (dataSize > 0) {
          // The store and writer are created on first use and pointed at the current stream on
          // every call.
          TokenByteWriter writer = m_writer;

          if (writer == null) {
            m_writerStore =
                    new TokenByteWriter.DataOutputBinaryStore();

            m_writer = writer = MRIntermediateWriter.createBinaryWriter();
          }

          m_writerStore.reset(null, out);
          writer.reset(m_writerStore);

          for (int i = 0; i < dataSize; ++i) {
            writer.writeToken(m_data.get(i));
          }
        }
      } catch (XQueryException xqe) {
        throw new IOException(xqe);
      }
    }


    @Override
    public void readFields(DataInput in) throws IOException {
      try {
        m_keyCount = WritableUtils.readVInt(in);
        m_fdCount = WritableUtils.readVInt(in);
        final int dataSize = WritableUtils.readVInt(in);

        // The buffer is reused across reads and cleared first, so tokens from the previous record
        // never remain.
        if (m_data == null) {
          m_data = new TokenBuffer();
        } else {
          m_data.clear();
        }

        if (dataSize > 0) {
          TokenByteReader reader = m_reader;
          if (reader == null) {
            m_readerStore =
                    new TokenByteReader.DataInputBinaryStore();

            m_reader = reader = new TokenByteReader(false, false);
          }

          m_readerStore.reset(in, null);
          reader.reset(m_readerStore, null);

          // With one key and no FD items, a single atomic token is read directly. Otherwise
          // exactly dataSize tokens are materialized, and any extra token throws.
          if (isSingleKey()) {
            reader.nextToken();
            m_data.add(reader.createAtomicToken());
          } else {
            TokenIterator ti =
                    Materializer.createTokenIterator(
                            null,
                            Context.staticContext,
                            BasicTokenFactory.INSTANCE,
                            reader, null);

            ti.open();
            for (int i = 0; i < dataSize; ++i) {
              m_data.add(ti.next());
            }

            if (ti.hasNext()) {
              throw new IllegalStateException(String.valueOf(ti.next()));
            }
            ti.close();
          }
        }
      } catch (XQueryException xqe) {
        throw new IOException(xqe);
      }
    }


    /**
     * There is no natural ordering; keys are ordered through ComparatorImpl instead.
     */
    @Override
    public int compareTo(KeyWritable other) {
      throw new UnsupportedOperationException();
    }


    @Override
    public int hashCode() {
      int hashCode = m_hashCode;

      if (hashCode == 0) {
        DayTimeDuration timezone = m_timezone;

        if (timezone == null) {
          throw new IllegalStateException();
        }

        try {
          hashCode = 1;

          // Mixes at most keyCount simple tokens into the hash as 31 * h + x, skipping tuple
          // markers, after turning each token into a key token under the query time zone. For
          // example, with keyCount 1 and tokens [BEGIN_TUPLE, a, b], BEGIN_TUPLE is skipped, the
          // hash becomes 31 * 1 + h(a), and the loop stops before b.
          int keysLeft = m_keyCount;
          final int dataCount = m_data.size();

          for (int i = 0; i < dataCount && keysLeft > 0; ++i) {
            Token token = m_data.get(i);

            if (Token.Kind.isSimple(token)) {
              hashCode =
                      31 * hashCode + HashListMapFactory
                      .keyTokenOf(token, timezone, BasicTokenFactory.INSTANCE, false).hashCode();

              keysLeft--;
            } else if (Token.Kind.isOneOf(token, TUPLE_KINDS)) {
              // skip over non-key tokens
            } else {
              throw new IllegalArgumentException(Token.Kind.toString(token.getKind()));
            }
          }

          m_hashCode = hashCode;
        } catch (XQueryException xqe) {
          throw new IllegalStateException(xqe);
        }
      }
      return hashCode;
    }


    public static final class ComparatorImpl extends WritableComparator implements Configurable {

      private TokenComparator m_cmpr;


      /**
       * The true flag makes WritableComparator create KeyWritable instances, read raw bytes into
       * them through readFields, and call compare on those objects.
       */
      public ComparatorImpl() {
        super(KeyWritable.class, true);
      }


      @Override
      public void setConf(Configuration conf) {
        // Builds a runtime context from the job configuration and fixes its current time before
        // creating the TokenComparator, which compares strings by codepoint.
        Context context = new Context(Context.staticContext);
        OXHContext.configureRuntimeContext(
                context,
                context,
                new OXHConfiguration(conf),
                true);

        context.initCurrentTime();

        m_cmpr = new TokenComparator(context, context, CodepointCollator.INSTANCE);
      }


      @Override
      public Configuration getConf() {
        throw new UnsupportedOperationException();
      }


      @Override
      public int compare(WritableComparable wc1, WritableComparable wc2) {
        final KeyWritable keyWritable1 = (KeyWritable) wc1;
        final int keyCount = keyWritable1.m_keyCount;
        final KeyWritable keyWritable2 = (KeyWritable) wc2;
        final int keyCount2 = keyWritable2.m_keyCount;

        // Keys with different key counts cannot be ordered and throw.
        if (keyCount != keyCount2) {
          throw new IllegalArgumentException(keyCount + "!=" + keyCount2);
        }

        final TokenBuffer data1 = keyWritable1.m_data;
        final int dataCount1 = data1.size();

        final TokenBuffer data2 = keyWritable2.m_data;
        final int dataCount2 = data2.size();

        int keysLeft = keyCount;
        int i = 0;

        // Both buffers are walked at the same index. Tuple markers are skipped without using up a
        // key, and simple tokens are compared, with the first nonzero result deciding. After
        // keyCount equal simple tokens the keys are equal, so trailing FD tokens never change the
        // order, matching hashCode. Different token kinds at one index throw.
        while (keysLeft > 0) {
          boolean keyDone = false;
          Token at1 = null;
          Token at2 = null;

          if (i < dataCount1) {
            at1 = data1.get(i);
          }

          if (i < dataCount2) {
            at2 = data2.get(i);
          }

          if (at1 != null && at2 != null) {
            final short atKind1 = at1.getKind();
            final short atKind2 = at2.getKind();

            if (atKind1 != atKind2) {
              throw new IllegalArgumentException(
                      Token.Kind.toString(atKind1) + "!= " + Token.Kind.toString(atKind2));
            }

            if (Token.Kind.isSimple(atKind1)) {
              keyDone = false;
            } else if (Token.Kind.isOneOf(atKind1, TUPLE_KINDS)) {
              keyDone = true;
            } else {
              throw new IllegalArgumentException(Token.Kind.toString(atKind1));
            }
          }

          if (!keyDone) {
            int rc = m_cmpr.compare((AtomicToken) at1, (AtomicToken) at2);

            if (rc != 0) {
              return rc;
            }
            keysLeft--;
          }

          i++;
        }

        return 0;
      }
    }
  }
}
