/*
 * Produces one result row per group of a statistics query over a row block that passed its filter.
 * The constructor takes the group list and the x (grouping) column ids from the StatisticsContext.
 * hasNext counts through the groups, and next fills the shared row array with the group's x column
 * values and its aggregate results. When the block failed the filter, nothing is initialized and
 * hasNext returns false at once.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.common.RowResult;
import io.zennenex.holodesk.context.HolodeskRuntimeContext;
import io.zennenex.holodesk.expression.AggrResultExpression;
import io.zennenex.holodesk.expression.ColumnExpression;
import io.zennenex.holodesk.storage.ds.statistics.AxisX;
import io.zennenex.holodesk.storage.ds.statistics.Statistics;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RowBlockDSStatisticsIterator implements Iterator<RowResult> {
    RowBlockDS rbd;
    BitSet finalBitSet;
    StatisticsContext statisticsContext;
    Statistics statistics;
    ColumnResult[] row;
    AxisX[] x;
    int[] xPos; // the columns that are in x
    int idx;

    HolodeskRuntimeContext hcntx;
    Log log = LogFactory.getLog(getClass());

    RowBlockDSStatisticsIterator(RowBlockDS rbd, BitSet finalBitSet, StatisticsContext statisticsContext,
                                 HolodeskRuntimeContext hcntx) {
        this.rbd = rbd;
        // Fields stay null when the block failed the filter; hasNext checks the same flag first,
        // so they are never read then.
        if (rbd.blockPassedFilter) {
            this.finalBitSet = finalBitSet;
            this.statisticsContext = statisticsContext;
            this.hcntx = hcntx;

            statistics = statisticsContext.getStatistics();

            row = new ColumnResult[statisticsContext.getNewResultColumnWidth()];

            x = statisticsContext.getAxisX();
            xPos = new int[statistics.getX().size()];
            int i = 0;
            for (ColumnExpression ce: statistics.getX()) {
                xPos[i++] = ce.getColumnId();
            }
            idx = 0;
        }
    }

    @Override
    public boolean hasNext() {
        // If this ROW_BLOCK does not pass filter check, return false
        if (!rbd.blockPassedFilter) return false;

        return idx < x.length;
    }


    @Override
    public RowResult next() {
        if (hcntx.skipFilterOperator()) {
            long len = 0;
            // getY gives the row indices of this group. idx is advanced here, so the RowResult
            // below reports idx - 1, the group's own position.
            Integer[] y = x[idx++].getY();
            List<AggrResultExpression> re = statistics.getY();

            // the x columns are read from the first row of the group
            for (int ix : xPos) {
                row[ix] = rbd.columnBlocks[ix].get(y[0]);
                if (row[ix] != null) len += row[ix].getLength();
            }

            ColumnResult cr;
            for (AggrResultExpression e: re) {
                // Each aggregate is evaluated over all rows of the group and stored at its own
                // column id in the result row.
                cr = (ColumnResult) e.getResultExpression().aggrEvaluate(statisticsContext, y);
                row[e.getColumnId()] = cr;
                if (cr != null) len += cr.getLength();
            }
            return new RowResult(row, idx - 1, len);
        } else {
            throw new RuntimeException("Filter operator can't skipped in statistics cases, " +
                    "Some error happended in statistics constructor.");
        }
    }

    @Override
    public void remove() {
        throw new RuntimeException("Unsupported method.");
    }
}
