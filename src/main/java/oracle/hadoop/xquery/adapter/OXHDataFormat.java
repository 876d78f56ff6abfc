package oracle.hadoop.xquery.adapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.hadoop.xquery.context.OXHContext;
import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHOperatorKind;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.hadoop.xquery.runtime.MRMasterContext;
import oracle.hadoop.xquery.runtime.MRToolConfigurator;
import oracle.hadoop.xquery.runtime.MRWorkerContext;
import oracle.hadoop.xquery.runtime.OXHRunnable;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.iterators.TokenCreatingIterator;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.util.Namespace;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;

/**
 * Descriptor for OXH data formats.
 */
public enum OXHDataFormat {    
    
    /**
     * Each constant is built by a Builder whose name() call must come first. It sets the format
     * name and starts the namespace list with that name as its prefix, so here "avro" is both the
     * name and the only formal namespace prefix.
     */
    AVRO(new Builder().
        name("avro").
        packageName("oracle.hadoop.xquery.adapter.avro").
        put("AvroFilePut$AvroFileSerializerFactory").
        collection("AvroFileCollection$AvroFileDeserializerFactory").
        testClass("org.apache.avro.mapreduce.AvroKeyInputFormat","OXH_AVRO_MR_HOME","oracle.hadoop.xquery.avro.mr.home")
    ),
    
    /**
     * The format name is "operator", not the constant name, and findByName matches this string
     * only.
     */
    INTERNAL(new Builder().
        name("operator").
        packageName("oracle.hadoop.xquery.adapter.internal").
        put("InternalOpSerializerFactory")
    ),  

    JSON(new Builder().
        name("json").
        packageName("oracle.hadoop.xquery.adapter.json").        
        collection("JSONFileCollection$JSONFileDeserializerFactory")
    ),    
            
    /**
     * The prefixes "kv", "kv-lob" and "kv-table" all resolve to KV through findByNamespace. This
     * is the only constant with a get factory, so GET on any other format fails with OXH0023.
     */
    KV(new Builder().
        name("kv").
        namespace("kv-lob").
        namespace("kv-table").  
        packageName("oracle.hadoop.xquery.adapter.kvstore").
        put("KVStorePut$KVStoreSerializerFactory").
        collection("KVStoreCollection$KVStoreCollectionDeserializerFactory").
        get("KVStoreGenericGet$KVStoreGetDeserializerFactory").
        testClass("oracle.kv.KVStore","KVHOME","oracle.kv.kvhome")
    ),
    
    /**
     * Auxiliary namespaces are kept apart from formal ones, and neither findByNamespace nor
     * findNamespace searches them.
     */
    ORACLE(new Builder().
        name("oracle").
        auxNamespace("oracle-property"). 
        packageName("oracle.hadoop.xquery.adapter.olh").
        put("OLHPut$OLHSerializerFactory").
        testClass("oracle.hadoop.loader.OraLoader","OLH_HOME","oracle.hadoop.loader.olh_home")
    ),
    
    SEQUENCE_FILE(new Builder().
        name("seq").
        packageName("oracle.hadoop.xquery.adapter.seqfile").
        put("SeqFilePut$SeqFileSerializerFactory").
        collection("SeqFileCollection$SeqFileDeserializerFactory")              
    ),        
    
    SOLR(new Builder().
        name("solr").    
        auxNamespace("solr-property").
        packageName("oracle.hadoop.xquery.adapter.solr").    
        put("SolrPut$SolrSerializerFactory").
        testClass("org.apache.solr.hadoop.MapReduceIndexerTool","OXH_SOLR_MR_HOME","oracle.hadoop.xquery.solr.mr.home")          
    ),
    
    TEXT(new Builder().
        name("text").
        packageName("oracle.hadoop.xquery.adapter.text").    
        put("TextFilePut$TextFileSerializerFactory").
        collection("TextFileCollection$TextFileDeserializerFactory")                    
    ),    
            
    TIKA(new Builder().
        name("tika").
        packageName("oracle.hadoop.xquery.adapter.tika").    
        collection("TikaFileCollection$TikaFileDeserializerFactory").
        testClass("org.apache.tika.parser.Parser","OXH_SOLR_MR_HOME","oracle.hadoop.xquery.solr.mr.home")
    ),            
            
    /**
     * The format name is "xmlf", so findByName("xml") returns null.
     */
    XML(new Builder().
        name("xmlf").
        packageName("oracle.hadoop.xquery.adapter.xml").        
        collection("XMLFileCollection$XmlFileDeserializerFactory")
    );
                                               
    /**
     * List of known types.
     */    
    public final static OXHDataFormat[] VALUES = values();


    /**
     * Create a Namespace instance for the given prefix.
     */
    public static Namespace createNamespaceForPrefix(String prefix) {
        // The URI is the OXH scheme, a colon, then the prefix. findByNamespace compares against
        // this full URI, not the bare prefix.
        return new Namespace(prefix,OXHContext.OXH_SCHEME + ":" + prefix);
    }
         
    /**
     * Return an OXHDataFormat instance with the given name.
     */    
    public static OXHDataFormat findByName(String name) {   
        // This is an exact, case-sensitive match on the format name, not the enum constant name.
        // Returns null when nothing matches, including for a null argument.
        for (OXHDataFormat f : VALUES) {
            if (f.m_name.equals(name)) {
                return f;  
            }
        }
        return null;
    }
    
    /**
     * Return an OXHDataFormat instance for the given namespace.
     */    
    public static OXHDataFormat findByNamespace(String namespace) {
        // Only formal namespaces are scanned, and the first format in declaration order with a
        // matching URI wins. Returns null when nothing matches.
        for (OXHDataFormat f : VALUES) {    
            for (Namespace ns : f.m_namespaces) {
                if (ns.getURI().equals(namespace)) {
                    return f;
                }
            }
        }
        return null;
    } 
    
    /**
     * Create an OXHDataFormat instance.
     */    
    private OXHDataFormat(Builder builder) {
        // Initialize name
        m_name = builder.m_name;
        if (m_name == null) {
            throw new IllegalArgumentException();
        }
        // Initialize namespaces
        m_namespaces = Builder.buildNamespaces(builder.m_namespacePrefixes);        
        // Initialize auxiliary namespaces
        m_auxiliaryNamespaces = Builder.buildNamespaces(builder.m_auxNamespacePrefixes);   
        // Initialize package name
        m_packageName = builder.m_packageName;
        // getClassName appends '.' itself, so a trailing dot here would give a double dot in every
        // expanded class name.
        if ((m_packageName == null) || m_packageName.endsWith(".")) {
            throw new IllegalArgumentException(m_packageName);
        }
        // Initialize factory class names
        m_putFactory = getClassName(builder.m_putFactory);
        m_collectionFactory = getClassName(builder.m_collectionFactory);
        m_getFactory = getClassName(builder.m_getFactory);
        // A format must support at least one operator kind.
        if ((m_putFactory == null) && (m_collectionFactory == null) && (m_getFactory == null)) {
            throw new IllegalArgumentException();  
        }
        // Initialize test class
        m_testClassName = builder.m_testClassName;
        m_testClassEnvVar = builder.m_testClassEnvVar;
        m_testClassConfigProperty = builder.m_testClassConfigProperty;
    }

    /**
     * Return the format name, e.g., "oracle" for OXH put operator.
     */    
    public String getName() {
        return m_name;        
    }

    /**
     * Copy all the names into a collection.
     */    
    public static void getName(Collection<OXHDataFormat> formats, Collection<String> result) {
        for (OXHDataFormat f : formats) {
            result.add(f.getName());  
        }
    }    


    /**
     * Get the name of the package containing implementation classes.
     */    
    public String getPackageName() {
        return m_packageName;
    }
    
    /**
     * Expand the class name if it refers to a class in the format's package.
     */    
    public String getClassName(String className) {
        // A name containing any dot counts as fully qualified and is returned unchanged. Null
        // stays null, which marks an unsupported operator kind. The '$' in the short names is the
        // binary nested-class form that Class.forName expects.
        if ((className == null) || (className.indexOf('.') >= 0)) {
            return className;
        }
        return (m_packageName + '.' + className);
    }
        
    /**
     * Return an array of formal namespaces used by this data format if any.
     */     
    public Namespace[] getNamespaces() {
        return m_namespaces;
    }
                    
    /**
     * Look for the namespace with the given prefix.
     */   
    public Namespace findNamespace(String prefix) {
        // Exact prefix match over formal namespaces only; returns null if none matches.
        for (Namespace ns : m_namespaces) {
            if (ns.getPrefix().equals(prefix)) {
                return ns;  
            }
        }
        return null;        
    }
    
    /**
     * Return an array of auxiliary namespaces used by this data format if any.
     */
    public Namespace[] getAuxiliaryNamespaces() {
        return m_auxiliaryNamespaces;
    }
        
    /**
     * Get the prefix for format-related configuration properties.
     */   
    public String getConfigPropertyPrefix() {
        // The capacity is exact for the result, e.g. "oracle.hadoop.xquery.kv." for KV.
        StringBuilder builder = new StringBuilder("oracle.hadoop.xquery.".length() + m_name.length() + 1);
        builder.append("oracle.hadoop.xquery.").append(m_name).append('.');          
        return builder.toString();
    }
    
    /**
     * Check presence of classes required by this data format.
     */           
    private volatile boolean m_testClassChecked;           
    
    /**
     * Only a successful load is remembered, and it is kept per constant, so later calls skip the
     * check whatever loader they pass. A failure is not cached and is retried on the next call.
     * The flag is volatile so that other threads see a completed check, but two threads may still
     * both load the class before either one sets it.
     */
    public void checkClassPath(ClassLoader loader) throws XQueryException {
        if ((m_testClassName != null) && !m_testClassChecked) {
            try {
                Class.forName(m_testClassName, true, loader);
                m_testClassChecked = true;
            }
            catch (ClassNotFoundException e) {
                // The error names the environment variable and the configuration property through
                // which the missing classes can be supplied.
                throw OXHException.OXH0032.create(m_testClassName, m_testClassEnvVar, m_testClassConfigProperty);
            }
        }
    }               
    
    /**
     * Create a SerDe for this format and for the given operator kind.
     */ 
    public SerDeFactory createSerDeFactory(OXHOperatorKind kind, ClassLoader loader) throws XQueryException {        
        String className;     
        // Kinds other than PUT, COLLECTION and GET throw IllegalArgumentException. A supported
        // kind whose factory is absent for this format gets OXH0023 instead.
        switch (kind) {
            case PUT:
                className = m_putFactory; 
                break;
            case COLLECTION: 
                className = m_collectionFactory;
                break;
            case GET:
                className = m_getFactory;
                break;
            default:
                throw new IllegalArgumentException(kind.toString());
        }
        if (className == null) {
            throw OXHException.OXH0023.create(kind.getPublicName());
        }
        try {
            // A fresh factory is created on every call through its no-argument constructor, so
            // each implementation needs an accessible one. A class that is not a SerDeFactory
            // fails in asSubclass with ClassCastException, which is not turned into OXH0010.
            return Class.forName(className, true, loader).asSubclass(SerDeFactory.class).newInstance();
        }
        catch (ClassNotFoundException e) {
            throw OXHException.OXH0010.create(e, e.getMessage());
        }
        catch (InstantiationException e) {
            throw OXHException.OXH0010.create(e, e.getMessage());
        }
        catch (IllegalAccessException e) {
            throw OXHException.OXH0010.create(e, e.getMessage());
        }        
    }
    
    /**
     * Format name.
     */    
    private final String m_name;
    
    /**
     * Formal namespaces. 
     */
    private final Namespace[] m_namespaces;
    
    /**
     * Auxiliary namespaces. 
     */    
    private final Namespace[] m_auxiliaryNamespaces;
    
    /**
     * Name of the package with implementation classes.
     */
    private final String m_packageName;

    /**
     * Class name of the put operator factory.
     */    
    private final String m_putFactory;

    /**
     * Class name of the collection operator factory.
     */
    private final String m_collectionFactory;
    
    /**
     * Class name of the get operator factory.
     */    
    private final String m_getFactory;
    
    /**
     * Used to test if the class is installed.
     */
    private final String m_testClassName;
    
    /**
     * Environment variable that may be used to set the class path.
     */
    private final String m_testClassEnvVar;
    
    /**
     * Configuration property that may be used to set the class path.
     */
    private final String m_testClassConfigProperty;
    
    /**
     * Create persistent serializer.
     */
    public interface SerializerFactory extends SerDeFactory {                    
        
        /**
         * Return true if this serializer uses MR record writer.
         */        
        public boolean usesRecordWriter(OXHParameters parameters);
        
        /**
         * Create a serializer for this data format.
         * @param output Record writer for format-specific output.
         * @param mrContext MR task context.
         */
        public Serializer createSerializer(OXHParameters parameters, TokenIterator inputIter, RecordWriter output, MRWorkerContext mrContext, Context staticContext) throws XQueryException;            
                
        /**
         * Configure MR output.
         */
        public void configureOutputJob(OXHParameters parameters, String outputName, Job job);   
        
        /**
         * Return commit kind.
         */
        public CommitKind getCommitKind(OXHParameters parameters);         
    }
    
    /**
     * Create deserializer.
     */
    public interface DeserializerFactory extends SerDeFactory {
        
        /**
         * Return true if the underlying deserializer provides reliable progress updates.
         */
        public boolean reportsProgress();
        
        /**
         * Create a deserializer
         * @param record Record reader and record processing context.
         */
        public Deserializer createDeserializer(OXHParameters parameters, Object record, Context context, Context staticContext) throws XQueryException;      
    } 
    
    /**
     * Writes records of this data format.
     */
    public interface Serializer {                
        /**
         * Serialize
         * @param inputTable Name of the current input table
         */
        public void serialize(String inputTable) throws IOException, InterruptedException, XQueryException;        
    }
    
    /**
     * Reads records of this data format.
     */
    public interface Deserializer extends TokenCreatingIterator {
        
        /**
         * Bind deserializer to the given source.
         */        
        public void bind(Object value, Object key) throws IOException, XQueryException;                
    }        
    
    
    /**
     * Common base of the serializer and deserializer factories. createSerDeFactory loads
     * implementations by class name and instantiates them reflectively.
     */
    public interface SerDeFactory {         
        
        /**
         * Return a set of operator signatures based on the format-specific parameters.
         * @param op Operator object.
         */
        public List<Signature> getOperatorSignature(OXHParameters parameters, Operator op) throws XQueryException;             
       
        /**
         * Get implementation class for the given format and operator kind.
         */
        public Class<? extends TokenIterator> getOperatorImplClass(OXHParameters parameters) throws XQueryException; 
               
        /**
         * Create parameters object appropriate for this serialization format.
         */
        public OXHParameters createParameters();
    }
    
    /**
     * Runtime execute step for the entire job.
     */
    public interface CommitJobSerializerFactory extends SerializerFactory {    
        
        /**
         * Create job commit step.
         * @param parameters Serialization parameters.
         * @param outputFiles Output file paths.
         */     
        public MRJobConfigurator createCommitJobConfigurator(           
            OXHParameters parameters, Path[] outputFiles);    
    }
    
    /**
     * Runtime execute step for the entire job.
     */
    public interface CommitToolSerializerFactory extends SerializerFactory {    
        
        /**
         * Create job commit step.
         * @param parameters Serialization parameters.
         * @param outputLoc DFS location of the final (committed) output.         
         * @param outputDescFiles OXH output description files for the final (committed) output.
         */     
        public MRToolConfigurator createCommitToolConfigurator(           
            OXHParameters parameters, Path outputLoc, Path[] outputDescFiles);     
    }
    
    /**
     * Commit task.
     */
    public interface CommitInternalSerializerFactory extends SerializerFactory  { 
        
        /**
         * Create task commit runnable. The method returns a runnable implementing commit/rollback operation.
         *
         * @param parameters Serialization parameters.
         * @param outputLoc DFS location of the final (committed) output.         
         * @param outputDescFiles OXH output description files for the final (committed) output.
         * @param mrContext Setup-task-abort context.
         * @param context XQuery execution context.
         * @param sloc Caller location, null if none.
         */     
        public OXHRunnable createCommitRunnable(         
            OXHParameters parameters, Path outputLoc, Path[] outputDescFiles, MRMasterContext mrContext, Context context, XQuerySourceLocation sloc);     
    }    
    
    /**
     * Commit kind.
     */
    public enum CommitKind {
                       
        NONE,   // no commit step required
        JOB,    // job commit runs on the remote side
        TOOL,   // use OXH MR tool for move
        INTERNAL;  // run as a setup task 
    }
    
    /**
     * Builder used to simplify creation of the big catalog of known types.
     */    
    private static final class Builder {
        
        /**
         * Factory and test-class fields left unset stay null. The enum treats a null factory as an
         * unsupported kind and a null test class as no class check.
         */
        private String m_name;
        private String m_packageName;        
        private String m_putFactory;
        private String m_collectionFactory;
        private String m_getFactory;      
        private String m_testClassName;   
        private String m_testClassEnvVar;
        private String m_testClassConfigProperty;          
        private List<String> m_namespacePrefixes;   
        private List<String> m_auxNamespacePrefixes;
        
        private Builder() {            
        }       

        /**
         * This must be the first call because it replaces the namespace list. A namespace() call
         * before it would hit a null list, and a second name() call would discard prefixes already
         * added.
         */
        private Builder name(String name) {
            m_name = name;
            m_namespacePrefixes = new ArrayList<String>(4);
            m_namespacePrefixes.add(name);
            return this;
        }
        
        private Builder packageName(String name) {
            m_packageName = name;
            return this;
        }                
        
        private Builder put(String name) {
            m_putFactory = name;
            return this;
        }        
        
        private Builder collection(String name) {
            m_collectionFactory = name;
            return this;
        }

        private Builder get(String name) {
            m_getFactory = name;
            return this;
        }
        
        /**
         * All three values are required together, since the OXH0032 error reports the environment
         * variable and property alongside the class.
         */
        private Builder testClass(String className, String envVar, String configProperty) {
            if ((className == null) || (envVar == null) || (configProperty == null)) {
                throw new NullPointerException();
            }
            m_testClassName = className;
            m_testClassEnvVar = envVar;
            m_testClassConfigProperty = configProperty;
            return this;
        }                   

        private Builder namespace(String namespacePrefix) {
            m_namespacePrefixes.add(namespacePrefix);
            return this;
        }
        
        /**
         * The list is created lazily, so formats without auxiliary namespaces end up with a null
         * array rather than an empty one.
         */
        private Builder auxNamespace(String namespacePrefix) {
            if (m_auxNamespacePrefixes == null) {
                m_auxNamespacePrefixes = new ArrayList<String>(4);
            }
            m_auxNamespacePrefixes.add(namespacePrefix);
            return this;            
        }                
        
        /**
         * Prefix order is kept, so the format name stays first in the formal namespace array. A
         * null list gives a null array.
         */
        private static Namespace[] buildNamespaces(List<String> prefixes) {
            if (prefixes == null) {
                return null;
            }
            int n = prefixes.size();
            Namespace[] result = new Namespace[n];
            for (int i = 0; i < n; ++i) {
                result[i] = createNamespaceForPrefix(prefixes.get(i));
            }             
            return result;
        }        
    }
}
