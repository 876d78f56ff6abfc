// Stand-in for the key/value store client (oracle.kv.hadoop): base of the input formats over a store (its
// records, or a table's rows in TableInputFormat). The job configuration names the store (oracle.kv.kvstore,
// oracle.kv.hosts) and the records (ParamConstant PARENT_KEY, DEPTH, SUB_RANGE as their toString forms);
// the subclass makes the reader.
package oracle.kv.hadoop;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import oracle.kv.FaultException;
import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.KVStoreFactory;
import oracle.kv.ParamConstant;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;

public abstract class KVInputFormatBase<K, V> extends InputFormat<K, V> {

  /** One split; the store is opened here first so that bad settings fail on the master. */
  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    openStore(context.getConfiguration()).close();
    return Collections.<InputSplit>singletonList(new KVInputSplit());
  }

  /** Opens the store the configuration names. */
  public static KVStore openStore(Configuration conf) throws IOException {
    String name = conf.get(ParamConstant.KVSTORE_NAME.getName());
    String[] hosts = conf.getTrimmedStrings(ParamConstant.KVSTORE_NODES.getName());
    if (name == null || hosts.length == 0) {
      throw new IOException(ParamConstant.KVSTORE_NAME.getName() + " and " + ParamConstant.KVSTORE_NODES.getName()
          + " must be set");
    }
    try {
      return KVStoreFactory.getStore(new KVStoreConfig(name, hosts));
    } catch (FaultException e) {
      throw new IOException(e);
    }
  }
}
