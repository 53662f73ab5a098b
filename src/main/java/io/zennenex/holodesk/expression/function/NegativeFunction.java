/*
 * Negates a single child expression. The result type is simply the child's type, and checkValid
 * requires exactly one child whose type supportNegative accepts. evaluate computes the child,
 * unwraps a column result into an object with that type, and passes it to
 * HolodeskCalculator.negative.
 */
package io.zennenex.holodesk.expression.function;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionExpression;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class NegativeFunction extends FunctionExpression {

    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.Negative;
    }

    @Override
    public boolean isColumnResult() { return false; }

    @Override
    public int getExprType() {
        // Reads child 0 without a size check, so it relies on the one-child rule that checkValid
        // enforces.
        return this.getChildren().get(0).getExprType();
    }

    @Override
    public boolean checkValid() {
        return this.getChildren().size() == 1 &&
                HolodeskCalculator.supportNegative(this.getExprType());
    }

    @Override
    public Object evaluate(StatisticsContext context, int segmentCursor) {
        Object result;
        Expression expression = this.getChildren().get(0);
        // Column results need converting into an object before negative can use them. Other
        // results are passed through unchanged.
        if (expression.isColumnResult()) {
            result = ExpressionUtils.getObject((ColumnResult)expression.evaluate(
                    context, segmentCursor), this.getChildren().get(0).getExprType());
        } else {
            result = expression.evaluate(context, segmentCursor);
        }
        return HolodeskCalculator.negative(result, this.getExprType(), false);
    }
}
