package io.zennenex.holodesk.storage.ds.segment;

import java.io.File;
import java.io.IOException;

/**
 * The writer of a table's block file. Opened in RA mode, every writer appends its row blocks after
 * those already in the file, and its checkpoint file gets only the blocks it wrote.
 */
public class WritableAppendOnlySegment extends ReadWriteSegment {

  public WritableAppendOnlySegment(int colnum, File file) {
    super(colnum, file);
  }

  /**
   * With commit, the open block is closed and flushed; without, its rows are dropped. Then the
   * file and the checkpoint stream are closed. A second close is a no-op.
   */
  @Override
  public void close(boolean commit) throws IOException {
    if (commit && currentBlock != null && OpenMode.isWritableMode(mode)) {
      if (!currentBlock.isClosed()) {
        currentBlock.close();
        flush(currentBlock);
      }
    }
    currentBlock = null;
    if (os != null) {
      os.close();
      os = null;
    }
    if (raf != null) {
      raf.close();
      raf = null;
    }
  }
}
