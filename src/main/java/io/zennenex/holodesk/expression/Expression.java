package io.zennenex.holodesk.expression;

import io.zennenex.holodesk.serde.HolodeskType;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of an expression tree evaluated over the rows of a row block. Statistics holds the trees,
 * so every node is Serializable.
 */
public abstract class Expression implements Serializable {
  protected List<Expression> children = new ArrayList<Expression>();

  /**
   * VOID until setExprType is called. Subclasses that derive their type from their children
   * override getExprType.
   */
  protected int exprType = HolodeskType.VOID();

  /**
   * The live list: adding to it adds a child.
   */
  public List<Expression> getChildren() {
    return children;
  }

  public Expression getChild(int i) {
    return children.get(i);
  }

  public int getExprType() {
    return exprType;
  }

  public void setExprType(int type) {
    exprType = type;
  }

  /**
   * True when evaluate returns the serialized ColumnResult, which callers decode with
   * ExpressionUtils.getObject and the node's type; false when it returns a plain object.
   */
  public abstract boolean isColumnResult();

  /**
   * Checks this node only.
   */
  public abstract boolean checkValid();

  /**
   * Checks this node, then each child's subtree in order; stops at the first invalid node.
   */
  public boolean checkExrepssionValid() {
    if (!checkValid()) {
      return false;
    }
    for (Expression child : children) {
      if (!child.checkExrepssionValid()) {
        return false;
      }
    }
    return true;
  }

  public abstract Object evaluate(StatisticsContext context, int rowNo);

  public void initExpression() throws HolodeskExpressionException {
    initChildrenExpression();
  }

  public void initChildrenExpression() throws HolodeskExpressionException {
    for (Expression child : children) {
      child.initExpression();
    }
  }

  /**
   * Called for each row block, once the context refers to that block.
   */
  public void initStatisticsContext(StatisticsContext context) {
    initChildrenStatisticsContext(context);
  }

  public void initChildrenStatisticsContext(StatisticsContext context) {
    for (Expression child : children) {
      child.initStatisticsContext(context);
    }
  }
}
