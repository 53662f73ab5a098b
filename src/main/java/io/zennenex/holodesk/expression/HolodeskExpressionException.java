/*
 * Checked exception with a message, declared by expression initialization such as initExpression.
 */
package io.zennenex.holodesk.expression;

public class HolodeskExpressionException extends Exception {
  public HolodeskExpressionException(String e) {
    super(e);
  }
}
