package io.zennenex.holodesk.utils;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Reaches sun.misc.Unsafe through its "theUnsafe" field, and gives the base offsets that let
 * copyMemory treat the elements of a byte, short or int array as raw bytes, in native byte order.
 */
public final class UnsafeUtils {
    private static Unsafe unsafe;
    private static long byteArrayOffset;
    private static long shortArrayOffset;
    private static long intArrayOffset;

    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (Unsafe) f.get(null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("JDK version doesn't support unsafe method.", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        byteArrayOffset = unsafe.arrayBaseOffset(byte[].class);
        shortArrayOffset = unsafe.arrayBaseOffset(short[].class);
        intArrayOffset = unsafe.arrayBaseOffset(int[].class);
    }

    public static Unsafe getUnsafe() {
        return unsafe;
    }

    public static long getByteArrayOffset() {
        return byteArrayOffset;
    }

    public static long getShortArrayOffset() {
        return shortArrayOffset;
    }

    public static long getIntArrayOffset() {
        return intArrayOffset;
    }
}
