/*
 * Passes every write, flush and close on to each stream of the given array, in array order. An
 * exception from one stream ends the call before the later streams see it.
 */
package io.zennenex.holodesk.io;

import java.io.IOException;
import java.io.OutputStream;

public class CombineOutputStream extends OutputStream {
  /**
   * Holds the caller's array itself, not a copy.
   */
  OutputStream[] oss = null;
  public CombineOutputStream(OutputStream[] streams) {
    oss = streams;
  }

  public void write(int b) throws IOException {
    for (OutputStream os : oss) {
      os.write(b);
    }
  }

  public void write(byte[] b) throws IOException {
    for (OutputStream os : oss) {
      os.write(b, 0, b.length);
    }
  }

  public void write(byte[] b, int off, int len) throws IOException {
    for (OutputStream os : oss) {
      os.write(b, off, len);
    }
  }

  public void flush() throws IOException {
    for (OutputStream os : oss) {
      os.flush();
    }
  }

  public void close() throws IOException {
    for (OutputStream os : oss) {
      os.close();
    }
  }
}
