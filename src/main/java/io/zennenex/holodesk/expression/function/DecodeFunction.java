/*
 * Implements a four-argument decode: when the first two children are both non-null and equal for a
 * row, the third child's value is returned, otherwise the fourth's. initChildrenExpression must
 * run first. It initialises all four children and caches them in fields that evaluate reads. It
 * also requires the two compared children to match by natural conversion and fixes the result type
 * from the two result children.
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

public class DecodeFunction extends FunctionExpression {
    private static final Log DecodeFunctionLog = LogFactory.getLog(DecodeFunction.class);
    /**
     * Set by initChildrenExpression; evaluate dereferences them, so calling evaluate before
     * initialisation throws NullPointerException.
     */
    Expression firstExpr;
    Expression secondExpr;
    Expression firstValue;
    Expression secondValue;
    /**
     * -1 means no type has been chosen yet; getExprType then works the type out from the children.
     */
    private int decodeType=-1;

    @Override
    public FunctionType.Func getFuncType() {return FunctionType.Func.Decode;}

    @Override
    public final int getExprType() {
        int type;
        // Before initialisation, this picks the first of children 2 and 3 whose type is not VOID,
        // else OTHER; for example, VOID then LONG gives LONG.
        if(decodeType==-1) {
            if(this.getChildren().get(2).getExprType()!= HolodeskType.VOID()){
                type = this.getChildren().get(2).getExprType();
            } else if(this.getChildren().get(3).getExprType()!= HolodeskType.VOID()){
                type = this.getChildren().get(3).getExprType();
            } else {
                type = HolodeskType.OTHER();
            }
        } else {
            type = decodeType;
        }
        return type;
    }

    @Override
    public boolean isColumnResult() {
        return false;
    }

    @Override
    public boolean checkValid() {
        return this.getChildren().size()==4;
    }

    @Override
    public void initChildrenExpression() throws HolodeskExpressionException{
        List<Expression> children = getChildren();
        // checkValid tests the same count; repeating it here makes initialisation fail even when
        // checkValid was never called.
        if (this.getChildren().size() != 4) {
            throw new HolodeskExpressionException("Decode Function has not enough parameters");
        }
        firstExpr = children.get(0);
        firstExpr.initExpression();
        int exprType = firstExpr.getExprType();
        secondExpr = children.get(1);
        secondExpr.initExpression();
        if (!HolodeskType.isTypeEqualByNatualConversion(exprType,secondExpr.getExprType())) {
            DecodeFunctionLog.info("Decode Function is initialized failed");
            throw new HolodeskExpressionException("The first parameter type is not same as the second parameter");
        }
        firstValue = children.get(2);
        firstValue.initExpression();
        int firstValueType = firstValue.getExprType();
        secondValue = children.get(3);
        secondValue.initExpression();
        int secondValueType = secondValue.getExprType();
        // A VOID result child takes its type from the other one. Two VOIDs, or two non-VOID types
        // that differ, throw an exception. Unlike the check on the first pair, this comparison is
        // exact, not by natural conversion.
        if(firstValueType == HolodeskType.VOID() && secondValueType == HolodeskType.VOID()){
            DecodeFunctionLog.info("Decode Function is initialized failed");
            throw new HolodeskExpressionException("The third and forth parameter are null");
        } else if(firstValueType == HolodeskType.VOID() ) {
            decodeType = secondValueType;
        } else if(secondValueType == HolodeskType.VOID()){
            decodeType = firstValueType;
        } else if(firstValueType != secondValueType) {
            DecodeFunctionLog.info("Decode Function is initialized failed");
            throw new HolodeskExpressionException("The third and forth parameter's types are different");
        } else {
            decodeType = firstValueType;
            DecodeFunctionLog.info("Decode Function is initialized successfully");
        }
        setExprType(decodeType);
    }

    @Override
    public Object evaluate(StatisticsContext context, int rowNo) {
        Object result,first,second;
        first=exprEvalute(firstExpr,context,rowNo);
        second=exprEvalute(secondExpr,context,rowNo);
        // If either compared value is null the fourth child is returned, so null never matches
        // null here.
        if(first!=null && second!=null){
            // Numbers and strings compare as equal() does in their shared type, so an Integer and a
            // Long of the same value match; other types use Java equals.
            int cmpType = HolodeskCalculator.getPreferReturnType(HolodeskCalculator.calculateReturnType(firstExpr.getExprType()),
                    HolodeskCalculator.calculateReturnType(secondExpr.getExprType()));
            boolean equal = HolodeskCalculator.supportEqual(cmpType)
                    ? Boolean.TRUE.equals(HolodeskCalculator.equal(first, second, cmpType, false)) : first.equals(second);
            // Only the chosen result child is evaluated for the row; the other is skipped.
            if(equal) result=exprEvalute(firstValue,context,rowNo);
            else result=exprEvalute(secondValue,context,rowNo);
        }else{
            result=exprEvalute(secondValue,context,rowNo);
        }
        return result;
    }

    /**
     * Column-valued children are unwrapped with their own type; any other child's value is
     * returned as evaluated.
     */
    private Object exprEvalute(Expression e,StatisticsContext context, int rowNo){
        Object eValue;
        if(e.isColumnResult()){
            eValue=ExpressionUtils.getObject((ColumnResult)e.evaluate(context,rowNo), e.getExprType());
        }else eValue=e.evaluate(context, rowNo);
        return eValue;
    }

}
