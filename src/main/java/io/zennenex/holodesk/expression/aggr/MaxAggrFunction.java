package io.zennenex.holodesk.expression.aggr;

/**
 * Maximum aggregate: reuses MinMaxAggrFunction with isMin returning false.
 */
public class MaxAggrFunction extends MinMaxAggrFunction {
  @Override
  protected boolean isMin() {
    return false;
  }
}
