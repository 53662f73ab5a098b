/*
 * Combines two child expressions with HolodeskCalculator.and for each row. The result type is the
 * up-conversion of both children's types, as for the arithmetic functions. checkValid requires
 * exactly two children and a type the calculator accepts for and. Each column-valued child is
 * unwrapped with its own type before both values are handed over.
 */
package io.zennenex.holodesk.expression.function;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionExpression;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class AndFunction extends FunctionExpression {
    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.And;
    }

    @Override
    public boolean isColumnResult() {
        return false;
    }

    @Override
    public final int getExprType() {
        int a, b;
        a = getChildren().get(0).getExprType();
        b = getChildren().get(1).getExprType();
        return HolodeskCalculator.getUpConversionType(a, b);
    }

    @Override
    public boolean checkValid() {
        return this.getChildren().size()==2&& HolodeskCalculator.supportAnd(getExprType());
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
        return HolodeskCalculator.and(av, bv, getExprType(), false);
    }
}
