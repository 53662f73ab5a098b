package io.zennenex.holodesk.expression;

import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

/**
 * A column of the row block: columnId is the column's position, and the type, set with
 * setExprType, is the column's type. It has no children.
 */
public class ColumnExpression extends TerminalExpression<ColumnExpression> {
  @Override
  public boolean checkValid() {
    return true;
  }

  @Override
  public void initExpression() {
  }

  @Override
  public boolean isColumnResult() {
    return true;
  }

  /**
   * The serialized value at rowNo in the column block of the context's current row block.
   */
  @Override
  public Object evaluate(StatisticsContext context, int rowNo) {
    return context.getColumnBlockDS(columnId).get(rowNo);
  }

  @Override
  public ColumnExpression getResultExpression() {
    return this;
  }
}
