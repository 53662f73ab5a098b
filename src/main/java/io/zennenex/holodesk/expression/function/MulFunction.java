/*
 * Multiplies two child expressions. The result type is the up-conversion of the two child types,
 * and checkValid accepts the node only with two children whose up-converted type supportMul
 * allows. evaluate gets the left operand and then the right operand at the given segment position,
 * unwrapping column results into objects using each child's own type. It then passes both values
 * and the result type to HolodeskCalculator.mul.
 */
package io.zennenex.holodesk.expression.function;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionExpression;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class MulFunction extends FunctionExpression {
    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.Mul;
    }

    @Override
    public boolean isColumnResult() { return false; }

    @Override
    public final int getExprType() {
        // getUpConversionType picks one type from the pair. That type is the declared result type
        // of the product and the type handed to mul.
        int left = this.getChildren().get(0).getExprType();
        int right = this.getChildren().get(1).getExprType();
        return HolodeskCalculator.getUpConversionType(left, right);
    }

    @Override
    public boolean checkValid() {
        return this.getChildren().size() == 2 &&
                HolodeskCalculator.supportMul(this.getExprType());
    }

    @Override
    public Object evaluate(StatisticsContext context, int segmentCursor) {
        Object left, right;
        Expression leftExpression = this.getChildren().get(0);
        // The unwrap uses the child's own type rather than the product type, since the
        // ColumnResult holds data of the child's type.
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
        return HolodeskCalculator.mul(left, right, this.getExprType(), false);
    }
}
