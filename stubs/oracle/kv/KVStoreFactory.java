// Stand-in for the key/value store client (oracle.kv): opens a store. There is no server: a store is a
// directory on local disk, <root>/<store name>, where <root> is the Java system property "oracle.kv.root"
// (default: <java.io.tmpdir>/oracle-kv). The helper hosts are held but never contacted, so any
// oracle.kv.hosts value reaches this machine. The directory is created on first use. Every write is a file
// written aside and renamed into place, so what one thread or process puts, any later reader sees.
// Layout of a store directory:
//   kv/                  one file per record (key and value)
//   lob/                 one file per LOB
//   avro/*.avsc          the Avro catalog: one schema per file, known by its full name
//   tables/NAME.json     the definition of table NAME, e.g.
//                        {"fields":{"id":"INTEGER","name":"STRING"},"primaryKey":["id"]}
//                        (types STRING, INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN; fields in table order)
//   tables/NAME/         one file per row of table NAME (the row as JSON)
package oracle.kv;

import java.io.File;

import oracle.kv.impl.KVStoreImpl;

public final class KVStoreFactory {

  /** The system property naming the directory that holds the stores. */
  public static final String ROOT_PROPERTY = "oracle.kv.root";

  private KVStoreFactory() {
  }

  public static KVStore getStore(KVStoreConfig config) {
    String name = config.getStoreName();
    if (name == null || !name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*")) {
      throw new FaultException("Invalid store name: " + name, null);
    }
    String root = System.getProperty(ROOT_PROPERTY,
        new File(System.getProperty("java.io.tmpdir"), "oracle-kv").getPath());
    File dir = new File(root, name);
    if (!dir.mkdirs() && !dir.isDirectory()) {
      throw new FaultException("Cannot create the store directory " + dir, null);
    }
    return new KVStoreImpl(dir);
  }
}
