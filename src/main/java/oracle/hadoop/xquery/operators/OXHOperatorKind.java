/*
 * Enumerates the three external operator kinds, each pairing a public name with the update type it
 * reports; only PUT reports an updating type.
 */
package oracle.hadoop.xquery.operators;

import oracle.xml.xquery.types.XQueryUpdateType;

public enum OXHOperatorKind {
    PUT("put", XQueryUpdateType.PUT),
    COLLECTION("collection", XQueryUpdateType.NONE),
    GET("get", XQueryUpdateType.NONE);

    public static final OXHOperatorKind [] VALUES = values();

    private final String m_publicName;
    private final XQueryUpdateType m_updateType;

    private OXHOperatorKind(String publicName, XQueryUpdateType updateType) {
        m_updateType = updateType;
        m_publicName = publicName;
    }

    public String getPublicName() {
        return m_publicName;
    }

    public XQueryUpdateType getUpdateType() {
        return m_updateType;
    }

    /**
     * Linear search over VALUES; returns null for an unknown or null name.
     */
    public static OXHOperatorKind findByPublicName(String publicName) {
        for (OXHOperatorKind kind : VALUES)
            if (kind.m_publicName.equals(publicName))
                return kind;

        return null;
    }
}
