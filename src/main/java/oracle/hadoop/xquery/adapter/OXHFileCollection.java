/*
 * Turns the string items of the first sub-iterator into Hadoop input paths and hands them to a
 * subclass, which builds an MR input source. That source is returned wrapped in a meta token, so
 * the job can be configured with it later. When the job is configured, FileInputSource sets the
 * input paths, an optional media type, and any split size bounds found in the operator's file
 * parameters.
 */
package oracle.hadoop.xquery.adapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.hadoop.xquery.exceptions.OXHException;
import oracle.hadoop.xquery.operators.OXHImplementationDetails;
import oracle.hadoop.xquery.runtime.MRJob;
import oracle.hadoop.xquery.runtime.MRJobConfigurator;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.tokens.BasicExtendedTokenFactory;
import oracle.xml.xquery.tokens.StringToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.xdbc.Context;
import oracle.xml.xquery.xdbc.iterators.TokenIterator;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Implements collection scans using file input source.
 */
public abstract class OXHFileCollection extends OXHCollection {

    protected OXHFileCollection(Context context, Context staticContext, TokenIterator[] subIters) {
        super(context, staticContext, subIters);
    }

    @Override
    protected final Token execute() throws XQueryException {
        List<Path> paths = fetchInputPaths();
        // A scan with no input paths is rejected with OXH0014 at the operator's source location,
        // before any subclass configuration is built.
        if (paths.isEmpty()) {
            throw OXHException.OXH0014.create(m_sourceLoc);
        }
        MRJobConfigurator.MRInputSource inputSource = createInputConfiguration(paths.toArray(new Path[paths.size()]));
        return BasicExtendedTokenFactory.INSTANCE.createMetaToken(MRJobConfigurator.MRInputSource.class, inputSource);
    }

    /**
     * Each item is cast to StringToken and its string value becomes one Path, so items must be
     * strings; order and duplicates are kept as given.
     */
    private List<Path> fetchInputPaths() throws XQueryException {
        // Checking hasNext first lets an empty input return the shared empty list without
        // allocating one.
        if (!m_subIters[0].hasNext()) {
            return Collections.emptyList();
        }
        List<Path> result = new ArrayList<Path>();
        do {
            StringToken token = (StringToken) m_subIters[0].next();
            result.add(new Path(token.getStringValue()));
        } while (m_subIters[0].hasNext());
        return result;
    }

    protected abstract MRJobConfigurator.MRInputSource createInputConfiguration(Path[] inputPaths) throws XQueryException;

    /**
     * File input source.
     */
    public class FileInputSource<K, V> extends MRJobConfigurator.MRInputSource<K, V> {

        private final Path[] m_inputPaths;
        private final String m_contentType;

        public FileInputSource(Class<? extends FileInputFormat<K, V>> format, Path[] inputPaths) {
            this(format, inputPaths, null);
        }

        /**
         * A null contentType leaves the job's media type untouched.
         */
        public FileInputSource(Class<? extends FileInputFormat<K, V>> format, Path[] inputPaths, String contentType) {
            super(OXHFileCollection.this.getOperator(), format);
            m_inputPaths = inputPaths;
            m_contentType = contentType;
        }

        @Override
        public void configure(MRJob out) throws XQueryException, IOException {
            // The base configuration runs first, and the file-specific settings are layered on top
            // of it.
            super.configure(out);
            Job hadoopJob = out.getHadoopJob();
            FileInputFormat.setInputPaths(hadoopJob, m_inputPaths);
            if (m_contentType != null) {
                out.getConfiguration().setMediaType(m_contentType);
            }
            // Parameters come from the enclosing collection's operator. Only OXHFileParameters
            // carry split bounds; with other parameter types, or a null bound, Hadoop's default
            // split sizing stays in effect.
            OXHParameters parameters = OXHImplementationDetails.get(OXHFileCollection.this.m_operator).getParameters();
            if (parameters instanceof OXHFileParameters) {
                OXHFileParameters fileParameters = (OXHFileParameters) parameters;
                if (fileParameters.getSplitMin() != null) {
                    FileInputFormat.setMinInputSplitSize(hadoopJob, fileParameters.getSplitMin());
                }
                if (fileParameters.getSplitMax() != null) {
                    FileInputFormat.setMaxInputSplitSize(hadoopJob, fileParameters.getSplitMax());
                }
            }
        }
    }
}
