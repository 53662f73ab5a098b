/*
 * Finds the smallest or largest child value over a set of rows, with subclasses choosing the
 * direction through isMin. Each child result is turned into a column result of the child's type
 * and compared as raw bytes with Bytes.compareTo, so the order follows the serialized encoding
 * rather than numeric value. Null references and serialized nulls are skipped, and the result is
 * null when no row has a value.
 */
package io.zennenex.holodesk.expression.aggr;

import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.AggregationFunctionExpression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.serde.HolodeskSerde;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;
import io.zennenex.holodesk.utils.Bytes;

public abstract class MinMaxAggrFunction extends AggregationFunctionExpression {
  protected abstract boolean isMin();

  @Override
  public FunctionType.AggrFunc getAggrFuncType() {
    return isMin() ? FunctionType.AggrFunc.Min : FunctionType.AggrFunc.Max;
  }

  @Override
  public final int getExprType() {
    return getChildren().get(0).getExprType();
  }

  @Override
  public boolean checkValid() {
    return getChildren().size() == 1;
  }

  @Override
  public boolean isColumnResult() {
    return true;
  }

  @Override
  public Object aggrEvaluate(StatisticsContext context, Integer[] rows) {
    ColumnResult value = null;
    for (Integer rowNo : rows) {
      Object exprRes = getChild(0).evaluate(context, rowNo);
      boolean isChildColumnResult = getChild(0).isColumnResult();
      int type = getExprType();
      // Non-column results are serialized with this expression's type, which equals the child's
      // type, so both sides of the byte comparison share one encoding.
      Object result = !isChildColumnResult ? ExpressionUtils.getColumnResult(exprRes, type) : exprRes;

      if (value != null && result != null) {
        if (!HolodeskSerde.isNull((ColumnResult) result)) {
          int cmpRes = Bytes.compareTo(value.getRef(), value.getStart(), value.getLength(),
                  ((ColumnResult) result).getRef(), ((ColumnResult) result).getStart(), ((ColumnResult) result).getLength());
          // For min a positive cmpRes means the kept value is larger and gets replaced, for max a
          // negative one does; ties keep the earlier value. A replacement is stored as a copy from
          // toArray.
          if ((isMin() && cmpRes > 0) || (!isMin() && cmpRes < 0)) {
            byte[] copy = ((ColumnResult) result).toArray();
            value = new ByteArrayColumnResult(copy, 0, copy.length);
          }
        }
      } else if (result == null) {
        value = value;
      } else if (value == null && !HolodeskSerde.isNull((ColumnResult) result)) {
        value = (ColumnResult) result;
      }
    }
    return value;
  }
}
