/*
 * Filter that matches null column values; it has no fields, so its external form writes and reads
 * nothing.
 */
package io.zennenex.holodesk.filter;

import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.serde.HolodeskSerde;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class NullTuple extends FilterTuple {

    @Override
    public TupleType getType() {
        return TupleType.Null;
    }

    @Override
    public boolean satisfy(ByteArrayColumnResult v) {
        return HolodeskSerde.isNull(v);
    }

    @Override
    public boolean satisfy(byte[] min, byte[] max) {
        // 只判断是否在范围内, 最大值为null, 则允许
        return HolodeskSerde.isNull(max, 0);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

    }
}
