/*
 * Decides whether grouped aggregates can be computed directly from a row block's indexes, and
 * produces the row groups for doing so. The constructor initialises every expression and then
 * tries, in order, a plan with no grouping, a single inverted-index plan and a cube plan,
 * recording the first that fits in type and enable. initContext binds the context to a block and a
 * row bitset and hands it to each expression. getAxisX then turns type into AxisX groups from that
 * block.
 */
package io.zennenex.holodesk.storage.ds.statistics;

import io.zennenex.holodesk.collection.IntCollection;
import io.zennenex.holodesk.common.Cube;
import io.zennenex.holodesk.context.HolodeskRuntimeContext;
import io.zennenex.holodesk.expression.AggrResultExpression;
import io.zennenex.holodesk.expression.ColumnExpression;
import io.zennenex.holodesk.expression.Expression;
import io.zennenex.holodesk.expression.HolodeskExpressionException;
import io.zennenex.holodesk.storage.ds.column.block.ColumnBlockDS;
import io.zennenex.holodesk.storage.ds.column.block.RowBlockDS;
import io.zennenex.holodesk.utils.FastInvertedIndex;

import java.util.BitSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatisticsContext {
	Log LOG = LogFactory.getLog(getClass());
	
	Statistics statistics;
	StatisticsType type = null;
	
	/**
	 * Null until initContext sets it; a null value means getAxisX counts all rows.
	 */
	BitSet rowBitSet = null;
	RowBlockDS rbd;
	
	HolodeskRuntimeContext hcntx;

	Cube cube;
	/**
	 * Stays -1 until checkCubeOnly finds a matching cube entry.
	 */
	int cubeId = -1;
	
	boolean enable;
	
	int newResultColumnWidth = 0;
	
	public StatisticsContext(Statistics statistics, RowBlockDS rbd, HolodeskRuntimeContext hcntx, Cube cube) {
		this.statistics = statistics;
		this.rbd = rbd;
		this.hcntx = hcntx;
		this.cube = cube;
		
		// Starts at the block's column count. init and initExpressionWithContext raise it to the
		// largest aggregate column id plus one; for example, 5 columns and an aggregate at id 7
		// give 8.
		newResultColumnWidth = rbd.getColNums();
		
		init();
	}
	
	/**
	 * Calling before getAxisX 
	 */
	public void initContext(RowBlockDS rbd, BitSet rowBitSet, HolodeskRuntimeContext hcntx) {
		this.rowBitSet = rowBitSet;
		this.hcntx = hcntx;
		this.rbd = rbd;
		
		initExpressionWithContext();
	}
	
	public int getNewResultColumnWidth() {
		return newResultColumnWidth;
	}
	
	private void initExpressionWithContext() {
		
		for (Expression e: statistics.getX()) {
			e.initStatisticsContext(this);
		}
		
		for (AggrResultExpression e: statistics.getY()) {
			if (e.getColumnId() + 1 > newResultColumnWidth) {
				newResultColumnWidth = e.getColumnId() + 1;
			}
			
			e.initStatisticsContext(this);
		}
	}
	
	/**
	 * Each check assigns type only when it passes, and the else-if chain stops at the first pass,
	 * so that check decides the plan. An exception during initialisation disables the context and
	 * leaves type null.
	 */
	private void init() {
		try {
			for (Expression e: statistics.getX()) {
				e.initExpression();
			}
			
			for (AggrResultExpression e: statistics.getY()) {
				if (e.getColumnId() + 1 > newResultColumnWidth) {
					newResultColumnWidth = e.getColumnId() + 1;
				}
				
				e.initExpression();
			}
			
			if (checkNoXAxis()) {
				enable = true;
			} else if (checkInvertedListOnly()) {
				enable = true;
			} else if (cube != null && checkCubeOnly()) {
				enable = true;
			} else {
				enable = false;
			}
		} catch (HolodeskExpressionException e) {
			e.printStackTrace();
			enable = false;
		}
	}

	private boolean checkNoXAxis() {
		// Applies only when every filter was pushed down and there is no grouping column. Each
		// aggregate must then have a non-negative column id and a valid expression.
		boolean passed = hcntx.pushdownAllFilters() && (statistics.getX().size() == 0);
		
		if (passed) {
			for (AggrResultExpression ce : statistics.getY()) {
				int columnId = ce.getColumnId();
				if (columnId < 0 || !ce.checkExrepssionValid()) {
					passed = false;
					break;
				}
			}
		}
		
		if (passed) {
			type = StatisticsType.NoX;
		}
		
		return passed;
	}
	
	private boolean checkInvertedListOnly() {
		boolean passed = hcntx.pushdownAllFilters();

		if (passed) {
			for (AggrResultExpression ce : statistics.getY()) {	
				int columnId = ce.getColumnId();
				if (columnId < 0 || !ce.checkExrepssionValid()) {
					passed = false;
					break;
				}
			}
		}
		
		if (passed) {
			// There must be exactly one grouping column, and its table column must be indexed.
			if (statistics.getX().size() == 1 && statistics.getTable().columns()[statistics.getX().get(0).getColumnId()].isIndexed()) {
				passed = true;
			} else {
				passed = false;
			}
		}
		
		if (passed) {
			type = StatisticsType.InvertedListOnly;
		}
		
		return passed;
	}
	
	private boolean checkCubeOnly() {
		// Requires, as the other paths do, that all filters be pushed down and that every
		// aggregate has a valid column id of at least 0.
		if (cube == null || !hcntx.pushdownAllFilters()) {
			return false;
		}
		
		for (AggrResultExpression ce : statistics.getY()) {
			if (ce.getColumnId() < 0 || !ce.checkExrepssionValid()) {
				return false;
			}
		}
		
		List<ColumnExpression> x = statistics.getX();
		
		int[] xs = new int[x.size()];
		int i = 0;
		for (ColumnExpression ce: x) {
			xs[i++] = ce.getColumnId(); 
		}
		
		for (i = 0; i < cube.cube().length; ++i) {
			// cubeId becomes the first cube entry equal to the grouping column ids wrapped in an
			// IntCollection.
			if (cube.cube()[i].equals(new IntCollection(xs))) {
				cubeId = i;
				break;
			}
		}
		
		if (cubeId >= 0) {
			type = StatisticsType.Cube;
			return true;
		}
		
		return false;
	}
	
	public Statistics getStatistics() {
		return statistics;
	}
	
	public boolean enable() {
		return enable;
	}
	
	public StatisticsType getStatisticsType() {
		return type;
	}
	
	/**
	 * Call only when enable() is true, because otherwise type may be null.
	 */
	public AxisX[] getAxisX() {
		switch(type) {
		case NoX: {
			return AxisX.getNoAxisX(rbd.getRowNums(), rowBitSet);
		}
		
		case InvertedListOnly: {
			AxisX[] axises = null;
			
			List<ColumnExpression> x = statistics.getX();
			if (x.size() == 1) {
				// The grouping column's block must implement WithInvertedIndex, or the cast fails.
				FastInvertedIndex fii = ((WithInvertedIndex)rbd.getColumnBlockDS()[x.get(0).getColumnId()]).getInvertedIndex();
				axises = AxisX.getAxisXFromInvertedIndex(fii.size(), fii, rowBitSet);
			}
			
			return axises;
		}
		
		case Cube: {
			if (rbd.getCubeDS() != null) {
				// Groups come from the block's cube inverted list selected by cubeId and are
				// narrowed by rowBitSet.
				FastInvertedIndex fii = rbd.getCubeDS().getCubeInvertedList(cubeId);
				return AxisX.getAxisXFromInvertedIndex(fii.size(), fii, rowBitSet);
			} else {
				throw new RuntimeException("Cube not found exception.");
			}
		}
		
		default: {
			throw new RuntimeException("Internal error.");
		}
		}
	}
	
	public RowBlockDS getRowBlockDS() {
		return rbd;
	}
	
	public ColumnBlockDS getColumnBlockDS(int id) {
		return rbd.getColumnBlockDS()[id];
	}
}
