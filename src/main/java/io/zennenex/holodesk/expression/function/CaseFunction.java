/*
 * Evaluates a CASE expression whose children are a subject, then alternating when/then pairs, then
 * an optional trailing else. initChildrenExpression must run before evaluate. It initialises every
 * child and checks that all then branches and the else share a type by natural conversion. It also
 * stores the subject, the else branch and the count of non-else children in fields that evaluate
 * reads. For each row, evaluate compares the subject with each when value in order and returns the
 * first matching then value, else the else branch or null.
 */
package io.zennenex.holodesk.expression.function;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.ExpressionUtils;
import io.zennenex.holodesk.expression.FunctionExpression;
import io.zennenex.holodesk.expression.FunctionType;
import io.zennenex.holodesk.expression.HolodeskCalculator;
import io.zennenex.holodesk.expression.HolodeskExpressionException;
import io.zennenex.holodesk.serde.HolodeskType;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CaseFunction extends FunctionExpression {
    private static final Log caseFunctionLog = LogFactory.getLog(CaseFunction.class);
    /**
     * Stays null when the child count is odd, which means there is no else branch.
     */
    private Expression elseChild = null;
    /**
     * Number of children before the else branch; the when loop stays below this index.
     */
    private int whenChildSize = 0;
    private Expression caseChild = null;

    @Override
    public FunctionType.Func getFuncType() {
        return FunctionType.Func.Case;
    }

    @Override
    public void initChildrenExpression() throws HolodeskExpressionException {
        List<Expression> children = getChildren();
        caseChild = children.get(0);
        // Takes the type of the child at index 2, the first then branch; later then branches and
        // the else are checked against it.
        int type=-1;
        // an even number of children means the last one is the else branch
        elseChild = (children.size()%2==0)?children.get(children.size()-1):null;
        // Five children (subject, when, then, when, then) give no else and whenChildSize 5. Six
        // children make the sixth the else, and whenChildSize is still 5.
        whenChildSize = (elseChild==null)?children.size():children.size()-1;
        for(int i=0;i< children.size();i++) {
            Expression child = children.get(i);
            child.initExpression();
            // Even indices above 0 are the then branches. All of them must match the first
            // one's type by natural conversion, or initialisation fails.
            if(i>0 && i%2==0){
                if(type<0){
                    type = child.getExprType();
                } else if(!HolodeskType.isTypeEqualByNatualConversion(type,child.getExprType())) {
                    if (caseFunctionLog.isDebugEnabled()) {
                        caseFunctionLog.debug("All ThenExpressions type are not the same");
                    }
                    throw new HolodeskExpressionException("All ThenExpressions type are not the same");
                }
            }
        }
        if(elseChild != null && !HolodeskType.isTypeEqualByNatualConversion(type,elseChild.getExprType())) {
            if (caseFunctionLog.isDebugEnabled()) {
                caseFunctionLog.debug("ElseExpression type is not equal to ThenExpressions type");
            }
            throw new HolodeskExpressionException("ElseExpression type is not equal to ThenExpression type");
        }
        if (caseFunctionLog.isDebugEnabled()) {
            caseFunctionLog.debug("CaseExpression is initialized successfully");
        }
        setExprType(type);
    }

    @Override
    public final int getExprType() {
        // Reads the first then branch directly; this is the same child whose type
        // initChildrenExpression passes to setExprType.
        return getChildren().get(2).getExprType();
    }

    @Override
    public boolean isColumnResult() {
        return false;
    }

    @Override
    public boolean checkValid() {
        // Checks only the minimum of subject, one when and one then; type agreement is enforced by
        // initChildrenExpression.
        return this.getChildren().size() >= 3;
    }

    @Override
    public Object evaluate(StatisticsContext context, int rowNo) {
        Object caseChildResult;
        Object whenChildResult;
        Object result = null;
        // idx starts at the first when child and steps by 2; its value after the loop shows
        // whether a match was found.
        int idx = 1;
        if (caseChild.isColumnResult()) {
            caseChildResult = ExpressionUtils.getObject((ColumnResult) caseChild.evaluate(context, rowNo), caseChild.getExprType());
        } else {
            caseChildResult = caseChild.evaluate(context, rowNo);
        }
        // A null subject matches nothing and falls through to the else branch.
        if(caseChildResult != null) {
            for (; idx < whenChildSize; idx += 2) {
                Expression whenChild = getChildren().get(idx);
                if(whenChild.isColumnResult()){
                    whenChildResult =  ExpressionUtils.getObject((ColumnResult) whenChild.evaluate(context, rowNo), whenChild.getExprType());
                } else {
                    whenChildResult = whenChild.evaluate(context, rowNo);
                }
                // Numbers and strings of one natural class compare as equal() does, so Integer 1
                // matches Long 1; anything else is matched by Java equals.
                int cmpType = HolodeskType.isTypeEqualByNatualConversion(caseChild.getExprType(), whenChild.getExprType())
                        ? HolodeskCalculator.calculateReturnType(whenChild.getExprType()) : HolodeskType.OTHER();
                if (whenChildResult != null && (HolodeskCalculator.supportEqual(cmpType)
                        ? Boolean.TRUE.equals(HolodeskCalculator.equal(whenChildResult, caseChildResult, cmpType, false))
                        : whenChildResult.equals(caseChildResult))) {
                    Expression thenChild = getChildren().get(idx+1);
                    if (thenChild.isColumnResult()){
                        result = ExpressionUtils.getObject((ColumnResult) thenChild.evaluate(context, rowNo), thenChild.getExprType());
                    }else{
                        result = thenChild.evaluate(context, rowNo);
                    }
                    // Breaking leaves idx below whenChildSize, which stops the else step below
                    // from overwriting the result.
                    break;
                }
            }
        }
        // With subject, w1, t1, w2, t2, else (whenChildSize 5), no match leaves idx at 5 and the
        // else is used. A match at w2 breaks with idx 3 and returns t2.
        if(idx >= whenChildSize || caseChildResult == null) {
            if(elseChild != null){
                if(elseChild.isColumnResult()){
                    result = ExpressionUtils.getObject((ColumnResult) elseChild.evaluate(context, rowNo),elseChild.getExprType());
                } else {
                    result = elseChild.evaluate(context, rowNo);
                }
            } else {
                result = null;
            }
        }
        return result;
    }
}
