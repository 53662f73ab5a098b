/*
 * Applies floor to one child expression for each row and always declares a LONG result. Unlike
 * AbsFunction, both the validity check and the calculator call use the child's own type rather
 * than the result type. checkValid requires exactly one child whose type supportFloor accepts, and
 * evaluate passes that child type to HolodeskCalculator.floor.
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

public class FloorFunction extends FunctionExpression {

    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.Floor;
    }

    @Override
    public final int getExprType() {
        // Fixed at LONG whatever the child type, so a DOUBLE input still reports a LONG result.
        return HolodeskType.LONG();
    }

    @Override
    public boolean isColumnResult() {
        return false;
    }

    @Override
    public boolean checkValid() {
        return this.getChildren().size()==1&& HolodeskCalculator.supportFloor(getChildren().get(0).getExprType());
    }

    @Override
    public Object evaluate(StatisticsContext context, int rowNo) {
        Object result;
        Expression a;
        a = getChildren().get(0);
        if (a.isColumnResult()) {
            result = ExpressionUtils.getObject((ColumnResult)a.evaluate(context, rowNo), getChildren().get(0).getExprType());
        } else {
            result = a.evaluate(context, rowNo);
        }
        return HolodeskCalculator.floor(result, getChildren().get(0).getExprType(), false);
    }
}
