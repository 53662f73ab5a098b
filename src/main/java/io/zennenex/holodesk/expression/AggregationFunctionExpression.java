package io.zennenex.holodesk.expression;

import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

/**
 * An aggregate: aggrEvaluate computes one value from the given rows of a group.
 */
public abstract class AggregationFunctionExpression extends Expression {
  public abstract FunctionType.AggrFunc getAggrFuncType();

  public abstract Object aggrEvaluate(StatisticsContext context, Integer[] rows);

  /**
   * An aggregate has no value for a single row; use aggrEvaluate.
   */
  @Override
  public Object evaluate(StatisticsContext context, int rowNo) {
    throw new RuntimeException("Unsupported method.");
  }
}
