/*
 * Creates the SeqFileParameters that the sequence-file factories read, which SeqFilePut casts to
 * for compression.
 */
package oracle.hadoop.xquery.adapter.seqfile;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;

public abstract class SeqFileSerDeFactory implements OXHDataFormat.SerDeFactory {

  @Override
  public OXHParameters createParameters() {
    return new SeqFileParameters();
  }
}
