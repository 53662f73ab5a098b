/*
 * Implements a CASE-style WHEN expression over an ordered list of children: even indices are
 * conditions, the odd index after each is its THEN value, and an odd-length list ends with an
 * ELSE. initChildrenExpression must run first. It initialises every child, checks that all THEN
 * children and the ELSE have naturally convertible types, and stores elseChild and whenChildSize.
 * evaluate depends on those two fields, and it returns the value of the first THEN whose condition
 * is true.
 */
package io.zennenex.holodesk.expression.function;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionExpression;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskExpressionException;
import io.zennenex.holodesk.serde.HolodeskType;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WhenFunction extends FunctionExpression {
    private static final Log whenFunctionLog = LogFactory.getLog(WhenFunction.class);
    // Children are WHEN/THEN pairs; when the number of children is odd,
    // the last child is the ELSE expression.
    private Expression elseChild = null;
    /**
     * whenChildSize is the number of children in WHEN/THEN pairs, excluding the ELSE. Until
     * initChildrenExpression sets it, it stays 0 and elseChild stays null, so evaluate returns
     * null.
     */
    private int whenChildSize = 0;

    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.When;
    }

    @Override public void initChildrenExpression() throws HolodeskExpressionException {
        List<Expression> children = this.getChildren();
        // we use the THEN expressions' type as the whole WHEN expression type
        // so we need to maintain the THEN expressions' type info
        int type = -1;
        // Example: five children C0 T1 C2 T3 E4 give elseChild E4 and whenChildSize 4. Four
        // children give no ELSE and whenChildSize 4.
        this.elseChild = children.size() % 2 == 1 ? children.get(children.size() - 1) : null;
        this.whenChildSize = this.elseChild == null ? children.size() : children.size() - 1;
        for (int i=0; i<children.size(); ++i) {
            Expression child = children.get(i);
            child.initExpression();
            // Odd indices hold THEN children. The first one sets the reference type, and each
            // later one must match it by natural conversion or initialisation fails. The ELSE sits
            // at an even index, so it is checked separately below.
            if (i % 2 == 1) {
                if (type < 0) {
                    type = child.getExprType();
                } else if (!HolodeskType.isTypeEqualByNatualConversion(type, child.getExprType())) {
                    if (whenFunctionLog.isDebugEnabled()) {
                        whenFunctionLog.debug("All ThenExpressions type are not the same");
                    }
                    throw new HolodeskExpressionException("All ThenExpressions type are not the same");
                }
            }
        }
        // The ELSE type is compared with the type of the first THEN child.
        if (this.elseChild != null &&
                !HolodeskType.isTypeEqualByNatualConversion(type, this.elseChild.getExprType())) {
            if (whenFunctionLog.isDebugEnabled()) {
                whenFunctionLog.debug("ElseExpression type is not equal to ThenExpression type");
            }
            throw new HolodeskExpressionException("ElseExpression type is not equal to ThenExpression type");
        }
        if (whenFunctionLog.isDebugEnabled()) {
            whenFunctionLog.debug("WhenExpression is initialized successfully");
        }
        this.setExprType(type);
    }

    @Override public boolean isColumnResult() { return false; }

    /**
     * Reports the type of child 1, the first THEN, which is also the child that sets the reference
     * type during initialisation.
     */
    @Override
    public final int getExprType() {
        return this.getChildren().get(1).getExprType();
    }

    @Override
    public boolean checkValid() {
        return this.getChildren().size() >= 2;
    }

    @Override
    public Object evaluate(StatisticsContext context, int segmentCursor) {
        int idx = 0;
        Object result = null;
        // Conditions are tested in order, stepping by 2, so idx always points at a condition and
        // idx + 1 at its THEN.
        while (idx < this.whenChildSize) {
            Object isSatisfyWhenChild;
            Expression whenChild = this.getChildren().get(idx);
            if (whenChild.isColumnResult()) {
                isSatisfyWhenChild = ExpressionUtils.getObject((ColumnResult)whenChild.evaluate(
                        context, segmentCursor), whenChild.getExprType());
            } else {
                isSatisfyWhenChild = whenChild.evaluate(context, segmentCursor);
            }
            // A condition counts only if it is non-null and equal to true. A null, a false or any
            // non-Boolean value falls through to the next pair.
            if (isSatisfyWhenChild != null && isSatisfyWhenChild.equals(true)) {
                Object thenChild;
                Expression child = this.getChildren().get(idx + 1);
                if (child.isColumnResult()) {
                    thenChild = ExpressionUtils.getObject((ColumnResult)child.evaluate(
                            context, segmentCursor), child.getExprType());
                } else {
                    thenChild = child.evaluate(context, segmentCursor);
                }
                result = thenChild;
                break;
            }
            idx += 2;
        }

        // A match breaks out with idx below whenChildSize, so this branch runs only when no
        // condition matched. For example, with five children and no match, idx ends at 4 and E4 is
        // evaluated; with four children, the result is null.
        if (idx >= this.whenChildSize) {
            if (this.elseChild == null) {
                result = null;
            } else {
                if (this.elseChild.isColumnResult()) {
                    result = ExpressionUtils.getObject((ColumnResult)this.elseChild.evaluate(
                            context, segmentCursor), this.elseChild.getExprType());
                } else {
                    result = this.elseChild.evaluate(context, segmentCursor);
                }
            }
        }
        return result;
    }
}
