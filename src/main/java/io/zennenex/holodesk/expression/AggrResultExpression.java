package io.zennenex.holodesk.expression;

import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

/**
 * An aggregate output column: the single child is the aggregate, and columnId is the slot of the
 * result row it fills.
 */
public class AggrResultExpression extends TerminalExpression<AggregationFunctionExpression> {
  @Override
  public AggregationFunctionExpression getResultExpression() {
    return (AggregationFunctionExpression) children.get(0);
  }

  @Override
  public int getExprType() {
    return getResultExpression().getExprType();
  }

  @Override
  public boolean isColumnResult() {
    return getResultExpression().isColumnResult();
  }

  @Override
  public Object evaluate(StatisticsContext context, int rowNo) {
    return getResultExpression().evaluate(context, rowNo);
  }
}
