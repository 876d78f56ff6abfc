/*
 * Gives each input file to a mapper as one record. No file is split. On the first nextKeyValue
 * call the reader opens the file and hands out a stream of its bytes, passed through a pooled
 * decompressor when a codec matches the file name. The second call closes that stream and returns
 * false.
 */
package oracle.hadoop.xquery.mapreduce;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Reads each file whole, as one record. The key describes the file and the value is a stream of
 * its content, decompressed when the file name matches a compression codec. The stream belongs to
 * the record reader and stays open until the next record is read or the reader is closed.
 */
public class FileStreamInputFormat extends FileInputFormat<FileStreamInputFormat.FileInfo, InputStream> {

  /**
   * The record key: the file path and the codec that decompresses it, or null.
   */
  public static final class FileInfo {
    private final Path m_path;
    private final CompressionCodec m_codec;

    FileInfo(Path path, CompressionCodec codec) {
      m_path = path;
      m_codec = codec;
    }

    public Path getPath() {
      return m_path;
    }

    public CompressionCodec getCodec() {
      return m_codec;
    }
  }

  @Override
  protected boolean isSplitable(JobContext context, Path file) {
    // One split per file, so the reader's single record covers the whole file, compressed or not.
    return false;
  }

  @Override
  public RecordReader<FileInfo, InputStream> createRecordReader(InputSplit split, TaskAttemptContext context) {
    return new FileStreamRecordReader();
  }

  private static final class FileStreamRecordReader extends RecordReader<FileInfo, InputStream> {
    private Configuration m_conf;
    private FileInfo m_key;
    private InputStream m_value;
    private Decompressor m_decompressor;
    private boolean m_done;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) {
      m_conf = context.getConfiguration();
      Path path = ((FileSplit) split).getPath();
      // CompressionCodecFactory picks the codec from the file name's suffix; null means the bytes
      // are read as stored.
      m_key = new FileInfo(path, new CompressionCodecFactory(m_conf).getCodec(path));
    }

    @Override
    public boolean nextKeyValue() throws IOException {
      // Each reader yields one record: the second call releases the stream and the decompressor,
      // then reports the end.
      if (m_done) {
        close();
        return false;
      }
      // Set before the open, so if the open throws, a later call returns false instead of opening
      // the file again.
      m_done = true;
      FSDataInputStream in = m_key.getPath().getFileSystem(m_conf).open(m_key.getPath());
      CompressionCodec codec = m_key.getCodec();
      if (codec == null) {
        m_value = in;
      } else {
        try {
          m_decompressor = CodecPool.getDecompressor(codec);
          m_value = codec.createInputStream(in, m_decompressor);
        } catch (IOException | RuntimeException e) {
          // Wrapping failed, so the raw stream is closed here. A decompressor already taken stays
          // in m_decompressor and goes back to the pool in close().
          in.close();
          throw e;
        }
      }
      return true;
    }

    @Override
    public FileInfo getCurrentKey() {
      return m_key;
    }

    @Override
    public InputStream getCurrentValue() {
      return m_value;
    }

    @Override
    public float getProgress() {
      // 0 until the record has been handed out, then 1.
      return m_done ? 1.0f : 0.0f;
    }

    @Override
    public void close() throws IOException {
      try {
        if (m_value != null) {
          m_value.close();
        }
      } finally {
        m_value = null;
        if (m_decompressor != null) {
          CodecPool.returnDecompressor(m_decompressor);
          m_decompressor = null;
        }
      }
    }
  }
}
