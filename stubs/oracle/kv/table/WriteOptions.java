// Stand-in for the key/value store client (oracle.kv.table): write options (the callers pass null).
package oracle.kv.table;

public class WriteOptions {
}
