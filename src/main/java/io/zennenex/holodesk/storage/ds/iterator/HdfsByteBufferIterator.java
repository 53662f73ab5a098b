/*
 * Streams length-prefixed records from the entries listed under an HDFS path, returning each as a
 * ByteBuffer holding the 4-byte length followed by the payload. hasNext lists the path lazily on
 * its first call and opens the entries one by one. next reads a single record from the stream that
 * hasNext left open, so hasNext must come before each next. When a recovery file is given, every
 * returned record is copied into it. At the end the block manager gets recoverFinish, or
 * recoverFailed after any exception, and the recovery file is deleted either way.
 */
package io.zennenex.holodesk.storage.ds.iterator;

import io.zennenex.holodesk.utils.FSUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.storage.HolodeskBlockId;
import org.apache.spark.storage.HolodeskBlockManager;

public class HdfsByteBufferIterator implements Iterator<ByteBuffer> {
  Path path = null;
  Configuration conf = null;
  FileSystem fs = null;
  LinkedList<FileStatus> fsQueue = null;
  FileStatus currFss = null;
  FSDataInputStream is = null;
  File recoveryFile = null;
  BufferedOutputStream recoveryOutputStream = null;
  HolodeskBlockManager holodeskBlockManager = null;
  HolodeskBlockId holodeskBlockId = null;

  /**
   * Closes the input and reports recoverFailed if a copy was in progress. It then deletes the
   * partial recovery file, ignoring close errors so the original exception still propagates.
   */
  private void clearResourceAfterException() {
    if (is != null) {
      try {
        is.close();
      } catch (IOException e1) {
      }
    }
    if (recoveryOutputStream != null) {
      // The copy is partial, so the recovery failed whether or not the close succeeds.
      try {
        recoveryOutputStream.close();
      } catch (IOException io) {
      }
      recoveryOutputStream = null;
      holodeskBlockManager.recoverFailed(holodeskBlockId);
    }
    if ((recoveryFile != null) && recoveryFile.exists())
      recoveryFile.delete();
    recoveryFile = null;
  }

  public HdfsByteBufferIterator(String pathStr, Configuration conf, File recoveryFile, HolodeskBlockManager hbm, HolodeskBlockId id) {
    this(new Path(pathStr), conf, recoveryFile, hbm, id);
  }

  public HdfsByteBufferIterator(Path path, Configuration conf, File recoveryFile, HolodeskBlockManager hbm, HolodeskBlockId id) {
    this.path = path;
    this.conf = conf;
    this.recoveryFile = recoveryFile;
    if (recoveryFile != null) {
      try {
        // If the recovery file cannot be opened, records are not copied, and neither recoverFinish
        // nor recoverFailed is ever reported.
        recoveryOutputStream = new BufferedOutputStream(new FileOutputStream(recoveryFile));
      } catch (FileNotFoundException e) {
        recoveryOutputStream = null;
      }
    }
    holodeskBlockManager = hbm;
    holodeskBlockId = id;
  }

  public boolean hasNext() {
    try {
      if (fs == null) {
        fs = FSUtils.getFileSystem(conf);
        fsQueue = new LinkedList<FileStatus>();
        FileStatus[] fss = fs.listStatus(path);
        for (FileStatus f : fss) {
          // Entries named "." or ".." are skipped; everything else is read in the order listStatus
          // returned it.
          if (!f.getPath().getName().equals(".") && !f.getPath().getName().equals(".."))
            fsQueue.add(f);
        }
      }

      // Moves on while no stream is open or the current one sits at its file length, so empty
      // files are passed over: for [a (0 bytes), b (100 bytes)], a is opened, found at 0 == 0,
      // closed, and b is opened.
      while ((is == null || is.getPos() == currFss.getLen()) && !fsQueue.isEmpty()) {
        if (is != null)
          is.close();
        currFss = fsQueue.pollFirst();
        is = fs.open(currFss.getPath());
      }
      if (is != null && is.getPos() != currFss.getLen()) {
        return true;
      } else {
        // End of input: close the stream, then report recoverFinish or recoverFailed, then delete
        // the recovery file; a later call leaves the recovery alone.
        if (is != null)
          is.close();
        if (recoveryOutputStream != null) {
          try {
            recoveryOutputStream.close();
            holodeskBlockManager.recoverFinish(recoveryFile, holodeskBlockId);
          } catch (IOException e) {
            holodeskBlockManager.recoverFailed(holodeskBlockId);
          }
          recoveryOutputStream = null;
        }
        if ((recoveryFile != null) && recoveryFile.exists())
          recoveryFile.delete();
        recoveryFile = null;
        return false;
      }
    } catch (Exception e) {
      clearResourceAfterException();
      throw new RuntimeException(e);
    }
  }

  public ByteBuffer next() {
    try {
      // Record layout is a 4-byte big-endian length l, then l bytes; l = 10 yields a 14-byte
      // buffer. The recovery file therefore receives the records byte for byte.
      int l = is.readInt();

      ByteBuffer buffer = ByteBuffer.allocate(l + 4);
      buffer.putInt(l);
      is.readFully(buffer.array(), 4, l);
      if (recoveryOutputStream != null)
        recoveryOutputStream.write(buffer.array(), 0, buffer.array().length);
      // Rewinding puts the caller back at the length prefix, since putInt and the direct array
      // fill left the position at 4.
      buffer.rewind();
      return buffer;
    } catch (IOException e) {
      clearResourceAfterException();
      throw new RuntimeException(e);
    }
  }

  public void remove() {

  }
}
