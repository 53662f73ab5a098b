package io.zennenex.holodesk.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * A decimal value is stored as a STRING column value: the null-flag byte, then the decimal's
 * text (BigDecimal.toString(), e.g. "-12.50") in UTF-8 up to the end of the value. So
 * HolodeskSerde.serialize(bd.toString(), HolodeskType.STRING()) writes one.
 */
public final class DecimalUtil {

    /**
     * Reads the decimal text from offset to the end of bytes. Callers check the null flag first
     * and pass the offset just past it.
     */
    public static BigDecimal getBigDecimal(byte[] bytes, int offset) {
        return new BigDecimal(new String(bytes, offset, bytes.length - offset, StandardCharsets.UTF_8));
    }
}
