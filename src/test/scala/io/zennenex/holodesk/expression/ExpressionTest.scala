package io.zennenex.holodesk.expression

import java.io.File
import java.nio.file.Files

import io.zennenex.holodesk.common.{Column, Table}
import io.zennenex.holodesk.context.HolodeskRuntimeContext
import io.zennenex.holodesk.expression.aggr.{CountAggrFunction, MaxAggrFunction, SumAggrFunction}
import io.zennenex.holodesk.expression.function._
import io.zennenex.holodesk.serde.HolodeskSerde
import io.zennenex.holodesk.serde.HolodeskType._
import io.zennenex.holodesk.storage.ds.segment.Segment.OpenMode
import io.zennenex.holodesk.storage.ds.segment.WritableAppendOnlySegment
import io.zennenex.holodesk.storage.ds.statistics.{Statistics, StatisticsContext}
import org.apache.hadoop.conf.Configuration
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

object ExpressionTest {
  /** A constant, as the engine passes one into an expression tree. */
  class Lit(value: Any, tp: Int) extends Expression {
    setExprType(tp)
    override def isColumnResult: Boolean = false
    override def checkValid(): Boolean = true
    override def evaluate(context: StatisticsContext, rowNo: Int): AnyRef = value.asInstanceOf[AnyRef]
  }
}

class ExpressionTest {
  import ExpressionTest.Lit

  // A: INT, B: DOUBLE, Z: LONG holding zeros, S: STRING; each with a null somewhere
  private val n = 12
  private def a(i: Int): Integer = if (i == 3) null else i % 4
  private def b(i: Int): java.lang.Double = if (i == 7) null else i * 0.25
  private def z(i: Int): java.lang.Long = if (i == 10) null else (i % 3).toLong
  private def s(i: Int): String = if (i == 5) null else "t" + i

  private def col(id: Int, t: Int) = { val c = new ColumnExpression; c.setColumnId(id); c.setExprType(t); c }
  private def f[E <: Expression](e: E, children: Expression*): E = { children.foreach(e.getChildren.add); e }
  private def slot(id: Int, e: AggregationFunctionExpression) = { val r = f(new AggrResultExpression, e); r.setColumnId(id); r }

  private def rejects(e: Expression): Boolean =
    try { e.initExpression(); false } catch { case _: HolodeskExpressionException => true }

  @Test
  def functionsInsideAggregatesFollowCalculatorRules(): Unit = {
    val file = new File(Files.createTempDirectory("expr").toFile, "seg")
    val w = new WritableAppendOnlySegment(4, file)
    w.init(new Configuration(), OpenMode.RA)
    w.initBuilder(Array(1, 1, 1, 1))
    for (i <- 0 until n) w.put(Array(HolodeskSerde.serialize(a(i), INT), HolodeskSerde.serialize(b(i), DOUBLE),
      HolodeskSerde.serialize(z(i), LONG), HolodeskSerde.serialize(s(i), STRING)))
    w.close()

    val (ca, cb, cz, cs) = (col(0, INT), col(1, DOUBLE), col(2, LONG), col(3, STRING))
    // sum(A + B): INT + DOUBLE is added as DOUBLE; a null operand makes the row null, not 0
    val y = List(slot(4, f(new SumAggrFunction, f(new AddFunction, ca, cb))),
      // count(A / Z): a zero divisor gives null
      slot(5, f(new CountAggrFunction, f(new DivFunction, ca, cz))),
      // count(case A when 1 then S end): the case value's type need not be the branches' type
      slot(6, f(new CountAggrFunction, f(new CaseFunction, ca, new Lit(1, INT), cs))))
    val table = new Table("expr", Array.fill(4)(new Column()), metaType = 0)
    val r = new WritableAppendOnlySegment(4, file)
    r.init(new Configuration(), OpenMode.RO)
    r.setStatistics(new Statistics(List[ColumnExpression]().asJava, y.asJava, table))
    val hcntx = new HolodeskRuntimeContext
    hcntx.setPushdownAllFilters(true)
    val got = r.getRowIterator(null, -1, true, null, hcntx).asScala.map(row =>
      (HolodeskSerde.deserialize(row.data(4), DOUBLE), HolodeskSerde.deserialize(row.data(5), LONG),
        HolodeskSerde.deserialize(row.data(6), LONG))).toList

    val rows = 0 until n
    val sum = rows.filter(i => a(i) != null && b(i) != null).map(i => a(i) + b(i)).sum
    val divisible = rows.count(i => a(i) != null && z(i) != null && z(i) != 0)
    val cased = rows.count(i => a(i) == 1 && s(i) != null)
    assertEquals(List((sum, divisible.toLong, cased.toLong)), got)

    // branches of differing types are rejected
    assertTrue(rejects(f(new CaseFunction, ca, new Lit(1, INT), cs, new Lit(2, INT), ca)))
    assertTrue(rejects(f(new WhenFunction, f(new EqualFunction, ca, new Lit(1, INT)), cs, ca)))
    assertTrue(rejects(f(new DecodeFunction, ca, new Lit(1, INT), cs, cb)))
  }

  @Test
  def intAndLongCompareByValueNullDivisorAndMaxType(): Unit = {
    // decode(1, 1L, 'eq', 'ne') and case 1 when 1L: an INT and a LONG of one value are equal
    val decode = f(new DecodeFunction, new Lit(1, INT), new Lit(1L, LONG), new Lit("eq", STRING), new Lit("ne", STRING))
    decode.initExpression()
    assertEquals("eq", decode.evaluate(null, 0))
    val cased = f(new CaseFunction, new Lit(1, INT), new Lit(1L, LONG), new Lit("one", STRING))
    cased.initExpression()
    assertEquals("one", cased.evaluate(null, 0))
    // a null divisor taken as zero gives null, as a zero divisor does
    assertNull(HolodeskCalculator.mod(7, null, INT, true))
    assertEquals(FunctionType.AggrFunc.Max, new MaxAggrFunction().getAggrFuncType)
  }
}
