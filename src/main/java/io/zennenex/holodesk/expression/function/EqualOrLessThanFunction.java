/*
 * Tests, for each row, whether the first of two child expressions is less than or equal to the
 * second. Each child's type is mapped by calculateReturnType, and getPreferReturnType chooses the
 * comparison type from the pair. checkValid requires exactly two children and a type supported for
 * this comparison. Column-valued children are unwrapped with their own types, and both values go
 * to HolodeskCalculator.equalOrLessThan in child order.
 */
package io.zennenex.holodesk.expression.function;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionExpression;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class EqualOrLessThanFunction extends FunctionExpression {
    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.EqualOrLessThan;
    }

    @Override
    public int getExprType() {
        // Names the type the comparison is done in, not the type of the result.
        int a = HolodeskCalculator.calculateReturnType(getChildren().get(0).getExprType());
        int b = HolodeskCalculator.calculateReturnType(getChildren().get(1).getExprType());
        return HolodeskCalculator.getPreferReturnType(a, b);
    }

    @Override
    public boolean isColumnResult() {
        return false;
    }

    @Override
    public boolean checkValid() {
        return this.getChildren().size()==2&& HolodeskCalculator.supportEqualOrLessThan(getExprType());
    }

    @Override
    public Object evaluate(StatisticsContext context, int rowNo) {
        Object av,bv;
        Expression a,b;
        a=getChildren().get(0);
        if (a.isColumnResult()) {
            av = ExpressionUtils.getObject((ColumnResult)a.evaluate(context, rowNo), getChildren().get(0).getExprType());
        } else {
            av = a.evaluate(context, rowNo);
        }
        b=getChildren().get(1);
        if (b.isColumnResult()) {
            bv = ExpressionUtils.getObject((ColumnResult)b.evaluate(context, rowNo), getChildren().get(1).getExprType());
        } else {
            bv = b.evaluate(context, rowNo);
        }
        // av is the left side, so the test reads av <= bv.
        return HolodeskCalculator.equalOrLessThan(av, bv, getExprType(), false);
    }
}
