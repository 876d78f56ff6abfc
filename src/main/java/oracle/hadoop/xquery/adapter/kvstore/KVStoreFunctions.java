/*
 * Exposes Oracle NoSQL Depth and KeyRange to XQuery as plain values: depths as enum ordinals and
 * key ranges in their toString form.
 */
package oracle.hadoop.xquery.adapter.kvstore;

import javax.xml.xquery.XQException;

import oracle.kv.Depth;
import oracle.kv.KeyRange;

/**
 * java external functions for KVStore.
 */
public final class KVStoreFunctions
{
  public static int depthChildrenOnly()
  {
    return Depth.CHILDREN_ONLY.ordinal();
  }

  public static int depthDescendantsOnly()
  {
    return Depth.DESCENDANTS_ONLY.ordinal();
  }

  public static int depthParentAndChildren()
  {
    return Depth.PARENT_AND_CHILDREN.ordinal();
  }

  public static int depthParentAndDescendants()
  {
    return Depth.PARENT_AND_DESCENDANTS.ordinal();
  }

  public static int depth(String depth)
    throws XQException
  {
    try
    {
      // The name must match a Depth constant exactly; for example "CHILDREN_ONLY" gives that
      // constant's ordinal. Any other name raises XQException, with the name as the message and
      // the original exception as the cause.
      return Depth.valueOf(depth).ordinal();
    }
    catch(IllegalArgumentException e)
    {
      XQException xe = new XQException(depth);
      xe.initCause(e);
      throw xe;
    }
  }

  public static String keyRange(String start)
  {
    return new KeyRange(start).toString();
  }

  public static String keyRange(
    String  start,
    boolean isStartInclusive,
    String  end,
    boolean isEndInclusive)
  {
    return new KeyRange(
      start, isStartInclusive,
      end, isEndInclusive).toString();
  }
}
