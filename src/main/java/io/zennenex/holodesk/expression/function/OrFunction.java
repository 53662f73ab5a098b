/*
 * Applies HolodeskCalculator.or to two child expressions. The result type is the up-conversion of
 * both child types, and checkValid requires two children whose type supportOr accepts. evaluate
 * computes the left operand and then the right one at the same segment position, unwrapping column
 * results with each child's own type. Both operands are always computed before or is called.
 */
package io.zennenex.holodesk.expression.function;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionExpression;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class OrFunction extends FunctionExpression {
    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.Or;
    }

    @Override
    public int getExprType() {
        // The raw child types are combined by getUpConversionType. The same value feeds supportOr
        // in checkValid and the type argument of or.
        int left = this.getChildren().get(0).getExprType();
        int right = this.getChildren().get(1).getExprType();
        return HolodeskCalculator.getUpConversionType(left, right);
    }

    @Override public boolean isColumnResult() { return false; }

    @Override
    public boolean checkValid() {
        return this.getChildren().size() == 2 &&
                HolodeskCalculator.supportOr(this.getExprType());
    }

    @Override
    public Object evaluate(StatisticsContext context, int segmentCursor) {
        Object left, right;
        Expression leftExpression = this.getChildren().get(0);
        // When the child produces a column, its ColumnResult is converted to an object using that
        // child's type, not the up-converted type.
        if (leftExpression.isColumnResult()) {
            left = ExpressionUtils.getObject((ColumnResult)leftExpression.evaluate(
                    context, segmentCursor), this.getChildren().get(0).getExprType());
        } else {
            left = leftExpression.evaluate(context, segmentCursor);
        }

        Expression rightExpression = this.getChildren().get(1);
        if (rightExpression.isColumnResult()) {
            right = ExpressionUtils.getObject((ColumnResult)rightExpression.evaluate(
                    context, segmentCursor), this.getChildren().get(1).getExprType());
        } else {
            right = rightExpression.evaluate(context, segmentCursor);
        }
        return HolodeskCalculator.or(left, right, this.getExprType(), false);
    }
}
