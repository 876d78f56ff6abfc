// Stand-in for the key/value store client (oracle.kv.hadoop): the one split of a store or table input. It
// carries nothing: the readers take the store and the selection from the job configuration.
package oracle.kv.hadoop;

import java.io.DataInput;
import java.io.DataOutput;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

public class KVInputSplit extends InputSplit implements Writable {

  @Override
  public long getLength() {
    return 0;
  }

  @Override
  public String[] getLocations() {
    return new String[0];
  }

  @Override
  public void write(DataOutput out) {
  }

  @Override
  public void readFields(DataInput in) {
  }
}
