/*
 * Base for range filters over values of type T. start and end are the bounds, and a null one means
 * that side is unbounded. flag records in two bits whether each side is open. Subclasses supply
 * the satisfy tests, isEqual and and.
 */
package io.zennenex.holodesk.filter;

import io.zennenex.holodesk.HolodeskException;
import io.zennenex.holodesk.common.ByteArrayColumnResult;

public abstract class MinMaxFilterTuple<T> extends FilterTuple {

    protected T start;
    protected T end;
    public boolean isMin(){return start==null;};
    public boolean isMax(){return end==null;};
    public abstract boolean isEqual();
    /**
     * A set LEFTOPEN bit means the left bound is open and a set RIGHTOPEN bit means the right one
     * is; 0 means both are closed.
     */
    protected byte flag = 0;
    protected static final int LEFTOPEN = 1;
    protected static final int RIGHTOPEN = 2;

    public T getStart() {
      return start;
    }

    public T getEnd()
    {
      return end;
    }

    @Override
    public abstract TupleType getType();

    @Override
    public abstract boolean satisfy(ByteArrayColumnResult v);

    @Override
    public abstract boolean satisfy(byte[] min, byte[] max);

    public abstract void and(FilterTuple other) throws HolodeskException;

    public final boolean isLeftClosed() {
        return (flag & LEFTOPEN) == 0;
    }

    public final void setLeftOpen() {
        flag |= LEFTOPEN;
    }

    public final void setLeftOpenOrClose(boolean isLeftClosed) {
        if (isLeftClosed) {
            flag &= (~LEFTOPEN);
        } else {
            flag |= LEFTOPEN;
        }
    }

    public final void setRightOpen() {
        flag |= RIGHTOPEN;
    }

    public final void setRightOpenOrClose(boolean isRightClosed) {
        if (isRightClosed) {
            flag &= (~RIGHTOPEN);
        } else {
            flag |= RIGHTOPEN;
        }
    }

    public final boolean isRightClosed() {
        return (flag & RIGHTOPEN) == 0;
    }

    /**
     * Rebuilds flag from zero. For example, leftClosed true and rightClosed false give flag 2, so
     * isLeftClosed is true and isRightClosed is false.
     */
    protected final void setInitFlag(boolean leftClosed, boolean rightClosed) {
        flag = 0;
        if (!leftClosed) {
            flag |= LEFTOPEN;
        }
        if (!rightClosed) {
            flag |= RIGHTOPEN;
        }
    }
}
