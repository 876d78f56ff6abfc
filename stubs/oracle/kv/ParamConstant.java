// Stand-in for the key/value store client (oracle.kv): the Hadoop configuration properties read by the
// input formats in oracle.kv.hadoop.
package oracle.kv;

public enum ParamConstant {
  KVSTORE_NAME("oracle.kv.kvstore"),
  KVSTORE_NODES("oracle.kv.hosts"),
  PARENT_KEY("oracle.kv.parentKey"),
  DEPTH("oracle.kv.depth"),
  SUB_RANGE("oracle.kv.subRange"),
  TABLE_NAME("oracle.kv.tableName"),
  PRIMARY_KEY("oracle.kv.primaryKey"),
  FIELD_RANGE("oracle.kv.fieldRange");

  private final String name;

  ParamConstant(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
