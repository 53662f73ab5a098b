/*
 * These tests check that each value type, plus byte arrays, comes back unchanged from serialize
 * and deserialize, and that each type has a null form that isNull detects. They check that
 * serialized doubles order by value when compared as unsigned bytes. They also check that a column
 * serde round-trips an array column with typed elements next to null columns.
 */
package io.zennenex.holodesk.serde

import io.zennenex.holodesk.common.ByteArrayColumnResult
import org.apache.hadoop.io.Text
import org.junit.Assert._
import org.junit.Test

class HolodeskSerdeTest {

  /**
   * deserialize reads a column result, so the serialized bytes are wrapped first.
   */
  private def roundTrip(v: Any, tp: Int): Any =
    HolodeskSerde.deserialize(ByteArrayColumnResult(HolodeskSerde.serialize(v, tp)), tp)

  @Test
  def everyTypeRoundTripsWithNulls(): Unit = {
    val values = Seq[Any](-5.toByte, 300.toShort, true, -70000, 1L << 40, 1.5f, -2.25, "holo",
      new Text("desk"), Array[Byte](1, 2, 3))
    values.foreach { v =>
      // The type is inferred from the value's runtime class, and the same type is then used to
      // encode it and its null.
      val tp = HolodeskSerde.getType(v)
      roundTrip(v, tp) match {
        // Arrays are compared by content because their equals compares identity.
        case b: Array[Byte] => assertArrayEquals(v.asInstanceOf[Array[Byte]], b)
        case r => assertEquals(v, r)
      }
      val nul = HolodeskSerde.serialize(null, tp)
      assertTrue(HolodeskSerde.isNull(ByteArrayColumnResult(nul)))
      assertNull(HolodeskSerde.deserialize(ByteArrayColumnResult(nul), tp))
    }
    assertEquals(HolodeskType.ARRAY, HolodeskSerde.getType(Array(1, 2)))
  }

  @Test
  def numbersSortAsUnsignedBytes(): Unit = {
    // The list puts -0.0 strictly before 0.0, so the two zeros must serialize to different bytes
    // in that order.
    val sorted = Seq(-3.5, -0.0, 0.0, 2.0, 1e9)
    val bytes = sorted.map(HolodeskSerde.serialize(_, HolodeskType.DOUBLE))
    bytes.sliding(2).foreach { case Seq(a, b) =>
      assertTrue(io.zennenex.holodesk.utils.Bytes.compareTo(a, 0, a.length, b, 0, b.length) < 0)
    }
  }

  @Test
  def columnSerdeRoundTripsArrayAndNullColumns(): Unit = {
    // The second array gives element types only for the ARRAY column; the others take null.
    val serde = new HolodeskSerde(3, Array(HolodeskType.INT, HolodeskType.ARRAY, HolodeskType.STRING),
      Array(null, Array(HolodeskType.LONG, HolodeskType.DOUBLE), null))
    serde.putValue(7, 0)
    serde.putValue(Array[Any](9L, 0.5), 1)
    serde.putValue(null, 2)
    // The current buffer holds one byte array per column, in column order.
    val row = serde.getCurrentValueBuffer().map(b => ByteArrayColumnResult(b))
    assertEquals(7, serde.getValue(row(0), 0))
    assertArrayEquals(Array[AnyRef](Long.box(9L), Double.box(0.5)),
      serde.getValue(row(1), 1).asInstanceOf[Array[Any]].map(_.asInstanceOf[AnyRef]))
    assertNull(serde.getValue(row(2), 2))
    // an array with a null element
    serde.putValue(Array[Any](null, 0.5), 1)
    assertArrayEquals(Array[AnyRef](null, Double.box(0.5)), serde.getValue(ByteArrayColumnResult(
      serde.getCurrentValueBuffer()(1)), 1).asInstanceOf[Array[Any]].map(_.asInstanceOf[AnyRef]))
  }
}
