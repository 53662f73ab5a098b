/*
 * Base for expressions that wrap exactly one child and may carry a column index. Validation
 * requires a single child, while initialization and statistics-context setup are passed on to the
 * children; subclasses supply their result expression through getResultExpression.
 */
package io.zennenex.holodesk.expression;

import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public abstract class TerminalExpression<T extends Expression> extends Expression {
  /**
   * Stays -1 until setColumnId is called.
   */
  int columnId = -1;

  public int getColumnId() {
    return columnId;
  }

  public void setColumnId(int id) {
    columnId = id;
  }

  @Override
  public boolean checkValid() {
    return children.size() == 1;
  }

  @Override
  public void initExpression() throws HolodeskExpressionException {
    initChildrenExpression();
  }

  @Override
  public void initStatisticsContext(StatisticsContext context) {
    initChildrenStatisticsContext(context);
  }

  public abstract T getResultExpression();
}
