/*
 * Implements a two-operand greater-than test over the expression tree. evaluate computes both
 * children for the current segment position, turns any column result into a plain object using
 * that child's own type, and passes both values to HolodeskCalculator.greaterThan with a type
 * merged from the two children. getExprType and evaluate read children 0 and 1 by index, so
 * checkValid must first have confirmed there are exactly two.
 */
package io.zennenex.holodesk.expression.function;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionExpression;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class GreaterThanFunction extends FunctionExpression {
    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.GreaterThan;
    }

    @Override public int getExprType() {
        // Each operand's type goes through calculateReturnType before getPreferReturnType merges
        // the pair. The merged value is what supportGreaterThan checks and what greaterThan
        // receives.
        int left = HolodeskCalculator.calculateReturnType(getChildren().get(0).getExprType());
        int right = HolodeskCalculator.calculateReturnType(getChildren().get(1).getExprType());
        return HolodeskCalculator.getPreferReturnType(left, right);
    }

    @Override public boolean isColumnResult() { return false; }

    @Override public boolean checkValid() {
        return this.getChildren().size() == 2 &&
                HolodeskCalculator.supportGreaterThan(this.getExprType());
    }

    @Override
    public Object evaluate(StatisticsContext context, int segmentCursor) {
        Object left, right;
        Expression leftExpression = this.getChildren().get(0);
        if (leftExpression.isColumnResult()) {
            // A column child returns a ColumnResult rather than a value, so it is unwrapped with
            // that child's own type, not the merged one.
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
        return HolodeskCalculator.greaterThan(left, right, this.getExprType(), false);
    }
}
