/*
 * Names the scalar and aggregate functions that FunctionExpression.getFuncType and
 * AggregationFunctionExpression.getAggrFuncType report.
 */
package io.zennenex.holodesk.expression;

public class FunctionType {
  public enum Func {
    Add, Sub, Mul, Div, Mod, And, Or, Abs, Sqrt, Floor, Negative,
    Equal, LessThan, EqualOrLessThan, GreaterThan, EqualOrGreaterThan,
    Case, When, Decode
  }

  public enum AggrFunc {
    Count, Sum, Avg, Min, Max
  }
}
