/*
 * ReadWriteSegment whose close ignores doCompaction. In a writable mode it closes and flushes any
 * unclosed current block, then closes the RandomAccessFile.
 */
package io.zennenex.holodesk.storage.ds.segment;

import java.io.File;
import java.io.IOException;

public class OnceWriteMoreReadSegment extends ReadWriteSegment {

  public OnceWriteMoreReadSegment(int colnum, File file) {
    super(colnum, file);
  }

  @Override
  public void close(boolean doCompaction) throws IOException {
    if (currentBlock != null && OpenMode.isWritableMode(mode)) {
      if (!currentBlock.isClosed()) {
        currentBlock.close();
        flush(currentBlock);
        currentBlock = null;
      }
    }
    if (raf != null) {
      raf.close();
      // Nulling raf turns a repeated close into a no-op for the file.
      raf = null;
    }
  }
}
