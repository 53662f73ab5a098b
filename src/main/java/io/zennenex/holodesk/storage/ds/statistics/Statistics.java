/*
 * Holds a grouping request (x, the grouping column expressions, and y, the aggregate results)
 * together with the table they read. It is Serializable. isStatisticsValid checks whether the
 * request can be answered. A single x column must be indexed or cubable, several x columns must be
 * cubable together, and then every expression must initialise and pass its validity check.
 */
package io.zennenex.holodesk.storage.ds.statistics;

import io.zennenex.holodesk.common.Cube;
import io.zennenex.holodesk.common.Table;
import io.zennenex.holodesk.expression.AggrResultExpression;
import io.zennenex.holodesk.expression.ColumnExpression;
import io.zennenex.holodesk.expression.HolodeskExpressionException;

import java.io.Serializable;
import java.util.List;

public class Statistics implements Serializable {
	List<ColumnExpression> x;
	List<AggrResultExpression> y;
	public Table table;

	public Statistics() {}

	public Statistics(List<ColumnExpression> x,
			List<AggrResultExpression> y, Table table) {
		this.x = x;
		this.y = y;
		this.table = table;
	}
	
	public Table getTable() {
		return table;
	}
	
	public boolean isStatisticsValid() {
		boolean isValid = true;
		final Cube cube = table.getCube();

		// With one grouping column, an index is enough. Otherwise a cube must cover that column,
		// and having no cube makes the request invalid. With no x columns this check is skipped.
		if (x.size() == 1) {
			ColumnExpression ce = x.get(0);

			if (!table.columns()[ce.getColumnId()].isIndexed()) {
				if (cube != null) {
					if (!cube.canCube(ce.getColumnId())) {
						isValid = false;
					}
				} else {
					isValid = false;
				}
			}
		} else if (x.size() > 1) {
			int[] l = new int[x.size()];
			int i = 0;

			for (ColumnExpression ce : x) {
				l[i++] = ce.getColumnId();
			}

			if (!(cube != null && cube.canCube(l))) {
				isValid = false;
			}
		}

		// initExpression runs on each expression as a side effect, stopping at the first invalid
		// one; an exception from an aggregate counts as invalid.
		if (isValid) {
			for (ColumnExpression ce : x) {
				ce.initExpression();

				if (!ce.checkExrepssionValid()) {
					isValid = false;
					break;
				}
			}
		}
		
		if (isValid) {
			for (AggrResultExpression ce : y) {
				try {
					ce.initExpression();
					if (!ce.checkExrepssionValid()) {
						isValid = false;
						break;
					}
				} catch (HolodeskExpressionException e) {
					isValid = false;
					break;
				}
			}
		}

		return isValid;
	}

	public void setX(List<ColumnExpression> x) {
		this.x = x;
	}

	public List<ColumnExpression> getX() {
		return x;
	}

	public void setY(List<AggrResultExpression> y) {
		this.y = y;
	}

	public List<AggrResultExpression> getY() {
		return y;
	}
}
