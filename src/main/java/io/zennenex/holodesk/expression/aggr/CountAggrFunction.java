/*
 * Counts rows for a count aggregate and returns the total as a LONG column result. With no child
 * every row counts; with one child only rows whose child result is non-null count, which is why
 * checkValid allows zero or one child.
 */
package io.zennenex.holodesk.expression.aggr;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.AggregationFunctionExpression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.serde.HolodeskSerde;
import io.zennenex.holodesk.serde.HolodeskType;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class CountAggrFunction extends AggregationFunctionExpression {
  @Override
  public FunctionType.AggrFunc getAggrFuncType() {
    return FunctionType.AggrFunc.Count;
  }

  @Override
  public final int getExprType() {
    return HolodeskType.LONG();
  }

  @Override
  public Object aggrEvaluate(StatisticsContext context, Integer[] rows) {
    if (getChildren().size() == 0) {
      // With no argument the row count is the answer, so no child is evaluated; an empty rows
      // array gives 0.
      long res = rows.length;
      return ExpressionUtils.getColumnResult(res, HolodeskType.LONG());
    }  else {
      long res = 0;
      for (Integer rowNo : rows) {
        Object exprRes = getChild(0).evaluate(context, rowNo);
        boolean isChildColumnResult = getChild(0).isColumnResult();
        // Column results encode null inside their bytes, so HolodeskSerde.isNull is used; other
        // results are checked as Java references. E.g. five rows with two nulls give 3.
        if (isChildColumnResult) {
          res += !HolodeskSerde.isNull((ColumnResult) exprRes) ? 1 : 0;
        } else {
          res += exprRes != null ? 1 : 0;
        }
      }
      return ExpressionUtils.getColumnResult(res, HolodeskType.LONG());
    }
  }

  @Override
  public boolean isColumnResult() {
    return true;
  }

  @Override
  public boolean checkValid() {
    return getChildren().size() <= 1;
  }
}
