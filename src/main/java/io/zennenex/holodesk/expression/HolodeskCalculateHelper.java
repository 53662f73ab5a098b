/*
 * Static arithmetic, bitwise, comparison and text helpers for expression evaluation, each taking
 * its operands as Object. Numeric methods cast operands to Number and convert them to the
 * primitive width named in the method, so the caller picks the width; a non-Number throws
 * ClassCastException and a null throws NullPointerException. Text comparisons and trimming accept
 * either a Hadoop Text or a String, converted through the two private helpers. No method keeps any
 * state.
 */
package io.zennenex.holodesk.expression;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Text;

public class HolodeskCalculateHelper {
    
    /**
     * Widens both operands to long before adding, so an Integer and a Long can be mixed; the sum
     * wraps on long overflow.
     */
    public static Long addToLong(Object lV, Object rV) {
        return ((Number)lV).longValue() + ((Number)rV).longValue();
    }
    
    public static Double addToDouble(Object lV, Object rV) {
        return ((Number)lV).doubleValue() + ((Number)rV).doubleValue();            
    }
    
    /**
     * Narrows each operand with intValue, so a Long 4294967297L becomes 1 and fractions are
     * truncated toward zero; the sum wraps past Integer.MAX_VALUE, e.g. 2147483647 + 1 gives
     * -2147483648.
     */
    public static Integer addInt(Object lV, Object rV) {
        return ((Number) lV).intValue() + ((Number) rV).intValue();
    }

    public static Long addLong(Object lV, Object rV) {
        return ((Number) lV).longValue() + ((Number) rV).longValue();
    }

    /**
     * Narrowing through floatValue loses precision for large long or double inputs.
     */
    public static Float addFloat(Object lV, Object rV) {
        return ((Number) lV).floatValue() + ((Number) rV).floatValue();
    }

    public static Double addDouble(Object lV, Object rV) {
        return ((Number) lV).doubleValue() + ((Number) rV).doubleValue();
    }

    public static Integer subInt(Object lV, Object rV) {
        return ((Number) lV).intValue() - ((Number) rV).intValue();
    }

    public static Long subLong(Object lV, Object rV) {
        return ((Number) lV).longValue() - ((Number) rV).longValue();
    }

    public static Float subFloat(Object lV, Object rV) {
        return ((Number) lV).floatValue() - ((Number) rV).floatValue();
    }

    public static Double subDouble(Object lV, Object rV) {
        return ((Number) lV).doubleValue() - ((Number) rV).doubleValue();
    }

    public static Integer mulInt(Object lV, Object rV) {
        return ((Number) lV).intValue() * ((Number) rV).intValue();
    }

    public static Long mulLong(Object lV, Object rV) {
        return ((Number) lV).longValue() * ((Number) rV).longValue();
    }

    public static Float mulFloat(Object lV, Object rV) {
        return ((Number) lV).floatValue() * ((Number) rV).floatValue();
    }

    public static Double mulDouble(Object lV, Object rV) {
        return ((Number) lV).doubleValue() * ((Number) rV).doubleValue();
    }

    /**
     * Always divides in double, so 7 and 2 give 3.5, and a zero divisor yields Infinity or NaN
     * instead of an exception.
     */
    public static Double divToDouble(Object lV, Object rV) {
        return ((Number) lV).doubleValue() / ((Number) rV).doubleValue();
    }

    /**
     * The remainder keeps the sign of the dividend, e.g. -7 % 3 is -1; a zero divisor throws
     * ArithmeticException, whereas modFloat and modDouble return NaN.
     */
    public static Integer modInt(Object lV, Object rV) {
        return ((Number) lV).intValue() % ((Number) rV).intValue();
    }

    public static Long modLong(Object lV, Object rV) {
        return ((Number) lV).longValue() % ((Number) rV).longValue();
    }

    public static Float modFloat(Object lV, Object rV) {
        return ((Number) lV).floatValue() % ((Number) rV).floatValue();
    }

    public static Double modDouble(Object lV, Object rV) {
        return ((Number) lV).doubleValue() % ((Number)rV).doubleValue();
    }

    public static Integer andInt(Object lV, Object rV) {
        return ((Number) lV).intValue() & ((Number) rV).intValue();
    }

    public static Long andLong(Object lV, Object rV) {
        return ((Number) lV).longValue() & ((Number) rV).longValue();
    }

    /**
     * byteValue sign-extends each operand to int before the AND, and byteValue on the result
     * narrows it back; e.g. -16 (0xF0) and 60 (0x3C) give 0x30, which is 48.
     */
    public static Byte andByte(Object lV, Object rV) {
        return new Integer(((Number) lV).byteValue() & ((Number) rV).byteValue()).byteValue();
    }
    
    public static Short andShort(Object lV, Object rV) {
        return new Integer(((Number) lV).shortValue() & ((Number) rV).shortValue()).shortValue();
    }
    
    public static Integer orInt(Object lV, Object rV) {
        return ((Number) lV).intValue() | ((Number) rV).intValue();
    }

    public static Long orLong(Object lV, Object rV) {
        return ((Number) lV).longValue() | ((Number) rV).longValue();
    }

    /**
     * Same widening and narrowing as andByte; e.g. -16 OR 15 sets every bit and gives -1.
     */
    public static Byte orByte(Object lV, Object rV) {
        return new Integer(((Number) lV).byteValue() | ((Number) rV).byteValue()).byteValue();
    }
    
    public static Short orShort(Object lV, Object rV) {
        return new Integer(((Number) lV).shortValue() | ((Number) rV).shortValue()).shortValue();
    }
    
    /**
     * Math.abs cannot represent the negation of Integer.MIN_VALUE, so that input comes back
     * unchanged and still negative; absLong behaves the same at Long.MIN_VALUE.
     */
    public static Integer absInt(Object lV) {
        return Math.abs(((Number) lV).intValue());
    }
    
    public static Long absLong(Object lV) {
        return Math.abs(((Number) lV).longValue());
    }
    
    public static Double absDouble(Object lV) {
        return Math.abs(((Number) lV).doubleValue());
    }
    
    /**
     * Negative input returns null rather than NaN; NaN fails the < 0 test and returns NaN, and
     * -0.0 passes and returns -0.0.
     */
    public static Double sqrtToDouble(Object lV) {
        double result = ((Number) lV).doubleValue();
        if(result < 0)
            return null;
        return Math.sqrt(result);
    }

    /**
     * For byte, short, int and long inputs Math.floor receives a whole number, so these only
     * convert the narrowed value to long; e.g. a Double 3.9 passed here becomes byte 3.
     */
    public static Long floorByte(Object lV) {
        return (long) Math.floor(((Number) lV).byteValue());
    }
    
    public static Long floorShort(Object lV) {
        return (long) Math.floor(((Number) lV).shortValue());
    }
    
    public static Long floorInt(Object lV) {
        return (long) Math.floor(((Number) lV).intValue());
    }
    
    public static Long floorLong(Object lV) {
        return (long) Math.floor(((Number) lV).longValue());
    }

    /**
     * Floors before the cast, so -2.5 gives -3 where a plain cast gives -2; as in floorDouble,
     * values beyond the long range saturate at Long.MIN_VALUE or Long.MAX_VALUE and NaN becomes 0.
     */
    public static Long floorFloat(Object lV) {
        return (long) Math.floor(((Number) lV).floatValue());
    }
    
    public static Long floorDouble(Object lV) {
        return (long) Math.floor(((Number) lV).doubleValue());
    }
    
    /**
     * Comparing as long truncates fractions, so 1.9 and 1 compare as equal here, while the double
     * variants tell them apart.
     */
    public static Boolean lessThanToLong(Object lV, Object rV) {
        return ((Number)lV).longValue() < ((Number)rV).longValue();
    }

    public static Boolean lessThanToDouble(Object lV, Object rV) {
        return ((Number)lV).doubleValue() < ((Number)rV).doubleValue();
    }

    /**
     * Text.compareTo compares the UTF-8 bytes as unsigned values, so the order is by byte, not by
     * locale; e.g. "B" sorts before "a".
     */
    public static Boolean lessThanToText(Object lV, Object rV) {
        Text leftTextValue = StringToText(lV);
        Text rightTextValue = StringToText(rV);
        return leftTextValue.compareTo(rightTextValue) < 0;
    }
    
    public static Boolean equalOrLessThanToLong(Object lV, Object rV) {
        return ((Number)lV).longValue() <= ((Number)rV).longValue();
    }

    public static Boolean equalOrLessThanToDouble(Object lV, Object rV) {
        return ((Number)lV).doubleValue() <= ((Number)rV).doubleValue();
    }
    
    public static Boolean equalOrLessThanToText(Object lV, Object rV) {
        Text leftTextValue = StringToText(lV);
        Text rightTextValue = StringToText(rV);
        return leftTextValue.compareTo(rightTextValue) <= 0;
    }
    
    public static Boolean greaterThanToLong(Object lV, Object rV) {
        return ((Number)lV).longValue() > ((Number)rV).longValue();
    }

    public static Boolean greaterThanToDouble(Object lV, Object rV) {
        return ((Number)lV).doubleValue() > ((Number)rV).doubleValue();
    }

    public static Boolean greaterThanToText(Object lV, Object rV) {
        Text leftTextValue = StringToText(lV);
        Text rightTextValue = StringToText(rV);
        return leftTextValue.compareTo(rightTextValue) > 0;
    }
    
    public static Boolean equalOrGreaterThanToLong(Object lV, Object rV) {
        return ((Number)lV).longValue() >= ((Number)rV).longValue();
    }

    public static Boolean equalOrGreaterThanToDouble(Object lV, Object rV) {
        return ((Number)lV).doubleValue() >= ((Number)rV).doubleValue();
    }

    public static Boolean equalOrGreaterThanToText(Object lV, Object rV) {
        Text leftTextValue = StringToText(lV);
        Text rightTextValue = StringToText(rV);
        return leftTextValue.compareTo(rightTextValue) >= 0;
    }

    public static Boolean equalToLong(Object lV, Object rV) {
        return ((Number)lV).longValue() == ((Number)rV).longValue();
    }

    /**
     * Primitive double equality: NaN never equals anything, itself included, while 0.0 and -0.0
     * are equal.
     */
    public static Boolean equalToDouble(Object lV, Object rV) {                 
        return ((Number)lV).doubleValue() == ((Number)rV).doubleValue();
    }

    public static Boolean equalToText(Object lV, Object rV) {
        Text leftTextValue = StringToText(lV);
        Text rightTextValue = StringToText(rV);
        return leftTextValue.compareTo(rightTextValue) == 0;
    }
    
    /**
     * Passes a Text through unchanged and casts anything else to String, so an argument that is
     * neither throws ClassCastException.
     */
    private static Text StringToText(Object obj) {
        Text text = null;
        if(obj instanceof Text) {
            text = (Text) obj;
        } else {
            text = new Text((String) obj);
        }
        return text;
    }
    
    private static String TextToString(Object obj) {
        String str = null;
        if(obj instanceof Text) {
            str = ((Text) obj).toString();
        } else {
            str = (String) obj;
        }
        return str;
    }
    
    /**
     * StringUtils.strip with " " removes only space characters from both ends, so tabs and
     * newlines stay; e.g. "  ab " becomes "ab".
     */
    public static Text trimToText(Object obj) {
        String str = TextToString(obj);
        return new Text(StringUtils.strip(str, " "));
    }
    
    /**
     * Unary minus wraps at the minimum, so Integer.MIN_VALUE maps to itself.
     */
    public static Integer negativeInt(Object obj) {
        return -((Number)obj).intValue();
    }
    
    public static Long negativeLong(Object obj) {
        return -((Number)obj).longValue();
    }
    
    public static Float negativeFloat(Object obj) {
        return -((Number)obj).floatValue();
    }
    
    public static Double negativeDouble(Object obj) {
        return -((Number)obj).doubleValue();
    }
    
    /**
     * Boxed equals also checks the type, so only an Integer 0, a Long 0L, a Float 0.0f or a Double
     * 0.0 count as zero. A Double -0.0 returns false.
     */
    public static boolean isEqualToZero(Object obj) {
        return obj != null && 
                (obj.equals(0) || obj.equals(0L) || obj.equals(0.0f) || obj.equals(0.0));
    }
}
