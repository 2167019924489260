package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.flink.connector.clickhouse.LookupBatchStrategy._
import org.apache.flink.configuration.Configuration
import org.apache.flink.table.api.{DataTypes, EnvironmentSettings, TableEnvironment}
import org.apache.flink.table.data.{GenericRowData, StringData}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

import scala.collection.JavaConverters._

/** Lookup joins of a stream against a 'connector'='clickhouse' table, in-process. */
class ClickHouseLookupFunctionTest {
  import LocalClickHouse.{host, port}

  private val db = "test_clickhouse_lookup_function"
  // a table of its own per run, so the server's query log counts only this run's queries
  private val table = s"dim_${System.currentTimeMillis}"
  private val tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode())
  // the orders joined: key (3, x) is not in the table
  private val expected = Vector("+I[1, x, a]", "+I[1, x, a]", "+I[2, y, b]", "+I[3, x, null]", "+I[3, x, null]")

  @BeforeEach def setUp(): Unit = {
    LocalClickHouse.assumeServer()
    LocalClickHouse.execute(s"DROP DATABASE IF EXISTS $db", s"CREATE DATABASE $db",
      s"CREATE TABLE $db.$table (id Int32, kind String, name String) ENGINE = MergeTree ORDER BY id",
      s"INSERT INTO $db.$table VALUES (1, 'x', 'a'), (2, 'y', 'b'), (1, 'y', 'c')")
    tEnv.executeSql("CREATE TEMPORARY VIEW orders AS SELECT id, kind, PROCTIME() AS proc_time " +
      "FROM (VALUES (1, 'x'), (2, 'y'), (3, 'x'), (1, 'x'), (3, 'x')) AS t(id, kind)")
  }

  /** The joined rows, with the dimension table declared with the given columns and options. */
  private def join(options: (String, String)*)(implicit columns: String = "id INT, kind STRING, name STRING"): Seq[String] = {
    val settings = Seq("connector" -> "clickhouse") ++ tableOptions ++ options
    tEnv.executeSql("DROP TEMPORARY TABLE IF EXISTS dim")
    tEnv.executeSql(s"CREATE TEMPORARY TABLE dim ($columns) WITH (${settings.map { case (k, v) => s"'$k' = '$v'" }.mkString(", ")})")
    tEnv.executeSql("SELECT o.id, o.kind, d.name FROM orders AS o LEFT JOIN dim FOR SYSTEM_TIME AS OF o.proc_time AS d " +
      "ON o.id = d.id AND o.kind = d.kind").collect().asScala.map(_.toString).toVector.sorted
  }

  private def tableOptions = Seq("database" -> db, "table-name" -> table,
    "cluster-name" -> "test_shard_localhost", "shard-discovery.service.host" -> host,
    "shard-discovery.service.port" -> port.toString, "shard-discovery.address-mapping" -> s"127.0.0.1|9000:$host|$port",
    "jdbc.custom-settings" -> "log_queries=1")

  /** Queries of the table the server has logged, by the given type and text pattern. */
  private def loggedQueries(logType: Int, pattern: String): Int = {
    LocalClickHouse.execute("SYSTEM FLUSH LOGS")
    LocalClickHouse.query(s"SELECT count() FROM system.query_log WHERE type = $logType " +
      s"AND query LIKE '%FROM `$table`$pattern'").head.head.toInt
  }

  @Test def syncAndAsyncLookupInEachBatchStyleJoinTheMatchingRows(): Unit = {
    assertEquals(expected, join())
    for (strategy <- Seq(UnionAll, CompositeAssembly, ConjunctiveAssembly))
      assertEquals(expected, join("lookup.async.scale-factor" -> "2", "lookup.async.max-batch-size" -> "10",
        "lookup.async.max-batch-interval" -> "50ms", "lookup.async.batch-strategy" -> strategy.id), strategy.id)
  }

  @Test def cachedKeysAreNotQueriedAgain(): Unit = {
    // partial cache: key 1 is queried once; the missing key 3 is not cached, so it is queried each time
    assertEquals(expected, join("lookup.cache.max-rows" -> "10", "lookup.cache.ttl" -> "1h", "lookup.cache.skip-missing-key" -> "true"))
    assertEquals(1, loggedQueries(2, "%`id` = 1 AND%"))
    assertEquals(2, loggedQueries(2, "%`id` = 3 AND%"))
    // full cache: the whole table is read once, and no key is queried (the 4 keyed queries are the ones above)
    assertEquals(expected, join("lookup.cache.max-rows" -> "-1", "lookup.cache.ttl" -> "1h"))
    assertEquals(1, loggedQueries(2, "_FORMAT%"))
    assertEquals(4, loggedQueries(2, "%WHERE%"))
  }

  @Test def failingLookupIsRetriedUpToTheLimit(): Unit = {
    // the table has no column `extra`, so every lookup query fails
    assertThrows(classOf[Exception], () => join("lookup.max-retries" -> "2", "jdbc.max-retry-backoff" -> "10ms")(
      "id INT, kind STRING, name STRING, extra STRING"))
    // each of the 2 attempts is tried 3 times by the statement pool (again, then on new connections)
    assertEquals(2 * 3, loggedQueries(3, "%WHERE%"))
  }

  /** close flushes the buffered key and waits for its batch, which has no handler yet */
  @Test def asyncLookupCloseWaitsForTheLastBatch(): Unit = {
    val config = ClickHouseConfigOptions.toInternalConfig(Configuration.fromMap(
      (tableOptions ++ Seq("lookup.async.scale-factor" -> "1", "lookup.async.max-batch-size" -> "10",
      "lookup.async.max-batch-interval" -> "1h")).toMap.asJava))
    val function = new ClickHouseAsyncLookupFunction(config, Array("id", "kind", "name"),
      Array(DataTypes.INT(), DataTypes.STRING(), DataTypes.STRING()), Array("id", "kind"))
    function.open(null)
    val result = function.asyncLookup(GenericRowData.of(Int.box(1), StringData.fromString("x")))
    function.close()
    assertEquals("[+I(1,x,a)]", result.getNow(null).toString)
  }
}
