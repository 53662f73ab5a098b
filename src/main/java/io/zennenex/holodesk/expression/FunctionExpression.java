package io.zennenex.holodesk.expression;

/**
 * A scalar function: evaluate computes one value per row from the children.
 */
public abstract class FunctionExpression extends Expression {
  public abstract FunctionType.Func getFuncType();
}
