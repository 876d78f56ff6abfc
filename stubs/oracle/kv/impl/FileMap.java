// Stand-in for the key/value store client (oracle.kv.impl): a directory holding one file per entry. A file
// holds [int key length][key bytes][data]; its name is the key with bytes other than letters, digits, '-',
// '_' and '.' written as %XX (a long key gets "#" and its SHA-1 instead). A write goes to a temporary file
// (name starting with '.') that is then renamed over the entry, so threads and processes never see a
// half-written entry, and the last writer wins.
package oracle.kv.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import oracle.kv.FaultException;

public final class FileMap {

  private final File dir;

  public FileMap(File dir) {
    this.dir = dir;
  }

  /** The data stored under the key, or null. */
  public byte[] get(byte[] key) {
    try (InputStream in = open(key)) {
      return in == null ? null : in.readAllBytes();
    } catch (IOException e) {
      throw new FaultException("Cannot read " + dir, e);
    }
  }

  /** A stream over the data stored under the key, or null. */
  public InputStream open(byte[] key) {
    File file = file(key);
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
      try {
        in.skipNBytes(in.readInt());
        return in;
      } catch (IOException e) {
        in.close();
        throw e;
      }
    } catch (FileNotFoundException e) {
      return null;
    } catch (IOException e) {
      throw new FaultException("Cannot read " + file, e);
    }
  }

  public void put(byte[] key, byte[] data) {
    try {
      put(key, new ByteArrayInputStream(data));
    } catch (IOException e) {
      throw new FaultException("Cannot write in " + dir, e);
    }
  }

  /** Copies the stream to its end into the entry; an IOException of the stream is passed on. */
  public void put(byte[] key, InputStream data) throws IOException {
    File tmp;
    try {
      dir.mkdirs();
      tmp = File.createTempFile(".put", null, dir);
    } catch (IOException e) {
      throw new FaultException("Cannot write in " + dir, e);
    }
    try {
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
        out.writeInt(key.length);
        out.write(key);
        data.transferTo(out);
      }
      Files.move(tmp.toPath(), file(key).toPath(), StandardCopyOption.ATOMIC_MOVE);
    } finally {
      tmp.delete();
    }
  }

  /** The keys of all entries, in no particular order. */
  public List<byte[]> keys() {
    List<byte[]> keys = new ArrayList<>();
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.getName().startsWith(".")) {
          continue;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
          byte[] key = new byte[in.readInt()];
          in.readFully(key);
          keys.add(key);
        } catch (NoSuchFileException e) {
          // deleted meanwhile
        } catch (IOException e) {
          throw new FaultException("Cannot read " + file, e);
        }
      }
    }
    return keys;
  }

  private File file(byte[] key) {
    StringBuilder sb = new StringBuilder();
    for (byte b : key) {
      int c = b & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
          || (c == '.' && sb.length() > 0)) {
        sb.append((char) c);
      } else {
        sb.append('%').append(HexFormat.of().withUpperCase().toHexDigits((byte) c));
      }
    }
    if (sb.length() > 200) {
      try {
        return new File(dir, "#" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(key)));
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
    return new File(dir, sb.toString());
  }
}
