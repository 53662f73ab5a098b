/*
 * Computes the absolute value of one child expression for each row. The result type is the child's
 * type after up-conversion by HolodeskCalculator. checkValid requires exactly one child and a
 * result type that supports abs. evaluate turns a column-valued child into a plain object before
 * passing it to HolodeskCalculator.abs.
 */
package io.zennenex.holodesk.expression.function;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionExpression;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

public class AbsFunction extends FunctionExpression {
    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.Abs;
    }

    @Override
    public int getExprType() {
        return HolodeskCalculator.getUpConversionType(getChildren().get(0).getExprType());
    }

    @Override
    public boolean isColumnResult() {
        return false;
    }

    @Override
    public boolean checkValid() {
        return this.getChildren().size() == 1 && HolodeskCalculator.supportAbs(getExprType());
    }

    @Override
    public Object evaluate(StatisticsContext context, int rowNo) {
        Expression a = getChildren().get(0);
        Object result;
        // A column-valued child yields a ColumnResult. It must be converted with the child's own
        // type, not the up-converted result type, before the calculator sees it.
        if (a.isColumnResult()) {
            result = ExpressionUtils.getObject((ColumnResult)a.evaluate(context, rowNo), getChildren().get(0).getExprType());
        } else {
            result = a.evaluate(context, rowNo);
        }

        return HolodeskCalculator.abs(result, getExprType(), false);

    }
}
