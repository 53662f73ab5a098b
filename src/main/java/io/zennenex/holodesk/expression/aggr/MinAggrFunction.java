package io.zennenex.holodesk.expression.aggr;

/**
 * Minimum aggregate: reuses MinMaxAggrFunction with isMin returning true.
 */
public class MinAggrFunction extends MinMaxAggrFunction {
  @Override
  protected boolean isMin() {
    return true;
  }
}
