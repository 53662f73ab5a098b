/*
 * Computes an average aggregate without dividing: it sums the child's values as double and counts
 * the non-null ones, then packs both into one byte array. Column-result children are decoded
 * through ExpressionUtils.getObject before adding. Because the output is this packed pair, the
 * expression reports the ARRAY type.
 */
package io.zennenex.holodesk.expression.aggr;

import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.AggregationFunctionExpression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.serde.HolodeskSerdeHelper;
import io.zennenex.holodesk.serde.HolodeskType;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class AvgAggrFunction extends AggregationFunctionExpression {
  @Override
  public FunctionType.AggrFunc getAggrFuncType() {
    return FunctionType.AggrFunc.Avg;
  }

  @Override
  public final int getExprType() {
    return HolodeskType.ARRAY();
  }

  @Override
  public boolean checkValid() {
    return getChildren().size() == 1 &&
        HolodeskCalculator.supportAdd(getChildren().get(0).getExprType());
  }

  @Override
  public boolean isColumnResult() {
    return true;
  }

  // serialized sum (double) at offset 0 followed by count (long) at offset 9
  private ColumnResult getAvgColumnResult(Object sum, Object cnt) {
    // The buffer holds exactly one double and one long; the count is written at offset DoubleSize,
    // directly after the sum.
    byte[] res = new byte[HolodeskSerdeHelper.DoubleSize + HolodeskSerdeHelper.LongSize];
    HolodeskSerdeHelper.serDouble(sum, res, 0);
    HolodeskSerdeHelper.serLong(cnt, res, HolodeskSerdeHelper.DoubleSize);
    return new ByteArrayColumnResult(res, 0, res.length);
  }

  @Override
  public Object aggrEvaluate(StatisticsContext context, Integer[] rows) {
    Object value = null;
    int nullNum = 0;
    for (Integer rowNo : rows) {
      Object exprRes = getChild(0).evaluate(context, rowNo);
      boolean isChildColumnResult = getChild(0).isColumnResult();
      Object result = isChildColumnResult ? ExpressionUtils.getObject((ColumnResult) exprRes, getChild(0).getExprType()) : exprRes;
      if (result == null) {
        ++nullNum;
      }
      // Every row, null or not, goes through add with the DOUBLE result type, so the sum is kept
      // as double whatever the child's numeric type.
      value = HolodeskCalculator.add(value, result, HolodeskType.DOUBLE(), true);
    }
    // The count excludes nulls, e.g. three rows with values 2, null and 4 give 3 - 1 = 2. If the
    // accumulated value is still null, as with an empty rows array, null is returned instead of a
    // pair.
    long l = rows.length - nullNum;
    return value != null ? getAvgColumnResult(value, l) : null;
  }
}
