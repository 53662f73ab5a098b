package io.zennenex.holodesk.example

import java.nio.file.{Files, Paths}

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.example.HolodeskExample.{parse, run}
import org.apache.spark.storage.TestExecutors
import org.apache.spark.{SparkContext, SparkEnv}
import org.junit.Assert._
import org.junit.Test

class HolodeskExampleTest {

  // the README's file, copied under another name so that each run makes its own table
  private def csv(table: String): String = {
    val f = Files.createTempDirectory("example").resolve(table + ".csv")
    Files.copy(Paths.get("example/cities.csv"), f)
    f.toString
  }

  private def sc = {
    SparkEnv.set(TestExecutors.exec1)
    new SparkContext(TestExecutors.exec1.conf)
  }

  @Test
  def loadsScansFiltersAndCounts(): Unit = {
    assertEquals(Seq("CITY,COUNTRY,YEAR,PEOPLE,AREA", "Lyon,France,2020,516000,47.9", "Lyon,France,2021,522000,47.9"),
      run(parse(List(csv("ex_where"), "--where", "city=Lyon")), sc))
    assertEquals(Seq("YEAR,COUNTRY,COUNT", "2020,France,2", "2021,France,3"),
      run(parse(List(csv("ex_cube"), "--cube", "country,year", "--count-by", "year,country",
        "--where", "country=France")), sc))
    // a column that is neither indexed nor in a cube can't be counted in the blocks
    try {
      run(parse(List(csv("ex_bad"), "--count-by", "country")), sc)
      fail()
    } catch {
      case e: HolodeskException => assertTrue(e.getMessage.contains("country"))
    }
  }
}
