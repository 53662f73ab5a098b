/*
 * Encodes column values as a null-marker byte, 1 for null and 0 otherwise, followed by the value,
 * and decodes them back. Fixed-width numbers are written big-endian into the caller's buffer at an
 * offset. Their sign bit is flipped, and negative float and double patterns are fully inverted, so
 * unsigned byte comparison gives numeric order. Strings, Text and raw bytes get a new array one
 * byte longer than the payload. Each de method reverses its ser method and returns null when the
 * marker is 1.
 */
package io.zennenex.holodesk.serde;

import io.zennenex.holodesk.common.ColumnResult;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.hadoop.io.Text;

/**
 * 列值的序列化与反序列化工具, 每个值首字节为null标记(1表示null).
 */
public class HolodeskSerdeHelper {

    /**
     * Each size counts the marker byte plus the payload; OtherSize of -1 covers variable-length
     * types.
     */
    public static final int BooleanSize = 1 + 1;
    public static final int ByteSize = 1 + 1;
    public static final int ShortSize = 1 + 2;
    public static final int IntSize = 1 + 4;
    public static final int LongSize = 1 + 8;
    public static final int FloatSize = 1 + 4;
    public static final int DoubleSize = 1 + 8;
    public static final int OtherSize = -1;

    /**
     * Zeroes every byte from offset to the array's end, not only this field's width. Fields
     * sharing one buffer must therefore be written in rising offset order, or a later call wipes
     * them.
     */
    private static final void initSer(Object v, byte[] b, int offset) {
        Arrays.fill(b, offset, b.length, (byte) 0);
        if (v == null) {
            b[0 + offset] = 1;
        }
    }

    private static final boolean isNull(ColumnResult b, int offset) {
        return b.apply(0 + offset) == 1;
    }

    public static final void serBoolean(Object v, byte[] b, int offset) {
        initSer(v, b, offset);
        if (v != null) {
            b[1 + offset] = ((Boolean) v).booleanValue() ? (byte) 1 : (byte) 0;
        }
    }

    public static final void serByte(Object v, byte[] b, int offset) {
        initSer(v, b, offset);
        if (v != null) {
            // XOR with 128 flips the sign bit: -1 becomes 0x7F and 0 becomes 0x80, so negatives
            // sort below positives as unsigned bytes.
            b[1 + offset] = (byte) (((Byte) v) ^ 128);
        }
    }

    public static final void serShort(Object v, byte[] b, int offset) {
        initSer(v, b, offset);
        if (v != null) {
            short s = (Short) v;
            b[1 + offset] = (byte) ((s >> 8) ^ 128);
            b[2 + offset] = (byte) s;
        }
    }

    public static final void serInt(Object v, byte[] b, int offset) {
        initSer(v, b, offset);
        if (v != null) {
            int i = (Integer) v;
            // For example, 1 is written 80 00 00 01 and -1 as 7F FF FF FF.
            b[1 + offset] = (byte) ((i >> 24) ^ 128);
            b[2 + offset] = (byte) (i >> 16);
            b[3 + offset] = (byte) (i >> 8);
            b[4 + offset] = (byte) i;
        }
    }

    public static final void serLong(Object v, byte[] b, int offset) {
        initSer(v, b, offset);
        if (v != null) {
            long l = (Long) v;
            b[1 + offset] = (byte) ((l >> 56) ^ 128);
            b[2 + offset] = (byte) (l >> 48);
            b[3 + offset] = (byte) (l >> 40);
            b[4 + offset] = (byte) (l >> 32);
            b[5 + offset] = (byte) (l >> 24);
            b[6 + offset] = (byte) (l >> 16);
            b[7 + offset] = (byte) (l >> 8);
            b[8 + offset] = (byte) (l);
        }
    }

    public static final void serFloat(Object v, byte[] b, int offset) {
        initSer(v, b, offset);
        if (v != null) {
            int i = Float.floatToIntBits((Float) v);
            // 变换位模式, 使按无符号字节比较的顺序与数值顺序一致
            i = ((i ^ ((i >> 31) | 0x80000000))) + 1;
            // A non-negative pattern has only its sign bit flipped and a negative one has all bits
            // inverted, then 1 is added. So 1.0f (3F800000) gives BF800001 and -1.0f (BF800000)
            // gives 40800000.
            b[1 + offset] = (byte) (i >> 24);
            b[2 + offset] = (byte) (i >> 16);
            b[3 + offset] = (byte) (i >> 8);
            b[4 + offset] = (byte) i;
        }
    }

    public static final void serDouble(Object v, byte[] b, int offset) {
        initSer(v, b, offset);
        if (v != null) {
            long l = Double.doubleToLongBits((Double) v);
            // 变换位模式, 使按无符号字节比较的顺序与数值顺序一致
            l = (l ^ ((l >> 63) | 0x8000000000000000l)) + 1;
            // Same mapping as serFloat over 64 bits.
            b[1 + offset] = (byte) (l >> 56);
            b[2 + offset] = (byte) (l >> 48);
            b[3 + offset] = (byte) (l >> 40);
            b[4 + offset] = (byte) (l >> 32);
            b[5 + offset] = (byte) (l >> 24);
            b[6 + offset] = (byte) (l >> 16);
            b[7 + offset] = (byte) (l >> 8);
            b[8 + offset] = (byte) (l);
        }
    }

    public static final byte[] serString(Object v) throws UnsupportedEncodingException {
        if (v == null) {
            // A null string is the marker alone, while an empty one is the single byte 0.
            return new byte[] { 1 };
        } else {
            byte[] b = ((String) v).getBytes("utf-8");
            byte[] nb = new byte[b.length + 1];
            System.arraycopy(b, 0, nb, 1, b.length);
            return nb;
        }
    }

    public static final byte[] serText(Object v) {
        if (v == null) {
            return new byte[] { 1 };
        } else {
            Text av = (Text) v;
            // getBytes may return a backing array longer than the text, so only getLength bytes
            // are copied.
            byte[] b = av.getBytes();
            byte[] nb = new byte[av.getLength() + 1];
            System.arraycopy(b, 0, nb, 1, av.getLength());
            return nb;
        }
    }

    public static final byte[] serOther(Object v) {
        if (v == null) {
            return new byte[] { 1 };
        } else {
            byte[] b = (byte[]) v;
            byte[] nb = new byte[b.length + 1];
            System.arraycopy(b, 0, nb, 1, b.length);
            return nb;
        }
    }

    public static final Boolean deBoolean(ColumnResult b, int offset) {
        return isNull(b, offset) ? null : (b.apply(1 + offset) == 1);
    }

    public static final Byte deByte(ColumnResult b, int offset) {
        return isNull(b, offset) ? null : (byte) (b.apply(1 + offset) ^ 128);
    }

    public static final Short deShort(ColumnResult b, int offset) {
        // The cast to short keeps the low 16 bits, so any bits the first byte carries above its 8
        // are dropped.
        return isNull(b, offset) ? null : (short) (((b.apply(1 + offset) ^ 128) << 8 | b.apply(2
                + offset) & 0xff));
    }

    public static final Integer deInt(ColumnResult b, int offset) {
        // The shift by 24 pushes out all but the first byte's low 8 bits, and the others are
        // masked with 0xff so sign extension cannot spill upward.
        return isNull(b, offset) ? null : ((b.apply(1 + offset) ^ 128) << 24
                | (b.apply(2 + offset) & 0xff) << 16 | (b.apply(3 + offset) & 0xff) << 8 | b
                .apply(4 + offset) & 0xff);
    }

    public static final Long deLong(ColumnResult b, int offset) {
        return isNull(b, offset) ? null : ((long) (b.apply(1 + offset) ^ 128) << 56
                | (long) (b.apply(2 + offset) & 0xff) << 48
                | (long) (b.apply(3 + offset) & 0xff) << 40
                | (long) (b.apply(4 + offset) & 0xff) << 32
                | (long) (b.apply(5 + offset) & 0xff) << 24
                | (long) (b.apply(6 + offset) & 0xff) << 16
                | (long) (b.apply(7 + offset) & 0xff) << 8 | b.apply(8 + offset) & 0xff);

    }

    public static final Float deFloat(ColumnResult b, int offset) {
        if (isNull(b, offset)) {
            return null;
        } else {
            // Undoes serFloat: subtract 1, then flip only the top bit if it is set, or invert
            // every bit if it is clear. 0xBF800001 goes back to 0x3F800000, which is 1.0f.
            int i = b.apply(1 + offset) << 24 | (b.apply(2 + offset) & 0xff) << 16
                    | (b.apply(3 + offset) & 0xff) << 8 | b.apply(4 + offset) & 0xff;
            i = i - 1;
            i = i ^ (~(i >> 31) | 0x80000000);
            return Float.intBitsToFloat(i);
        }
    }

    public static final Double deDouble(ColumnResult b, int offset) {
        if (isNull(b, offset)) {
            return null;
        } else {
            long l = (long) b.apply(1 + offset) << 56 | (long) (b.apply(2 + offset) & 0xff) << 48
                    | (long) (b.apply(3 + offset) & 0xff) << 40
                    | (long) (b.apply(4 + offset) & 0xff) << 32
                    | (long) (b.apply(5 + offset) & 0xff) << 24
                    | (long) (b.apply(6 + offset) & 0xff) << 16
                    | (long) (b.apply(7 + offset) & 0xff) << 8 | b.apply(8 + offset) & 0xff;
            // Reverses serDouble as deFloat reverses serFloat.
            l = l - 1;
            l = l ^ (~(l >> 63) | 0x8000000000000000l);
            return Double.longBitsToDouble(l);
        }
    }

    public static final String deString(ColumnResult b) throws UnsupportedEncodingException {
        // Reads the marker at index 0 of the result itself, not at an offset.
        if (b.apply(0) == 1) {
            return null;
        } else {
            return new String(b.getRef(), b.getStart() + 1, b.getLength() - 1, "utf-8");
        }
    }

    public static final Text deText(ColumnResult b) {
        if (b.apply(0) == 1) {
            return null;
        } else {
            Text t = new Text();
            byte[] nb = new byte[b.getLength() - 1];
            // Text.set copies the payload into the Text's own buffer, so the result does not share
            // the column's array.
            t.set(b.getRef(), b.getStart() + 1, b.getLength() - 1);
            return t;
        }
    }

    public static final byte[] deOther(ColumnResult b) {
        if (b.apply(0) == 1) {
            return null;
        } else {
            // Returns a fresh array with the bytes after the marker; a bare zero marker gives an
            // empty array.
            byte[] nb = new byte[b.getLength() - 1];
            System.arraycopy(b.getRef(), b.getStart() + 1, nb, 0, b.getLength() - 1);
            return nb;
        }
    }
}
