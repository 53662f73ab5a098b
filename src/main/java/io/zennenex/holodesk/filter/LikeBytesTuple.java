/*
 * Tests a column value against a LIKE-style byte pattern. satisfy skips the value's leading
 * null-marker byte, then checks an exact match, a prefix, a suffix or a substring, depending on
 * the PatternType; the substring case runs a KMP search whose failure table comes from next. start
 * and end hold the same pattern, so only one copy is serialized, and readExternal restores both
 * from it.
 */
package io.zennenex.holodesk.filter;

import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.utils.Bytes;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.hadoop.io.BytesWritable;

public class LikeBytesTuple extends BytesTuple {

    public static enum PatternType {
        NONE, BEGIN, END, MIDDLE, COMPLEX;
    }

    /**
     * Defaults to NONE, an exact match; COMPLEX makes satisfy throw.
     */
    public PatternType pattern = PatternType.NONE;

    @Override
    public TupleType getType() {
        return TupleType.LikeBytes;
    }

    /**
     * With start null, satisfy returns false until readExternal fills the pattern in.
     */
    public LikeBytesTuple() {
        end = null;
        start = null;
    }

    public LikeBytesTuple(byte[] value, PatternType p) {
        this.end = value;
        this.start = value;
        pattern = p;
    }

    /**
     * 值的首字节为null标记, 从第二个字节开始与模式匹配.
     */
    @Override
    public boolean satisfy(ByteArrayColumnResult v) {
        return start != null && compareLikeBytes(v, start);
    }

    private boolean compareLikeBytes(ByteArrayColumnResult v, byte[] p) {
        switch (pattern) {
            case NONE:
                return noneCompare(v, p);
            case BEGIN:
                return beginCompare(v, p);
            case END:
                return endCompare(v, p);
            case MIDDLE:
                return middleCompare(v, p);
            case COMPLEX:
                throw new RuntimeException("The complex pattern is not supported yet");
            default:
                return true;
        }
    }

    private boolean noneCompare(ByteArrayColumnResult v, byte[] p) {
        // The value must be one marker byte plus exactly p, so pattern "ab" needs v.length() of 3.
        return p.length == (v.length() - 1)
            && Bytes
            .compareTo(p, 0, p.length, v.array(), v.start() + 1,
                p.length) == 0;
    }

    private boolean beginCompare(ByteArrayColumnResult v, byte[] p) {
        // The strict less-than means the payload, v.length()-1 bytes, is at least as long as p.
        return p.length < v.length() && Bytes
            .compareTo(p, 0, p.length, v.array(), v.start() + 1,
                p.length) == 0;
    }

    private boolean middleCompare(ByteArrayColumnResult v, byte[] p) {
        return p.length < v.length() && KMP(v, p);
    }

    private boolean KMP(ByteArrayColumnResult v, byte[] p) {
        final int next[] = next(p);
        int i = 0, j = 0;
        // i walks the payload, read at i+1 past the marker, and j walks the pattern. After a
        // mismatch on the first pattern byte, j becomes -1 and both then advance. An empty pattern
        // stops at once with j at 0, which counts as found.
        while (i <= v.length() - 2 && j <= p.length - 1) {
            if (j == -1 || v.apply(i + 1) == p[j]) {
                ++i;
                ++j;
            } else {
                j = next[j];
            }
        }
        return j >= p.length;
    }

    private int[] next(byte[] t) {
        // At least one slot, so next[0] exists even for an empty pattern; for "aab" the table is
        // {-1, -1, 1}.
        int[] next = new int[Math.max(t.length, 1)];
        next[0] = -1;
        int i = 0, j = -1;
        while (i < t.length - 1) {
            if (j == -1 || t[i] == t[j]) {
                ++i;
                ++j;
                if (t[i] != t[j]) {
                    next[i] = j;
                } else {
                    next[i] = next[j];
                }
            } else {
                j = next[j];
            }
        }
        return next;
    }

    private boolean endCompare(ByteArrayColumnResult v, byte[] p) {
        if (p.length >= v.length()) {
            return false;
        }
        // The suffix starts p.length bytes before the value's end, and the length check keeps it
        // past the marker byte.
        int vStart = v.start() + v.length() - p.length;
        return Bytes
            .compareTo(p, 0, p.length, v.array(), vStart, p.length) == 0;
    }

    @Override
    public String toString() {
        if (start.length == 0 && end.length == 0) {
            return "(-INF, INF)";
        }
        return "(" + new BytesWritable(start).toString() + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Must match readExternal's order: the pattern first, then the bytes.
        out.writeObject(pattern);
        writeBytes(start, out);
        // end和start指相同的值
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        pattern = (PatternType) in.readObject();
        start = end = readBytes(in);
    }
}
