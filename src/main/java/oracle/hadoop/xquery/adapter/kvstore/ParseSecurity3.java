package oracle.hadoop.xquery.adapter.kvstore;

import java.util.Properties;

import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.util.Procedure;
import oracle.kv.KVStoreConfig;
import oracle.kv.impl.security.util.KVStoreLogin;
import oracle.xml.xquery.exceptions.XQueryException;

public final class ParseSecurity3 implements Procedure {
  @Override
  public void execute(Object config, Object value) throws XQueryException {
    try {
      String security = (String) value;
      Properties props = KVStoreLogin.createSecurityProperties(security);
      ((KVStoreConfig)config).setSecurityProperties(props);
    }
    catch (RuntimeException e) {
      // The error carries the exception text, not the security setting passed in value. Cast
      // failures land here too.
      throw OXHException.KVST0027.create(e, e.toString());
    }
  }
}
