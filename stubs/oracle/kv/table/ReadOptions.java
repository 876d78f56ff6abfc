// Stand-in for the key/value store client (oracle.kv.table): read options (the callers pass null).
package oracle.kv.table;

public class ReadOptions {
}
