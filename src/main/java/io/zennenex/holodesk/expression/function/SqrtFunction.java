/*
 * Takes the square root of one child expression. The result is always reported as DOUBLE.
 * checkValid needs exactly one child whose type supportSqrt accepts, and evaluate unwraps a column
 * child before calling HolodeskCalculator.sqrt.
 */
package io.zennenex.holodesk.expression.function;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionExpression;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.serde.HolodeskType;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class SqrtFunction extends FunctionExpression {
    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.Sqrt;
    }

    @Override
    public boolean isColumnResult() { return false; }

    @Override
    public int getExprType() {
        // The declared result is fixed as DOUBLE, so checkValid and evaluate use the child's type
        // instead, because that type describes the input value passed to sqrt.
        return HolodeskType.DOUBLE();
    }

    @Override
    public boolean checkValid() {
        return this.getChildren().size() == 1 &&
                HolodeskCalculator.supportSqrt(this.getChildren().get(0).getExprType());
    }

    @Override
    public Object evaluate(StatisticsContext context, int segmentCursor) {
        Object result;
        Expression expression = this.getChildren().get(0);
        // A column child's ColumnResult is converted with the child's type. Any other child's
        // evaluate result is used directly.
        if (expression.isColumnResult()) {
            result = ExpressionUtils.getObject((ColumnResult)expression.evaluate(
                    context, segmentCursor), this.getChildren().get(0).getExprType());
        } else {
            result = expression.evaluate(context, segmentCursor);
        }
        return HolodeskCalculator.sqrt(result, this.getChildren().get(0).getExprType(), false);
    }
}
