// Stand-in for the key/value store client (oracle.kv): iteration order; UNORDERED gives ascending keys.
package oracle.kv;

public enum Direction { FORWARD, REVERSE, UNORDERED }
