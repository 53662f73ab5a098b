/*
 * For each cube of a Cube, builds an inverted index that maps the tuple of a row's values at the
 * cube's column positions to the block row numbers holding that tuple. Rows are added with put
 * until close. spill then writes every cube's row lists, load keeps a slice of that output, and
 * getCubeInvertedList decodes one cube's lists on demand. Row numbers, list offsets and the
 * end-offset table move between arrays and bytes through Unsafe, so they are in native byte order,
 * while counts written by DataOutputStream are big-endian.
 */
package io.zennenex.holodesk.storage.ds.column.cube;

import io.zennenex.holodesk.collection.IntCollection;
import io.zennenex.holodesk.common.Cube;
import io.zennenex.holodesk.storage.ds.column.block.RowIndex;
import io.zennenex.holodesk.utils.BytesUtils;
import io.zennenex.holodesk.utils.FastInvertedIndex;

import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import sun.misc.Unsafe;

public class CubeDS {
  private Cube head;
  /**
   * One map per cube, keyed by the value tuple, each holding the rows that share it.
   */
  private HashMap<IntCollection, RowIndex>[] cubeValues;
  private int cubeLength = 0;
  private boolean isClosed = false;

  public CubeDS() {}

  public CubeDS(Cube cube) {
    this.head = cube;
    this.cubeLength = cube.cube().length;
    this.cubeValues = new HashMap[this.cubeLength];
    for (int i = 0; i < cubeLength; i ++) {
      this.cubeValues[i] = new HashMap<IntCollection, RowIndex>();
    }
  }

  /**
   * Clears the collected rows but keeps the cube layout set by the constructor.
   */
  public void reuse() {
    isClosed = false;
    for (int i = 0; i < cubeLength; i ++) {
      cubeValues[i].clear();
    }
  }

  public boolean contains(int[] key) {
    return head.canCube(key);
  }

  public boolean contains(int key) {
    return head.canCube(key);
  }

  /**
   * For cube positions {0, 2} and rowsOffsets {7, 4, 9}, the key is (7, 9), and rowNo is appended
   * to that key's RowIndex, which is created the first time the key appears. rowNo is stored as a
   * short.
   */
  public void put(int rowNo, int[] rowsOffsets) throws IOException {
    if (isClosed) {
      throw new IOException("Can't insert into a closed block.");
    }
    for (int i = 0; i < cubeLength; i ++) {
      IntCollection cubeKey = head.cube()[i];
      int[] values = new int[cubeKey.size()];
      int vIdx = 0;
      for (int k : cubeKey) {
        values[vIdx ++] = rowsOffsets[k];
      }
      IntCollection cubeValue = new IntCollection(values, false);
      RowIndex rowIndex = cubeValues[i].get(cubeValue);
      if (rowIndex == null) {
        rowIndex = new RowIndex();
        cubeValues[i].put(cubeValue, rowIndex);
      }
      rowIndex.add((short) rowNo);
    }
  }

  public void close() {
    isClosed = true;
  }

  /**
   * Writes a list count, each list's start index into the concatenated rows, the total row count,
   * and then all rows list after list; e.g. lists of 3 and 2 rows give starts {0, 3} and a total
   * of 5. With no lists, only the count is written.
   */
  private final void spillInvertedList(DataOutputStream dos, ArrayList<RowIndex> rowsIndex) throws IOException {
    dos.writeShort(rowsIndex.size());
    if (rowsIndex.size() > 0) {
      short[] offset = new short[rowsIndex.size()];
      RowIndex total = new RowIndex();
      offset[0] = 0;
      int off = 0;
      for (int i = 0; i < rowsIndex.size() - 1; i++) {
        off += rowsIndex.get(i).size();
        total.add(rowsIndex.get(i).getArray());
        offset[i + 1] = (short) off;
      }
      off += rowsIndex.get(rowsIndex.size() - 1).size();
      total.add(rowsIndex.get(rowsIndex.size() - 1).getArray());

      byte[] bytes = new byte[rowsIndex.size() << 1];
      CubeDS.unsafe.copyMemory(offset, CubeDS.shortArrayOffset, bytes, CubeDS.byteArrayOffset, rowsIndex.size() << 1);
      dos.write(bytes);
      dos.writeShort(off);
      bytes = new byte[off << 1];
      CubeDS.unsafe.copyMemory(total.getArray(), CubeDS.shortArrayOffset, bytes, CubeDS.byteArrayOffset, off << 1);
      dos.write(bytes);
    }
  }

  /**
   * Only the row lists are written, not the value tuples, and their order follows the HashMap's
   * iteration. Layout: flag 1, cube count, data length, one end offset per cube measured within
   * the data, then the data. An unclosed block still gets its flag byte 0 before the exception.
   */
  public void spill(OutputStream outputStream) throws IOException {
    DataOutputStream dos = new DataOutputStream(outputStream);
    if (! isClosed) {
      dos.write(0);
      throw new IOException("Unsupport to create cube in an unclosed block current version.");
    } else {
      dos.write(1);
      int[] offsets = new int[cubeLength];
      FastByteArrayOutputStream fbaos = new FastByteArrayOutputStream();
      DataOutputStream fbados = new DataOutputStream(fbaos);
      int i = 0;
      for (HashMap<IntCollection, RowIndex> invertedList : cubeValues) {
        ArrayList<RowIndex> rowIndexes = new ArrayList<RowIndex>(invertedList.size());
        for (RowIndex ri : invertedList.values()) {
          rowIndexes.add(ri);
        }
        spillInvertedList(fbados, rowIndexes);
        // Records where this cube's lists end, which getCubeInvertedList uses as the next cube's
        // start.
        offsets[i] = fbaos.length;
        i ++;
      }
      dos.writeInt(cubeLength);
      dos.writeInt(fbaos.length);
      int offsetByteLength = cubeLength << 2;
      byte[] offsetByte = new byte[offsetByteLength];

      unsafe.copyMemory(offsets, intArrayOffset, offsetByte, byteArrayOffset, offsetByteLength);
      dos.write(offsetByte, 0, offsetByteLength);
      dos.write(fbaos.array, 0, fbaos.length);
    }
  }

  private ByteBuffer dataBuffer = null;
  private int dataLength = 0;
  int offsets[] = null;

  public void load(ByteBuffer buffer) throws IOException {
    boolean flag = buffer.get() == 1;
    if (flag) {
      isClosed = true;
      cubeLength = buffer.getInt();
      dataLength = buffer.getInt();
      // The slice starts at the end-offset table, so positions in dataBuffer are relative to that
      // table.
      dataBuffer = buffer.slice();
      // The end-offset table is this block's, so the one parsed for an earlier block is dropped.
      offsets = null;
      // Skips the table and the data so the caller's buffer points past this cube section.
      buffer.position(buffer.position() + dataLength + (cubeLength << 2));
    } else {
      isClosed = false;
    }
  }

  private final FastInvertedIndex loadInvertedList(ByteBuffer buffer) {
    // Reads the layout written by spillInvertedList, treating the 16-bit counts as unsigned.
    int rowsOffsetSize = BytesUtils.readUnsignedShort(buffer);
    byte[] rowsOffsetByte = new byte[rowsOffsetSize << 1];
    buffer.get(rowsOffsetByte, 0, rowsOffsetSize << 1);
    short[] offset = new short[rowsOffsetSize];
    unsafe.copyMemory(rowsOffsetByte, byteArrayOffset, offset, shortArrayOffset, rowsOffsetSize << 1);

    // Without lists, spillInvertedList writes no total.
    int rowsIndexDataSize = rowsOffsetSize == 0 ? 0 : BytesUtils.readUnsignedShort(buffer);
    byte[] rowsIndexByte = new byte[rowsIndexDataSize << 1];
    buffer.get(rowsIndexByte, 0, rowsIndexDataSize << 1);
    short[] data = new short[rowsIndexDataSize];
    unsafe.copyMemory(rowsIndexByte, byteArrayOffset, data, shortArrayOffset, rowsIndexDataSize << 1);

    return new FastInvertedIndex(offset, data);
  }

  public FastInvertedIndex getCubeInvertedList(int cubeId) {
    int cubeByteLength = cubeLength << 2;
    // The end-offset table is parsed once per load, on the first lookup.
    if (offsets == null) {
      byte[] bytes = new byte[cubeByteLength];
      dataBuffer.get(bytes);
      offsets = new int[cubeLength];
      unsafe.copyMemory(bytes, byteArrayOffset, offsets, intArrayOffset, cubeByteLength);
    }
    // prepare current buffer.
    int ivlLen = 0;
    if (cubeId > 0) {
      ivlLen = offsets[cubeId - 1];
    }
    // Each cube's lists start where the previous cube's end, after the table; e.g. with three
    // cubes and end offsets {10, 24, 30}, cube 0 starts at byte 12 and cube 1 at 12 + 10 = 22.
    dataBuffer.position(cubeByteLength + ivlLen);
    return loadInvertedList(dataBuffer);
  }

  private static long byteArrayOffset;
  private static long shortArrayOffset;
  private static long intArrayOffset;
  public static Unsafe unsafe;
  static {
    try {
      Field f = null;
      // Locates the static field holding the Unsafe instance by its name and reads it
      // reflectively.
      Field[] fields = Unsafe.class.getDeclaredFields();
      for (Field field : fields) {
        if (field.getName().contains("theUnsafe")) {
          f = field;
          break;
        }
      }
      if (f == null) {
        throw new RuntimeException("JDK version doesn't support unsafe method.");
      }
      f.setAccessible(true);
      try {
        unsafe = (Unsafe) f.get(null);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
      // These base offsets let copyMemory address the first element of byte, short and int arrays.
      byteArrayOffset = unsafe.arrayBaseOffset(byte[].class);
      shortArrayOffset = unsafe.arrayBaseOffset(short[].class);
      intArrayOffset = unsafe.arrayBaseOffset(int[].class);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }
}
