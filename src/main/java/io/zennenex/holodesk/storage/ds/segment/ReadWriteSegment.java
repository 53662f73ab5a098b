package io.zennenex.holodesk.storage.ds.segment;

import io.zennenex.holodesk.storage.ds.column.block.RowBlockDS;
import io.zennenex.holodesk.storage.ds.iterator.OneItemIterator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;

/**
 * Segment over a local file of row blocks stored back to back, each as RowBlockDS.spill writes
 * it: an int length, then that many bytes. This is also the layout of a checkpoint file.
 * Flushed blocks go to the end of the file and, when a checkpoint file is set, to the checkpoint
 * too. load maps the file, so it also works after close.
 */
public abstract class ReadWriteSegment extends Segment {
  /**
   * The stream onto the file, teed into the checkpoint file when one is set. It is opened by the
   * first flush, so a writer that flushes nothing creates no checkpoint file.
   */
  protected OutputStream os = null;

  public ReadWriteSegment(int colnum, File file) {
    super(colnum, file);
  }

  /**
   * The blocks already in the file are counted into blockSize, and writing continues after them.
   */
  @Override
  public void init(Configuration conf, Segment.OpenMode mode) throws IOException {
    super.init(conf, mode);

    long length = raf.length();
    long pos = 0;
    while (pos < length) {
      raf.seek(pos);
      pos += 4 + raf.readInt();
      blockSize++;
    }

    raf.seek(length);
    effectiveLength = (int) length;
  }

  /**
   * The block must be closed by the caller first. effectiveLength becomes the file length.
   */
  @Override
  protected void flush(RowBlockDS block) throws IOException {
    if (os == null) {
      os = new BufferedOutputStream(wrapWithCheckPoint(Channels.newOutputStream(raf.getChannel())));
    }

    block.spill(os);
    os.flush();
    effectiveLength = (int) raf.getChannel().position();
  }

  /**
   * Maps the first effectiveSegment bytes of the file, or the whole file when it is negative, as a
   * single buffer.
   */
  @Override
  public Iterator<ByteBuffer> load(long effectiveSegment) throws IOException {
    RandomAccessFile r = new RandomAccessFile(file, "r");
    try {
      long length = effectiveSegment >= 0 ? effectiveSegment : r.length();
      ByteBuffer buffer = r.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);
      return new OneItemIterator<ByteBuffer>(buffer);
    } finally {
      r.close();
    }
  }
}
