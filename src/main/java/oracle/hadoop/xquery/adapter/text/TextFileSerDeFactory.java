package oracle.hadoop.xquery.adapter.text;

import oracle.hadoop.xquery.adapter.OXHDataFormat;
import oracle.hadoop.xquery.adapter.OXHParameters;

/**
 * Abstract base class for serializer/deserializer factory classes of TEXT serialization methods.
 */
public abstract class TextFileSerDeFactory
    implements OXHDataFormat.SerDeFactory
{

    public TextFileSerDeFactory()
    {
    }

    /**
     * Both the collection and the put factories inherit this, so both read their settings through
     * TextFileParameters.
     */
    @Override
    public OXHParameters createParameters()
    {
        return new TextFileParameters();
    }
}
