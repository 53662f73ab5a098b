/*
 * Sums the child's values over the rows and returns the total as a column result of the type
 * calculateReturnType gives for the child's type. Column-result children are decoded before each
 * HolodeskCalculator.sum call. A flag records whether any row was non-null, so an empty rows array
 * or all-null input yields null rather than a zero sum.
 */
package io.zennenex.holodesk.expression.aggr;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.AggregationFunctionExpression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class SumAggrFunction extends AggregationFunctionExpression {
  @Override
  public FunctionType.AggrFunc getAggrFuncType() {
    return FunctionType.AggrFunc.Sum;
  }

  @Override
  public final int getExprType() {
    return HolodeskCalculator.calculateReturnType(getChildren().get(0).getExprType());
  }

  @Override
  public boolean checkValid() {
    return getChildren().size() == 1 && HolodeskCalculator.supportAdd(getExprType());
  }

  @Override
  public boolean isColumnResult() {
    return true;
  }

  @Override
  public Object aggrEvaluate(StatisticsContext context, Integer[] rows) {
    Object value = null;
    boolean metNotNullValue = false;
    for (Integer rowNo : rows) {
      Object exprRes = getChild(0).evaluate(context, rowNo);
      boolean isChildColumnResult = getChild(0).isColumnResult();
      int type = getExprType();
      Object result = isChildColumnResult ? ExpressionUtils.getObject((ColumnResult) exprRes, getChild(0).getExprType()) : exprRes;
      // The flag turns true on the first non-null result and then stays true; later nulls leave it
      // unchanged.
      metNotNullValue = !metNotNullValue && result != null ? true : metNotNullValue;
      value = HolodeskCalculator.sum(value, result, type, true);
    }
    // Both the flag and a non-null accumulated value are needed before the sum is turned back into
    // a column result.
    return metNotNullValue ? (value != null ? ExpressionUtils.getColumnResult(value, getExprType()) : null) : null;
  }
}
