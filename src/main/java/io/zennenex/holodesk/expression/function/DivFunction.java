/*
 * Divides the first of two child expressions by the second for each row and always declares a
 * DOUBLE result. checkValid requires exactly two children, each of type INT, LONG, DOUBLE or
 * FLOAT, and a result type that HolodeskCalculator accepts for division. evaluate unwraps
 * column-valued children with their own types and passes both values to HolodeskCalculator.div.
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

public class DivFunction extends FunctionExpression {
    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.Div;
    }

    @Override
    public final int getExprType() {
        // The result type does not depend on the children, so two INT operands still ask div for a
        // DOUBLE result.
        return HolodeskType.DOUBLE();
    }

    @Override
    public boolean isColumnResult() {
        return false;
    }

    private boolean allowTypeInDiv(int type){
        return (type==HolodeskType.INT()) ||
                (type==HolodeskType.LONG()) ||
                (type==HolodeskType.DOUBLE()) ||
                (type==HolodeskType.FLOAT());
    }

    /**
     * Each operand is checked on its own, so an INT divided by a FLOAT passes, but an operand of
     * any other type on either side fails.
     */
    private boolean checkChildernType() {
        return (allowTypeInDiv(getChildren().get(0).getExprType()) &&
                allowTypeInDiv(getChildren().get(1).getExprType()));
    }

    @Override
    public boolean checkValid() {
        return this.getChildren().size()==2 && checkChildernType() &&HolodeskCalculator.supportDiv(getExprType());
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
        return HolodeskCalculator.div(av, bv, getExprType(), false);
    }
}
