// Stand-in for the key/value store client (oracle.kv): a write durability policy, held by the store
// configuration (every write is a closed file at once).
package oracle.kv;

public class Durability {

  public enum SyncPolicy { SYNC, NO_SYNC, WRITE_NO_SYNC }

  public enum ReplicaAckPolicy { ALL, NONE, SIMPLE_MAJORITY }

  public static final Durability COMMIT_NO_SYNC =
      new Durability(SyncPolicy.NO_SYNC, SyncPolicy.NO_SYNC, ReplicaAckPolicy.SIMPLE_MAJORITY);

  private final SyncPolicy masterSync;
  private final SyncPolicy replicaSync;
  private final ReplicaAckPolicy replicaAck;

  public Durability(SyncPolicy masterSync, SyncPolicy replicaSync, ReplicaAckPolicy replicaAck) {
    this.masterSync = masterSync;
    this.replicaSync = replicaSync;
    this.replicaAck = replicaAck;
  }

  public SyncPolicy getMasterSync() {
    return masterSync;
  }

  public SyncPolicy getReplicaSync() {
    return replicaSync;
  }

  public ReplicaAckPolicy getReplicaAck() {
    return replicaAck;
  }
}
