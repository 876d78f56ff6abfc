/*
 * Produces, as a token stream, an untyped ser:serialization-parameters element containing a
 * use-character-maps child. That child holds one character-map element per character in
 * TextFileParameters.NEWLINE_CHAR_MAPPINGS, and each element carries character and map-string
 * attributes. The escapes match those that TextFileParameters adds for the XML method. init builds
 * the reusable begin tokens and values once and resets the state, and fetchNext is a state machine
 * that returns one token per call and then null.
 */
package oracle.hadoop.xquery.adapter.text;

import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.iterators.FirstOrderIterator;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.BeginAttributeToken;
import oracle.xml.xquery.tokens.BeginElementToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.tokens.UntypedAtomicToken;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

/**
 * Function that returns serialization parameters for storing data using the TEXT serialization
 * method.
 */
public final class TextFileSerParamsFunc
    extends FirstOrderIterator
{
    public static final String SERIALIZATION_PARAMETERS = "serialization-parameters";
    public static final String CHARACTER_MAP = "character-map";
    public static final String CHARACTER = "character";
    public static final String MAP_STRING = "map-string";
    public static final String VALUE = "value";

    // iterator states
    private static final int ST_DONE = 0;
    /**
     * States are listed in emission order; states 3 through 10 repeat once for each mapping.
     */
    private static final int ST_BEGIN_SERIALIZATION_PARAMETERS = 1;
    private static final int ST_BEGIN_USE_CHARACTER_MAPS = 2;
    private static final int ST_BEGIN_CHARACTER_MAP = 3;
    private static final int ST_BEGIN_CHARACTER = 4;
    private static final int ST_IN_CHARACTER = 5;
    private static final int ST_END_CHARACTER = 6;
    private static final int ST_BEGIN_MAP_STRING = 7;
    private static final int ST_IN_MAP_STRING = 8;
    private static final int ST_END_MAP_STRING = 9;
    private static final int ST_END_CHARACTER_MAP = 10;
    private static final int ST_END_USE_CHARACTER_MAPS = 11;
    private static final int ST_END_SERIALIZATION_PARAMETERS = 12;
    // tokens
    private BeginElementToken m_eSerializationParameters;
    /**
     * The begin tokens are created once in init and returned again on every evaluation.
     */
    private BeginElementToken m_eUseCharacterMaps;
    private BeginElementToken m_eCharacterMap;
    private BeginAttributeToken m_aCharacter;
    private BeginAttributeToken m_aMapString;
    /**
     * These are parallel arrays: index i pairs a character with its escape string.
     */
    private UntypedAtomicToken[] m_vCharacters;
    private UntypedAtomicToken[] m_vMapStrings;
    // iterator state
    private int m_state;
    /**
     * Indexes the mapping being emitted; it runs from 0 up to the number of mappings.
     */
    private int m_mappingIdx;


    public TextFileSerParamsFunc(
        Context context,
        Context staticContext,
        TokenIterator[] args)
    {
        super(context, staticContext, args);
    }

    @Override
    protected void init()
        throws XQueryException
    {
        super.init();

        // Everything is built on the first init only, and all of these fields are set together, so
        // testing one of them is enough.
        if (m_eSerializationParameters == null)
        {
            BasicTokenFactory tf = BasicTokenFactory.INSTANCE;

            m_eSerializationParameters = tf.createBeginElement(
                tf.createQName(SERIALIZATION_PARAMETERS, Namespace.SER.uri()),
                XQueryType.UNTYPED.profile());

            m_eUseCharacterMaps = tf.createBeginElement(
                tf.createQName("use-character-maps", Namespace.SER.uri()),
                XQueryType.UNTYPED.profile());

            m_eCharacterMap = tf.createBeginElement(
                tf.createQName(CHARACTER_MAP, Namespace.SER.uri()),
                XQueryType.UNTYPED.profile());
            // The character and map-string attributes have no namespace, unlike the ser elements.
            m_aCharacter = tf.createBeginAttribute(
                tf.createQName(CHARACTER), XQueryType.UNTYPEDATOMIC.profile());
            m_aMapString = tf.createBeginAttribute(
                tf.createQName(MAP_STRING), XQueryType.UNTYPEDATOMIC.profile());

            // Create tokens representing the mapping from each character to its mapping string.

            char[] chars = TextFileParameters.NEWLINE_CHAR_MAPPINGS;
            int numMappings = chars.length;
            StringBuilder mapString = new StringBuilder();

            UntypedAtomicToken[] vCharacters = new UntypedAtomicToken[numMappings];
            UntypedAtomicToken[] vMapStrings = new UntypedAtomicToken[numMappings];

            for (int i = 0; i < numMappings; i++)
            {
                char character = chars[i];
                mapString.delete(0, mapString.length());
                // This uses the same escape routine as TextFileParameters, so both produce
                // identical mappings.
                TextFileParameters.appendMapString(mapString, character);

                // For example, the line feed yields the value "\n" paired with "&#xA;".
                vCharacters[i] = tf.createUntypedAtomic(String.valueOf(character));
                vMapStrings[i] = tf.createUntypedAtomic(mapString.toString());
            }

            m_vCharacters = vCharacters;
            m_vMapStrings = vMapStrings;
        }

        // Resetting here lets a repeated evaluation restart the whole element from the beginning.
        m_state = ST_BEGIN_SERIALIZATION_PARAMETERS;
        m_mappingIdx = 0;
    }

    protected Token fetchNext()
        throws XQueryException
    {
        // With four mappings the sequence is 2 opening tokens, 8 tokens per mapping and 2 closing
        // tokens, 36 in all, followed by null.
        switch (m_state)
        {
            case ST_DONE:
                return null;

            case ST_BEGIN_SERIALIZATION_PARAMETERS:
                m_state = ST_BEGIN_USE_CHARACTER_MAPS;
                return m_eSerializationParameters;

            case ST_BEGIN_USE_CHARACTER_MAPS:
                m_state = ST_BEGIN_CHARACTER_MAP;
                return m_eUseCharacterMaps;

            case ST_BEGIN_CHARACTER_MAP:
                m_state = ST_BEGIN_CHARACTER;
                return m_eCharacterMap;

            case ST_BEGIN_CHARACTER:
                m_state = ST_IN_CHARACTER;
                return m_aCharacter;

            case ST_IN_CHARACTER:
                m_state = ST_END_CHARACTER;
                return m_vCharacters[m_mappingIdx];

            case ST_END_CHARACTER:
                m_state = ST_BEGIN_MAP_STRING;
                // End tokens come fresh from the token factory on each call, while begin tokens
                // are reused.
                return m_tokenFactory.createEndAttribute();

            case ST_BEGIN_MAP_STRING:
                m_state = ST_IN_MAP_STRING;
                return m_aMapString;

            case ST_IN_MAP_STRING:
                m_state = ST_END_MAP_STRING;
                return m_vMapStrings[m_mappingIdx];

            case ST_END_MAP_STRING:
                m_state = ST_END_CHARACTER_MAP;
                return m_tokenFactory.createEndAttribute();

            case ST_END_CHARACTER_MAP:
                // The index advances before the test: after the fourth mapping it equals 4, which
                // is not below 4, so the use-character-maps element is closed.
                m_mappingIdx++;
                m_state = (m_mappingIdx < m_vCharacters.length ?
                           ST_BEGIN_CHARACTER_MAP : ST_END_USE_CHARACTER_MAPS);
                return m_tokenFactory.createEndElement();

            case ST_END_USE_CHARACTER_MAPS:
                m_state = ST_END_SERIALIZATION_PARAMETERS;
                return m_tokenFactory.createEndElement();

            case ST_END_SERIALIZATION_PARAMETERS:
                m_state = ST_DONE;
                return m_tokenFactory.createEndElement();

            default:
                // Reached only if m_state holds a value outside the defined states.
                throw new IllegalStateException(String.valueOf(m_state));
        }
    }
}
