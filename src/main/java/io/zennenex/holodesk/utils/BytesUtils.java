/*
 * Encodes and decodes big-endian ints and length-prefixed byte runs on fastutil streams, plain
 * streams and ByteBuffers. It also has a compact list format where entries equal to a common width
 * are flagged in a bit set instead of being written. The serializer and deserializer must agree
 * field by field: bit-set byte count, bit-set bytes, list length, then the remaining values in
 * list order.
 */
package io.zennenex.holodesk.utils;

import io.zennenex.holodesk.collection.FixLengthBitSet;

import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class BytesUtils {
    /**
     * Writes a 4-byte big-endian length, then buffer[start, start+length); the IOException that
     * write declares is rethrown unchecked.
     */
    public static final void writeBytes(FastByteArrayOutputStream bos, byte [] buffer,
                                                    int start, int length) {
        writeInt(bos, length);
        try {
            bos.write(buffer, start, length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static final void writeInt(FastByteArrayOutputStream bos, int i) {
        // With fewer than 4 spare bytes, write() grows the buffer. Otherwise the bytes go straight
        // into the backing array at length, and length and the write position are advanced by
        // hand.
        if (bos.array.length - bos.length < 4) {
            bos.write(i >>24);
            bos.write(i>>16);
            bos.write(i>>8);
            bos.write(i);
        } else {
            bos.array[bos.length] = (byte)(i>>24);
            bos.array[bos.length + 1] = (byte)(i>>16);
            bos.array[bos.length + 2] = (byte)(i>>8);
            bos.array[bos.length + 3] = (byte)(i);
            bos.length =bos.length + 4;
            bos.position(bos.length);
        }
    }

    public static final void writeInt(OutputStream os, int i) throws IOException {
        os.write(i >>24);
        os.write(i>>16);
        os.write(i>>8);
        os.write(i);
    }

    /**
     * Reads a big-endian int from the backing array at start without moving the stream position.
     * Only the top byte is left unmasked, because its sign-extended upper bits are shifted out;
     * for example 0x00 0x00 0x01 0x2C gives 300.
     */
    public static final int readInt(FastByteArrayOutputStream bos, int start) {
        return (bos.array[start] << 24) |
                ((bos.array[start + 1] & 0xff) << 16) |
                ((bos.array[start + 2] & 0xff) << 8) |
                (bos.array[start + 3] & 0xff);
    }

    /**
     * Reverses writeInt(OutputStream, int); read() returns each byte as 0 to 255, so the parts
     * combine without masking.
     */
    public static final int readInt(InputStream is) throws IOException {
        return (is.read() << 24) |
                (is.read() << 16) |
                (is.read() << 8)  |
                (is.read());
    }

    /**
     * getShort sign-extends and advances the position by two, and the mask maps the negative half
     * back, so a stored 0xFFFF reads as 65535 rather than -1.
     */
    public static final int readUnsignedShort(ByteBuffer buffer) {
        int i = buffer.getShort();
        if (i < 0) {
            i = i & 0xffff;
        }
        return i;
    }

    /**
     * Bit i is set when list[i] equals homowidth, and only unset entries are written, each as a
     * 16-bit short. Example: {8, 5, 8} with homowidth 8 sets bits 1, 0, 1 and writes length 3
     * followed by the single value 5.
     */
    public static final void compressedSerializeUnsignedShortList(int [] list, int homowidth, DataOutputStream ds) throws IOException {
        FixLengthBitSet bitSet = new FixLengthBitSet(128);
        for (int i = 0; i < list.length; i++) {
            boolean v = list[i] == homowidth;
            bitSet.append(v);
        }
        ds.writeShort(bitSet.bitArrayLength);
        ds.write(bitSet.array, 0, bitSet.bitArrayLength);
        ds.writeShort(list.length);
        for (int i = 0; i < list.length; i++) {
            if (list [i] != homowidth)
                ds.writeShort(list[i]);
        }
    }

    public static final int [] compressedDeserializeUnsignedShortList(ByteBuffer buffer, int homowidth) throws IOException {
        // Consumes one short from buffer for each entry whose bit is clear, so buffer must be
        // positioned at the start of a block written by compressedSerializeUnsignedShortList.
        int bitArrayLength = BytesUtils.readUnsignedShort(buffer);
            byte[] bitSetArray = new byte[bitArrayLength];
            buffer.get(bitSetArray);
            FixLengthBitSet bitSet = new FixLengthBitSet(bitSetArray);
            int length = BytesUtils.readUnsignedShort(buffer);
            int[] res = new int[length];
            for (int i = 0; i < length; i++) {
                if (bitSet.get(i)) {
                    res[i] = homowidth;
                } else {
                    res[i] = BytesUtils.readUnsignedShort(buffer);
                }
            }
        return res;
    }


}
