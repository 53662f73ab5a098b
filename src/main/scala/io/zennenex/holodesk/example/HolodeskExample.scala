/*
 * Loads a CSV file into a Holodesk table on this executor, then scans it and returns printable
 * lines. The header line becomes the column list and a parallel array of type codes. A metastore
 * master, local or ZooKeeper-backed when a zk address is given, creates the table, and load writes
 * every row into one segment and commits it through an insert session. A HolodeskLocalTableRDD
 * then reads the table back, optionally with one equality filter, either as plain rows or as
 * per-value counts computed in the blocks by a Statistics object.
 */
package io.zennenex.holodesk.example

import java.io.File
import java.nio.file.Files
import java.util

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common.{Column, RowResult, Table, TableUtilities}
import io.zennenex.holodesk.expression.aggr.CountAggrFunction
import io.zennenex.holodesk.expression.{AggrResultExpression, ColumnExpression}
import io.zennenex.holodesk.filter.{BytesTuple, FilterRanges}
import io.zennenex.holodesk.metastore.{HolodeskMeta, HolodeskMetaMaster}
import io.zennenex.holodesk.serde.{HolodeskSerde, HolodeskType}
import io.zennenex.holodesk.storage.ds.segment.Segment.OpenMode
import io.zennenex.holodesk.storage.ds.statistics.Statistics
import io.zennenex.holodesk.utils.ZKUtils
import org.apache.hadoop.conf.Configuration
import org.apache.spark.rdd.HolodeskLocalTableRDD
import org.apache.spark.storage.HolodeskBlockManager
import org.apache.spark.{SparkConf, SparkContext, SparkEnv}

import scala.collection.JavaConverters._
import scala.io.Source

/**
 * Does the engine's part on one executor: loads a CSV file into a Holodesk table, then scans it.
 * The header names the columns; a `*` suffix marks an indexed column and a `:int`, `:long` or
 * `:double` suffix a numeric type, else the column is a string. An empty field is null.
 */
object HolodeskExample {

  val Usage = "usage: HolodeskExample <file.csv> [--cube a,b|c,d] [--where col=value] " +
    "[--count-by col[,col]] [--zk host:port] [--remote] [--checkpoint dir]"

  case class Options(csv: String, cube: String = null, where: String = null, countBy: String = null,
                     zk: String = null, remote: Boolean = false, checkpoint: String = null)

  /**
   * Consumes the arguments left to right and folds them into one Options value. The first bare
   * argument is the CSV path, and a second bare argument throws. An unknown flag, a flag with no
   * value, a --where value without '=', or running out with no path also throws
   * IllegalArgumentException(Usage). For example, List("a.csv", "--remote") gives Options("a.csv",
   * remote = true).
   */
  def parse(args: List[String], o: Options = Options(null)): Options = args match {
    case Nil if o.csv != null => o
    case "--cube" :: v :: rest => parse(rest, o.copy(cube = v))
    case "--where" :: v :: rest if v.contains('=') => parse(rest, o.copy(where = v))
    case "--count-by" :: v :: rest => parse(rest, o.copy(countBy = v))
    case "--zk" :: v :: rest => parse(rest, o.copy(zk = v))
    case "--remote" :: rest => parse(rest, o.copy(remote = true))
    case "--checkpoint" :: v :: rest => parse(rest, o.copy(checkpoint = v))
    case f :: rest if !f.startsWith("--") && o.csv == null => parse(rest, o.copy(csv = f))
    case _ => throw new IllegalArgumentException(Usage)
  }

  def main(args: Array[String]): Unit = {
    val code = try {
      val o = parse(args.toList)
      val conf = new SparkConf()
        .set("spark.local.dir", Files.createTempDirectory("holodesk-blocks").toString)
      SparkEnv.create(conf, "1")
      run(o, new SparkContext(conf)).foreach(println)
      0
    } catch {
      // NumberFormatException from a non-numeric field is an IllegalArgumentException, so it also
      // ends here with exit code 1.
      case e @ (_: HolodeskException | _: IllegalArgumentException) =>
        System.err.println(e.getMessage)
        1
    }
    System.exit(code)
  }

  /** Loads the CSV file into its table on the current executor and returns the scan's lines. */
  def run(o: Options, sc: SparkContext): Seq[String] = {
    // Blank lines are dropped, so the header is the first non-blank line.
    val lines = Source.fromFile(o.csv, "UTF-8").getLines().filter(_.trim.nonEmpty).toList
    if (lines.isEmpty) throw new IllegalArgumentException(o.csv + " has no header.")
    // columns(i) and types(i) describe the same column, and a column's id is its index in both.
    val (columns, types) = lines.head.split(',').map(c => column(c.trim)).unzip
    val metaType = if (o.zk == null) HolodeskMeta.LocalMeta else HolodeskMeta.GlobalMeta
    // as the engine does before the first metastore call; the example keeps no table list
    if (o.zk != null) ZKUtils.setHolodeskTableWatcherCallBack(_ => ())
    val master = HolodeskMeta.getHolodeskMetaMaster(metaType, o.zk)
    // The table is named after the file up to its first dot: "cities.csv" gives "cities", and
    // "a.b.csv" gives "a".
    val table = createTable(master, new File(o.csv).getName.takeWhile(_ != '.'), columns, o.cube)
    if (o.checkpoint != null) table.setCheckPointRootPath(o.checkpoint)
    // A limit of -1 keeps trailing empty fields, so "x,," yields three fields and the row length
    // check in load still matches.
    val rows = lines.tail.map(_.split(",", -1).map(_.trim))
    if (rows.nonEmpty) load(sc, master, HolodeskMeta.getHolodeskMeta(metaType), table, types, rows)

    val ids = table.getColumn2Id
    // Header names were upper-cased in column(), so lookups upper-case too: "city" finds CITY.
    def colId(name: String): Int = ids.getOrElse(name.trim.toUpperCase,
      throw new HolodeskException("Unknown column %s.".format(name)))
    // One AND group with a single equality range on the column. The value after the first '=' is
    // serialized with that column's type so it compares with stored bytes. For "city=Lyon" the
    // range is on CITY with the bytes of "Lyon".
    val filters = Option(o.where).map { w =>
      val id = colId(w.takeWhile(_ != '='))
      val and = new util.HashMap[Integer, FilterRanges]()
      and.put(id, new FilterRanges(new BytesTuple(serialize(w.dropWhile(_ != '=').tail, types(id)))))
      Seq(and)
    }.orNull
    val rdd = new HolodeskLocalTableRDD(sc, table, null, null, filters, master)
    rdd.setRemoteReadForceOpen(o.remote)

    if (o.countBy == null) {
      val names = table.columns.map(_.columnName)
      names.mkString(",") +: scan(sc, rdd, r => types.indices.map(i => value(r, i, types(i))).mkString(","))
    } else {
      // per-value counts computed in the row blocks, one partial count per block and value
      val xs = o.countBy.split(',').map(colId)
      val count = new AggrResultExpression
      count.getChildren.add(new CountAggrFunction)
      // The count is given the id one past the last table column, which is why each result row
      // reads it from r.data(types.length).
      count.setColumnId(types.length)
      val stats = new Statistics(xs.map { id =>
        val x = new ColumnExpression
        x.setColumnId(id)
        x.setExprType(types(id))
        x
      }.toList.asJava, List(count).asJava, table)
      if (!stats.isStatisticsValid) {
        throw new HolodeskException("Can't count by %s: not an indexed column nor a cube.".format(o.countBy))
      }
      rdd.setStatistics(stats)
      rdd.holodeskRuntimeContext.setPushdownAllFilters(true)
      // Each block yields partial counts per key string. They are grouped by key and summed, so
      // ("2020,France",1) and ("2020,France",1) become "2020,France,2", with lines sorted by key.
      val partial = scan(sc, rdd, r => (xs.map(i => value(r, i, types(i))).mkString(","),
        HolodeskSerde.deserialize(r.data(types.length), HolodeskType.LONG).asInstanceOf[Long]))
      (xs.map(table.columns(_).columnName) :+ "COUNT").mkString(",") +:
        partial.groupBy(_._1).mapValues(_.map(_._2).sum).toSeq.sorted.map(kv => kv._1 + "," + kv._2)
    }
  }

  /**
   * "name*:int" gives an indexed column NAME of type INT. The type suffix must come last, so
   * "a:int*" is rejected.
   */
  private def column(header: String): (Column, Int) = {
    val (name, tp) = header.split(':') match {
      case Array(n) => (n, HolodeskType.STRING)
      case Array(n, "int") => (n, HolodeskType.INT)
      case Array(n, "long") => (n, HolodeskType.LONG)
      case Array(n, "double") => (n, HolodeskType.DOUBLE)
      case _ => throw new IllegalArgumentException("Bad column " + header + ".")
    }
    (new Column(name.endsWith("*"), -1, name.stripSuffix("*").toUpperCase), tp)
  }

  def createTable(master: HolodeskMetaMaster, name: String, columns: Array[Column], cube: String): Table = {
    // Maps upper-cased column names to their positions, which getCube uses to resolve the cube
    // spec.
    val ids = new scala.collection.mutable.HashMap[String, Int] ++= columns.map(_.columnName).zipWithIndex
    master.createOrGetTable(name, columns, -1, -1,
      if (cube == null) null else TableUtilities.getCube(ids, cube, false), createTable = true)
  }

  /**
   * An empty field serializes as null for every type; other fields are parsed to the column's type
   * first.
   */
  def serialize(field: String, tp: Int): Array[Byte] = HolodeskSerde.serialize(
    if (field.isEmpty) null else tp match {
      case HolodeskType.INT => field.toInt
      case HolodeskType.LONG => field.toLong
      case HolodeskType.DOUBLE => field.toDouble
      case _ => field
    }, tp)

  /** Writes the rows through a writer that LocalMeta or GlobalMeta hands out, and commits them. */
  def load(sc: SparkContext, master: HolodeskMetaMaster, meta: HolodeskMeta, table: Table,
           types: Array[Int], rows: Seq[Array[String]]): Unit = {
    // The order matters: open the insert session, reserve a segment index, then create, init and
    // build the writer. Rows go both into the segment and into its table filter. Closing the
    // segment completes the block info, which is recorded under this executor's block manager
    // before the session closes and commits it.
    val blockIndex = master.createInsertSession(sc)
    val idx = meta.getFreeIdx(table)
    val (info, writer) = meta.createTableSegmentWriter(table, idx)
    writer.init(new Configuration(), OpenMode.RA)
    writer.initBuilder(table.getColumnType)
    rows.foreach { r =>
      // A row with the wrong field count throws before the segment is closed, so nothing is
      // committed.
      if (r.length != types.length) throw new IllegalArgumentException("Bad row " + r.mkString(",") + ".")
      val row = r.indices.map(i => serialize(r(i), types(i))).toArray
      writer.put(row)
      info.tableFilter.put(row)
    }
    meta.closeSegment(table, writer, info, idx)
    blockIndex += ((HolodeskBlockManager.getHolodeskBlockManager.blockManagerId, Seq(info)))
    master.closeInsertSession(table, blockIndex, master)
  }

  private def value(r: RowResult, i: Int, tp: Int): String =
    // Missing bytes and values that deserialize to null both print as an empty string.
    Option(r.data(i)).map(HolodeskSerde.deserialize(_, tp)).filter(_ != null).map(_.toString).getOrElse("")

  private def scan[T: scala.reflect.ClassTag](sc: SparkContext, rdd: HolodeskLocalTableRDD,
                                              f: RowResult => T): Seq[T] =
    // Each partition's results are materialized as an array on the executor and concatenated in
    // partition order.
    sc.runJob(rdd, (it: Iterator[Object]) => it.map(r => f(r.asInstanceOf[RowResult])).toArray).flatten.toSeq
}
