// Stand-in for the key/value store client (oracle.kv): which keys under a parent key an iteration returns.
// The ordinals are user-visible (passed as xs:int), so the order stays.
package oracle.kv;

public enum Depth {
  /** Keys with exactly one more component than the parent. */
  CHILDREN_ONLY,
  /** Keys with one or more components more than the parent. */
  DESCENDANTS_ONLY,
  /** The parent and its children. */
  PARENT_AND_CHILDREN,
  /** The parent and all its descendants (the default). */
  PARENT_AND_DESCENDANTS
}
