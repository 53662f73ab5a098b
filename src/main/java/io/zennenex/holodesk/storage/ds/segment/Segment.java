/*
 * Abstract base for a file-backed segment that collects rows into row blocks when writing and
 * turns stored blocks back into row iterators when reading. init opens the file according to
 * OpenMode. put sends each row to the block returned by getOrCreateCurrentBlock, which passes full
 * blocks to the subclass's flush and then reuses the same block object. getOrCreateCurrentBlock
 * builds blocks from the types set by initBuilder and the conf set by init. On read,
 * getRowIterator pulls ByteBuffers from the subclass's load, decodes each into RowBlockDS blocks
 * and chains their row iterators, deciding per block whether orFilters are applied.
 */
package io.zennenex.holodesk.storage.ds.segment;

import io.zennenex.holodesk.common.Cube;
import io.zennenex.holodesk.common.RowResult;
import io.zennenex.holodesk.context.HolodeskRuntimeContext;
import io.zennenex.holodesk.filter.FilterRanges;
import io.zennenex.holodesk.io.CombineOutputStream;
import io.zennenex.holodesk.storage.ds.column.block.RowBlockDS;
import io.zennenex.holodesk.storage.ds.metrics.RowBlockMetrics;
import io.zennenex.holodesk.storage.ds.metrics.SegmentMetrics;
import io.zennenex.holodesk.storage.ds.statistics.Statistics;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;
import io.zennenex.holodesk.utils.FSUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public abstract class Segment {
	Log LOG = LogFactory.getLog(this.getClass());
	/**
	 * Size cap in bytes (256 * 1024 * 1024 = 268435456). isFull and put compare effectiveLength to
	 * it with a strict greater-than, so a segment at exactly this length still accepts rows.
	 */
	public static int MaxSize = 256*1024*1024; // 256M
	/**
	 * Threshold for hitRow / totalRow in getRowIterator; above it, a block is read without
	 * orFilters.
	 */
	public final static double SegmentFilterRatio= 0.5;
	public static byte SEGMENT_END_FLAG = -1; 
	public static byte SEGMENT_EMPTY_FLAG = -2;
	public static byte SEGMENT_ERROR_FLAG = -3; 
	public static ByteBuffer EMPTY_BYTEBUFFER = ByteBuffer.allocate(0);
	
	/**
	 * Created with the segment and returned by both metrics getters. getOrCreateCurrentBlock adds
	 * one RowBlockMetrics for each block it opens or recycles, and put counts rows into it.
	 */
	private SegmentMetrics sm = new SegmentMetrics();
	/**
	 * OW recreates the file empty. RA opens it read-write, keeps its contents and creates it if
	 * absent. RO opens it read-only and needs the file to exist. init applies these rules.
	 */
	public enum OpenMode {
		OW, RA, RO;
		
		/**
		 * {@code OW}, {@code RA} return {@code true} and {@code RO}
		 * return {@code false}.
		 */
		static boolean isWritableMode(OpenMode m) {
			return m != RO;
		}
		
		/**
		 * only {@code OW} return {@code true}.
		 */
		static boolean createNewFile(OpenMode m) {
			return m == OW;
		}
	}
	
	protected Cube cube = null;
	protected Statistics statistics = null;
	protected String checkPointFile = null;
	/**
	 * Counts the blocks opened or recycled by getOrCreateCurrentBlock, including the one still
	 * being filled; getBlockListSize returns it.
	 */
	protected int blockSize = 0;
	protected RowBlockDS currentBlock = null;
	protected Configuration conf = null;
	protected File file = null;
	protected RandomAccessFile raf = null;
	protected int effectiveLength = 0;
	protected OpenMode mode = OpenMode.RO;
	int colnum = 0;
	
	protected int[] columnBlockTypes = null;
	protected int[] columnDataTypes = null;
	
	/**
	 * Stays -1 until the first put records the file length; revertWriter truncates the file back
	 * to that point.
	 */
	private long lastCommitPosition = -1;
	
	protected String cacheKey = null;
	
	public Segment(int colnum, File file) {
		this.colnum = colnum;
		this.file = file;
		mode = OpenMode.RO;
	}
	
	public void setCube(Cube cube) {
		this.cube = cube;
	}
	
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
	
	public void setStatistics(Statistics statistics) {
		this.statistics = statistics;
	}
	
	public void setCheckPointFile(String filePath) {
		this.checkPointFile = filePath;
	}
	
	public String getCheckPointFile() {
		return checkPointFile;
	}

	/**
	 * When a checkpoint path is set, returns a stream that also writes to a new file at that path
	 * on the configured FileSystem, after creating its parent directories. create is called with
	 * overwrite false, so an existing file makes it throw. On any IOException the trace is printed
	 * and os is returned on its own. It reads conf, so init must have run.
	 */
	protected OutputStream wrapWithCheckPoint(OutputStream os) {
		if (checkPointFile != null) {
			try {
				Path path = new Path(checkPointFile);
				FileSystem fs = FSUtils.getFileSystem(conf);
				fs.mkdirs(path.getParent());
				FSDataOutputStream pout = FSUtils.getFileSystem(conf).create(new Path(checkPointFile), false);

				return new CombineOutputStream(new OutputStream[] { os, pout });
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return os;
	}
	
	public void setColumnDataTypes(int[] columnDataTypes) {
		this.columnDataTypes = columnDataTypes;
	}
	
	public SegmentMetrics getSegmentMetrics() {
		return sm;
	}
	
	public void init(Configuration conf, OpenMode mode) throws IOException {
		this.conf = conf;
		this.mode = mode;

		if (!file.isFile()) {
			if (!OpenMode.isWritableMode(mode)) {
				throw new IOException(
						"No such file " + file + ".");
			}

			file.createNewFile();
		} else {
			// Under OW an existing file is deleted and recreated so writing starts from an empty
			// file; if deletion fails, IOException is thrown before raf is opened.
			if (OpenMode.createNewFile(mode)) {
				if (file.delete() == false) {
					throw new IOException(
							"Can't delete origin file " + file + ".");
				}

				file.createNewFile();
			}
		}

		if (OpenMode.isWritableMode(mode)) {
			raf = new RandomAccessFile(file, "rw");
		} else {
			raf = new RandomAccessFile(file, "r");
		}
	}
	
	public void initBuilder(int[] columnBlockTypes) throws IOException {
		this.columnBlockTypes = columnBlockTypes;
	}
	
	public void initBuilder(int[] columnBlockTypes, int[] columnDataTypes) throws IOException {
		this.columnBlockTypes = columnBlockTypes;
		this.columnDataTypes = columnDataTypes;
	}
	
	public boolean isFull() {
		return effectiveLength > MaxSize;
	}
	
	public int getBlockListSize() {
		return blockSize;
	}
	
	/**
	 * Returns the block to write into. The first call builds a RowBlockDS from the column types,
	 * conf and cube. Later, when that block is full, it is closed, flushed, given new metrics and
	 * reused, so one block object serves the whole segment. blockSize grows by one on either path.
	 */
	protected RowBlockDS getOrCreateCurrentBlock() throws IOException {
		if (currentBlock == null || currentBlock.isFull()) {
			if (currentBlock != null) {
				currentBlock.close();

				// Closing before flush gives the subclass a finished block to write, and reuse
				// runs only after flush has taken the block's contents.
				flush(currentBlock);

				if (sm != null) {
					sm.blockNum++;
					RowBlockMetrics rbm = new RowBlockMetrics();
					sm.rowBlockMetrics.add(rbm);
					currentBlock.setRowBlockMetrics(rbm);
				}

				currentBlock.reuse();
			} else {
				RowBlockMetrics rbm = null;
				if (sm != null) {
					sm.blockNum++;
					rbm = new RowBlockMetrics();
					sm.rowBlockMetrics.add(rbm);
				}

				currentBlock = new RowBlockDS(columnBlockTypes, columnDataTypes, rbm);
				currentBlock.init(conf);
				
				if (cube != null) {
					currentBlock.setCube(cube);
				}

				currentBlock.initBuilder(colnum);
			}

			blockSize++;
		}

		return currentBlock;
	}

	protected abstract void flush(RowBlockDS block) throws IOException;
	
	public abstract void close(boolean commit) throws IOException;
	
	/**
	 * Shorthand for a close that commits.
	 */
	public final void close() throws IOException {
		close(true);
	}
	
	public SegmentMetrics getMetrics() {
		return sm;
	}
	
	public void put(byte[][] row) throws IOException {
		// Recorded only once, on the first put while raf is open, so revertWriter removes
		// everything written after that point.
		if (lastCommitPosition == -1 && raf != null) {
			lastCommitPosition = raf.length();
		}
		
		// close() commits before the exception is raised.
		if (effectiveLength > MaxSize) {
			close();
			throw new IOException(String.format(
					"Segment %s has been full.", file.toString()));
		}
		
		RowBlockDS block = getOrCreateCurrentBlock();
		sm.rowNum++;
		block.put(row);
	}
	
	/**
	 * Truncates the file to the position recorded by the first put, closes raf and marks the
	 * checkpoint file for deletion on exit, ignoring errors in these steps. Returns that position,
	 * or -1 when no position was recorded or raf is null.
	 */
	public long revertWriter() {
		if (lastCommitPosition != -1 && raf != null) {
			try {
				raf.getChannel().truncate(lastCommitPosition);
			} catch (Exception e) {
			} finally {
				try {
					raf.close();
					FSUtils.getFileSystem(conf).deleteOnExit(new Path(checkPointFile));
				} catch (Exception ce) {
				}
			}
			
			return lastCommitPosition;
		}
		
		return -1;
	}
	
	/**
	 * Supplies the stored row blocks. getRowIterator decodes blocks from each returned buffer
	 * until the buffer has no bytes left, so one buffer may hold several blocks.
	 */
	public abstract Iterator<ByteBuffer> load(final long effectiveSegment) throws IOException;
	
	public int getEffectiveLength() {
		return effectiveLength;
	}
	
	/**
	 * Same as the five-argument form with no runtime context, which lets the filter-skip check
	 * apply.
	 */
	public final Iterator<RowResult> getRowIterator(boolean[] needColumns, final long effectiveSegment,
			final boolean copyToHeap, final HashMap<Integer, FilterRanges>[] orFilters) throws IOException {
		return getRowIterator(needColumns, effectiveSegment, copyToHeap, orFilters, null);
	}
	
	public final Iterator<RowResult> getRowIterator(boolean[] needColumns, final long effectiveSegment,
			final boolean copyToHeap, final HashMap<Integer, FilterRanges>[] orFilters, final HolodeskRuntimeContext hcntx) throws IOException {
		final Iterator<ByteBuffer> bufferIter = load(effectiveSegment);
		
		return  new Iterator<RowResult>() {
			Iterator<RowResult> blockIter = null;
			private int totalRow = 0;
			private int hitRow = 0;
			ByteBuffer buffer = null;
			int blockNumber = 0;
			StatisticsContext scCache = null;
			
			private final Iterator<RowResult> loadColumnBlockDS() throws IOException {
				if (buffer.hasRemaining()) {
					RowBlockDS block = new RowBlockDS(columnBlockTypes);

					block.setStatistics(statistics);
					block.init(conf);
					block.setCube(cube);
					block.setBlockNum(blockNumber);
					block.setCacheKey(cacheKey);
					block.load(needColumns, buffer, copyToHeap, orFilters);

					blockNumber++;

					// totalRow is this block's row count, but hitRow counts the rows that next
					// returned from all earlier blocks. For example, 40000 rows returned so far
					// and a 65000-row block give 40000/65000 ≈ 0.62 > SegmentFilterRatio, so the
					// unfiltered path is taken. The first block always takes the filtered path,
					// because hitRow is still 0.
					totalRow = block.getRowNums();

					// Most rows pass the filters anyway, so skip filtering when allowed.
					if ((hcntx == null || hcntx.skipFilterAutomatic()) && hitRow > 0 && (double)hitRow / totalRow > SegmentFilterRatio) {
						if (hcntx != null) {
							// Rows from this block come back unfiltered, so the context must not
							// treat every filter as already satisfied.
							hcntx.setHasFilterAll(false);
						}

						if (statistics != null) {
							// Built once, from the first block that reaches this point, and then
							// attached to every later block.
							if (scCache == null) {
								scCache = new StatisticsContext(statistics, block, hcntx, cube);
							}

							block.setStatisticsContext(scCache);
						}

						return block.getRowIterator(null, hcntx);
					} else {
						if (hcntx != null) {
							// All filters count as applied only when automatic skipping is off and
							// the context reports that every filter was pushed down.
							hcntx.setHasFilterAll(!hcntx.skipFilterAutomatic() && hcntx.pushdownAllFilters());
						}

						if (statistics != null) {
							if (scCache == null) {
								scCache = new StatisticsContext(statistics, block, hcntx, cube);

								if (scCache.enable()) {
									LOG.debug("Enable statistics in row block.");
								} else {
									LOG.debug("Disable statistics in row block.");
								}
							}

							block.setStatisticsContext(scCache);
						}

						return block.getRowIterator(orFilters, hcntx);
					}
				} else {
					// A null return means the buffer is used up; bufferHasNext treats a null
					// blockIter as a reason to load again.
					return null;
				}
			}
			
			private final void increaseAndGetIterator() throws IOException {
				blockIter = loadColumnBlockDS();
			}
			
			// Reports whether the current buffer still yields a row. It keeps loading blocks from
			// the buffer while the block iterator is absent or empty, so blocks whose rows were
			// all filtered out are skipped. IOException is rethrown unchecked because
			// Iterator.hasNext cannot throw it.
			private boolean bufferHasNext() {
				try { 
					if (buffer == null) {
						return false;
					}
					
					if (!buffer.hasRemaining() && blockIter != null && !blockIter.hasNext()) {
						return false;
					} else if (blockIter == null || !blockIter.hasNext()) {
						increaseAndGetIterator();
					} else {
						return true;
					}
					
					while (buffer.hasRemaining() && (blockIter == null || !blockIter.hasNext())) {
						increaseAndGetIterator();
					}

					return blockIter != null && blockIter.hasNext();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
				
			@Override
			public boolean hasNext() {
				if (bufferIter == null) {
					return false;
				}
				
				boolean hasNext;
				// When the current buffer yields nothing, take the next buffer from load and try
				// again. The loop stops at the first buffer that yields a row or when load has no
				// buffers left.
				while (!(hasNext = bufferHasNext()) && bufferIter.hasNext()) {
					buffer = bufferIter.next();
				}

				return hasNext;
			}

			@Override
			public RowResult next() {
				++hitRow;
				return blockIter.next();
			}

			@Override
			public void remove() {
				throw new RuntimeException("Unsupported method.");
			}
		};
	}
}
