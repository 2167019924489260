/*
 * Checks the 'connector'='clickhouse' table sink against two local servers forming two_shards. It
 * covers row spread per sharding strategy, sink modes that turn a changelog into flagged or signed
 * rows, partial upserts, validation modes, flush triggers, the rate cap and buffered rows at
 * savepoints. The companion object creates each ClickHouse table on both ports and writes the
 * matching Flink DDL with discovery and address-mapping options. It also starts datagen jobs,
 * whose results are read straight from the servers. Each case drops and recreates its own tables
 * first.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.nio.file.Files

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.LocalClickHouse.{host, port, port2}
import com.bytedance.bytehouse.examples.SqlScriptExample
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.{ClickHouseJdbcPreparedStatementOctopus, ClickHouseUpsertPartialRowSerializer}
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.flink.connector.clickhouse.util.{ByteHouseCeSqlUtils, ClickHouseUtils}
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.streaming.StreamingUtils
import com.bytedance.bytehouse.flink.table.{Batch, RichBatch}
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.BySql
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.api.common.typeinfo.Types
import org.apache.flink.core.execution.{JobClient, SavepointFormatType}
import org.apache.flink.metrics.Histogram
import org.apache.flink.metrics.groups.UnregisteredMetricsGroup
import org.apache.flink.table.api.{DataTypes, Schema}
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.apache.flink.table.types.DataType
import org.apache.flink.types.{Row, RowKind}
import org.apache.flink.types.RowKind._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

import scala.concurrent.duration._
import scala.util.{Success, Try, Using}

class ClickHouseTableSinkTest {
  import ClickHouseTableSinkTest._

  @BeforeEach def setUp(): Unit = {
    LocalClickHouse.assumeServer()
    // Only the database is created here; each case creates its tables through createTable.
    Seq(port, port2).foreach(p => LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $Db")(p))
  }

  @Test def insertPutsEachRowOnItsShardByEachStrategy(): Unit = {
    // t_none also turns on server query logging and a custom setting, both checked after the run.
    val strategies = Seq(
      "t_none" -> Seq("sharding-strategy" -> "NONE", "clickhouse.query.enable-log" -> "true", "jdbc.custom-settings" -> "max_threads=3"),
      "t_random" -> Seq("sharding-strategy" -> "RANDOM"),
      "t_round_robin" -> Seq("sharding-strategy" -> "ROUND_ROBIN"),
      "t_hash_key" -> Seq("sharding-strategy" -> "HASH", "sharding-key" -> "id", "sink.group-by.key" -> "id", "sink.partition.key" -> "v"),
      "t_hash_expr" -> Seq("sharding-strategy" -> "HASH", "sharding-key" -> "id", "sharding-expression" -> "id"))
    // Ids 1 to 20 each twice, 40 rows, so a key-based strategy must put both copies of an id on
    // the same shard.
    val ids = (1 to 20).flatMap(i => Seq(i, i))
    val values = ids.map(i => s"($i, 'v$i')").mkString(", ")
    strategies.foreach { case (table, _) => createTable(table, "id Int32, v String") }
    // the first table through the example, as a script; the others in one job
    val (first, options) = strategies.head
    // Seconds since the epoch, to compare with event_time in system.query_log.
    val startTime = System.currentTimeMillis() / 1000
    // The script holds the sink DDL and the INSERT, separated by ";\n".
    val scriptFile = Files.writeString(Files.createTempFile("insert", ".sql"),
      s"${sinkDdl(first, "id INT, v STRING", options: _*)};\nINSERT INTO $first VALUES $values;")
    // syncDml true makes table DML synchronous, so the script's INSERT has run before main
    // returns.
    val engineFile = Files.writeString(Files.createTempFile("engine", ".json"), """{"executionEnvironment": {"syncDml": true, "parallelism": 1}}""")
    SqlScriptExample.main(Array(scriptFile.toString, engineFile.toString))
    // The other sinks run in one job from a table environment built from the same engine file.
    val tEnv = SqlScriptExample.tableEnvironment(Files.readString(engineFile))
    val statements = tEnv.createStatementSet()
    strategies.tail.foreach { case (table, options) =>
      tEnv.executeSql(sinkDdl(table, "id INT, v STRING", options: _*))
      statements.addInsertSql(s"INSERT INTO $table VALUES $values")
    }
    statements.execute().await()

    // For each table, its ids on port and then on port2.
    val shards = strategies.map { case (table, _) => table -> Seq(port, port2).map(idsOf(table, _)) }.toMap
    // Every strategy writes all 40 rows, with none lost or duplicated.
    shards.values.foreach(s => assertEquals(ids, s.flatten.sorted))
    // NONE puts all 40 rows on the first shard.
    assertEquals(Seq(40, 0), shards("t_none").map(_.size))
    // ROUND_ROBIN splits them 20 and 20.
    assertEquals(Seq(20, 20), shards("t_round_robin").map(_.size))
    assertTrue(shards("t_random").forall(_.nonEmpty))
    // Hashing by id fills both shards, and no id is found on both.
    assertTrue(shards("t_hash_key").forall(_.nonEmpty) && shards("t_hash_key").map(_.toSet).reduce(_ intersect _).isEmpty)
    // With the expression id, even ids all land on port and odd ids on port2.
    assertEquals(Seq(Seq(0), Seq(1)), shards("t_hash_expr").map(_.map(_ % 2).distinct))
    // enable-log had the server log the INSERT, with the custom settings SET on its session; a table
    // without it was not logged
    LocalClickHouse.execute("SYSTEM FLUSH LOGS")
    // The Settings lookup confirms the INSERT ran with max_threads = 3.
    assertEquals("1", value(s"SELECT count() > 0 FROM system.query_log WHERE event_time >= $startTime " +
      "AND query LIKE 'INSERT INTO `t_none`%' AND Settings.Values[indexOf(Settings.Names, 'max_threads')] = '3'"))
    // t_random did not set enable-log, so its INSERT is not in the log.
    assertEquals("0", value(s"SELECT count() FROM system.query_log WHERE event_time >= $startTime AND query LIKE 'INSERT INTO `t_random`%'"))
    // a row whose shard the expression can't choose fails the job, and is not dropped unseen
    assertThrows(classOf[Exception], () => tEnv.executeSql("INSERT INTO t_hash_expr VALUES (CAST(NULL AS INT), 'x')").await())
  }

  /** Each flush adds one sample, its latency, to the flush latency histogram */
  @Test def aFlushAddsOneLatencySample(): Unit = {
    val histograms = scala.collection.mutable.Map.empty[String, Histogram]
    // This metric group records every histogram it is asked to register, keyed by name.
    val metrics = new ClickHouseShardMetrics(new UnregisteredMetricsGroup {
      override def histogram[H <: Histogram](name: String, histogram: H): H = { histograms(name) = histogram; histogram }
    }, 1, QualifiedTableName(Db, "t"))
    // register must come first, or no flushLatency histogram is captured to read.
    metrics.register()
    metrics.startFlushing()
    metrics.finishFlushing()
    // One startFlushing and finishFlushing pair adds exactly one sample.
    assertEquals(1, histograms("flushLatency").getCount)
  }

  @Test def upsertModesFlagRowsByKindAndCollapsingSignsThem(): Unit = {
    // The changelog inserts 1 a, updates it to 1 b, then inserts and deletes 2 x.
    val tEnv = changelogView(DataTypes.STRING(), INSERT -> "1 a", UPDATE_BEFORE -> "1 a", UPDATE_AFTER -> "1 b", INSERT -> "2 x", DELETE -> "2 x")

    // without sink.mode, the mode follows the changelog: upsert-all, as it has UPDATE_BEFORE rows
    val modes = Seq("upsert-all", "upsert", "upsert-no-delete", "upsert-all-no-delete", "delete-only", "")
    val statements = tEnv.createStatementSet()
    def addSink(table: String, options: (String, String)*): Unit = {
      tEnv.executeSql(sinkDdl(table, "id INT, v STRING, PRIMARY KEY (id) NOT ENFORCED", options: _*))
      statements.addInsertSql(s"INSERT INTO $table SELECT * FROM changes")
    }
    modes.indices.foreach { i =>
      // Keeping v and _delete_flag_ in the sort key lets ReplacingMergeTree keep every distinct
      // (id, v, flag) row.
      createTable(s"u$i", "id Int32, v String, _delete_flag_ UInt8", "ReplacingMergeTree ORDER BY (id, v, _delete_flag_)")
      addSink(s"u$i", (if (modes(i).isEmpty) Nil else Seq("sink.mode" -> modes(i))): _*)
    }
    // the sign column sits between the Flink columns
    createTable("collapsing", "id Int32, sign Int8, v String", "CollapsingMergeTree(sign) ORDER BY (id, v)")
    // Each row is written with a sign in the sign column instead of a delete flag.
    addSink("collapsing", "sink.mode" -> "upsert-all", "sink.collapsing-sign-column-name" -> "sign")
    statements.execute().await()

    def flagged(table: String) = rows(s"SELECT id, v, _delete_flag_ FROM $Db.$table ORDER BY id, v, _delete_flag_")
    val all = Seq("1 a 0", "1 a 1", "1 b 0", "2 x 0", "2 x 1")
    // upsert-all writes every row: UPDATE_BEFORE and DELETE with flag 1, the others with flag 0.
    assertEquals(all, flagged("u0"))
    // upsert drops UPDATE_BEFORE but keeps the flagged delete.
    assertEquals(Seq("1 a 0", "1 b 0", "2 x 0", "2 x 1"), flagged("u1"))
    // upsert-no-delete drops UPDATE_BEFORE and DELETE alike.
    assertEquals(Seq("1 a 0", "1 b 0", "2 x 0"), flagged("u2"))
    // upsert-all-no-delete keeps UPDATE_BEFORE flagged but drops the delete.
    assertEquals(Seq("1 a 0", "1 a 1", "1 b 0", "2 x 0"), flagged("u3"))
    // delete-only writes only the delete, flagged.
    assertEquals(Seq("2 x 1"), flagged("u4"))
    // With no sink.mode, the result matches upsert-all.
    assertEquals(all, flagged("u5"))
    // Inserts and update-after rows get sign 1; update-before and delete rows get -1.
    assertEquals(Seq("1 a -1", "1 a 1", "1 b 1", "2 x -1", "2 x 1"), rows(s"SELECT id, v, sign FROM $Db.collapsing ORDER BY id, v, sign"))
  }

  /**
   * 18.16 has no UNIQUE KEY tables, so no table DDL turns the partial mode on: the partial-update
   * INSERT, serializer and flush handler write into a plain table with the two extra columns.
   */
  @Test def partialUpsertListsTheUpdatedColumns(): Unit = {
    val names = Array("id", "a", "b")
    val types = Array(DataTypes.INT().notNull(), DataTypes.STRING(), DataTypes.STRING())
    // The insert has b null, the update sets both columns, and the delete has a null.
    val changes = Seq(
      GenericRowData.ofKind(INSERT, Int.box(1), StringData.fromString("x"), null),
      GenericRowData.ofKind(UPDATE_AFTER, Int.box(2), StringData.fromString("y"), StringData.fromString("z")),
      GenericRowData.ofKind(DELETE, Int.box(3), null, StringData.fromString("w")))
    def write(table: String, config: ClickHouseConfig): Seq[String] = {
      createTable(table, "id Int32, a Nullable(String), b Nullable(String), _update_columns_ String, _delete_flag_ UInt8")
      val jdbcConfig = ClickHouseUtils.getJdbcConfig(config)
      // Both resources are closed once the flush returns or throws.
      Using.resources(ClickHouseUtils.getJdbcConnection(config, jdbcConfig),
        new ClickHouseJdbcPreparedStatementOctopus(BySql(ByteHouseCeSqlUtils.sqlUpsert(names, config, isPartial = true)),
          () => new ClickHouseShardDiscovery(config).retrieveUrls(), jdbcConfig)) { (conn, stmt) =>
        // flushRows takes the connection implicitly.
        implicit val c = conn
        val serializer = new ClickHouseUpsertPartialRowSerializer(names, types, None, false, Set("id"), config)
        // Flushes one batch through the statement's first arm, marked not retryable, with a
        // one-minute limit.
        new JdbcBatchFlushOperationHandler[RowData](stmt.arms.head, serializer, None, 1.minute)
          .flushRows(new RichBatch(new Batch(changes), "partial"), isRetryable = false)
      }
      rows(s"SELECT id, _update_columns_, _delete_flag_ FROM $Db.$table ORDER BY id")
    }
    // ignore-null leaves the null columns out
    assertEquals(Seq("1 a 0", "2 a,b 0", "3 b 1"), write("p_ignore_null", configOf("p_ignore_null").copy(isPartialUpsertIgnoreNull = true)))
    // Without ignore-null every row lists a and b whatever their values, followed by the provided
    // c; the delete still gets flag 1.
    assertEquals(Seq("1 a,b,c 0", "2 a,b,c 0", "3 a,b,c 1"), write("p_all", configOf("p_all").copy(providedUpdateColumns = Some("c"))))
  }

  @Test def validationModesOnAnOutOfRangeValue(): Unit = {
    // 'abcdef' is out of range for VARCHAR(3) (no cast trims it on the way from the view), and
    // too long for the server's FixedString(3)
    val tEnv = changelogView(DataTypes.VARCHAR(3), INSERT -> "1 ab", INSERT -> "2 abcdef", INSERT -> "3 xyz")
    def run(table: String, options: (String, String)*): Try[Seq[String]] = {
      createTable(table, "id Int32, v FixedString(3)")
      tEnv.executeSql(sinkDdl(table, "id INT, v VARCHAR(3)", options: _*))
      // Try keeps a failed job as a Failure; on success the stored ids are returned.
      Try(tEnv.executeSql(s"INSERT INTO $table SELECT * FROM changes").await()).map(_ => rows(s"SELECT id FROM $Db.$table ORDER BY id"))
    }
    // passive modes validate when a failed flush is retried, proactive ones before the first flush
    assertEquals(Success(Seq("1", "3")), run("v_passive_reject", "sink.data-validate-mode" -> "passive-reject"))
    // Reject modes drop row 2 and keep 1 and 3, while the throw modes below fail the job.
    assertEquals(Success(Seq("1", "3")), run("v_proactive_reject", "sink.data-validate-mode" -> "proactive-reject"))
    assertTrue(run("v_passive_throw", "sink.data-validate-mode" -> "passive-throw").isFailure)
    assertTrue(run("v_proactive_throw", "sink.data-validate-mode" -> "proactive-throw").isFailure)
    // with no retry, the failed flush stays failed
    assertTrue(run("v_no_retry", "sink.data-validate-mode" -> "passive-reject", "sink.flush.max-retries" -> "0").isFailure)
  }

  @Test def flushesBySizeAndIntervalCapsTheRateAndDrainsOnCheckpoint(): Unit = {
    // Four sinks in one job, each fed 100 rows/s by its own datagen source.
    val sinks = Seq(
      "f_size" -> Seq("sink.flush.batch-size" -> "3", "sink.flush.interval" -> "1 h"),
      "f_interval" -> Seq("sink.flush.interval" -> "200 ms"),
      "f_rate" -> Seq("sink.flush.interval" -> "200 ms", "max-rows-per-second" -> "20"),
      "f_drained" -> Seq("sink.flush.interval" -> "1 h"))
    val job = startJob(sinks)
    try {
      // Waits until size-based and interval-based flushing have each written some rows.
      eventually(count("f_size") >= 30 && count("f_interval") >= 200)
      val (limited, free) = (count("f_rate"), count("f_interval"))
      // A 20 rows/s cap against about 100 free gives a ratio near 0.2; the 0.35 bound leaves room
      // for timing.
      assertTrue(limited > 0 && limited.toDouble / free < 0.35, s"$limited rows with the limit vs $free without")
      // With a one-hour interval, f_size only flushes full batches of 3.
      assertEquals(0, count("f_size") % 3)
      // f_drained has written nothing yet, as its interval has not passed.
      assertEquals(0, count("f_drained"))
      // The savepoint drains buffered rows, so f_drained now holds data.
      job.triggerSavepoint(Files.createTempDirectory("savepoint").toString, SavepointFormatType.CANONICAL).get
      assertFirstRows("f_drained")
    } finally job.cancel().get
  }

  @Test def pendingBatchesSurviveARestoreWithoutDrain(): Unit = {
    // r_running shows when rows flow
    val sinks = Seq("r_replayed" -> Seq("sink.flush.interval" -> "1 h", "sink.checkpoint.drain-buffer" -> "false"),
      "r_running" -> Seq("sink.flush.interval" -> "200 ms"))
    val job = startJob(sinks)
    // With drain-buffer off, rows pending at the savepoint are held in its state instead of
    // written.
    val savepoint = try {
      eventually(count("r_running") > 0)
      job.triggerSavepoint(Files.createTempDirectory("savepoint").toString, SavepointFormatType.CANONICAL).get
    } finally job.cancel().get
    // Nothing reached r_replayed before the cancel.
    assertEquals(0, count("r_replayed"))
    // The tables are kept, so rows already written stay and the restored job continues from the
    // savepoint.
    val restored = startJob(sinks, Some(savepoint), createTables = false)
    try {
      eventually(count("r_replayed") > 0)
      // The datagen resumes past the saved ids, so a prefix starting at 1 shows the pending rows
      // were written after the restore.
      assertFirstRows("r_replayed")
    } finally restored.cancel().get
  }
}

object ClickHouseTableSinkTest {

  val Db = "test_clickhouse_table_sink"

  /**
   * Maps the two cluster entries to the two servers' ports.
   */
  private val addressMapping = Map("127.0.0.1:9000" -> s"$host:$port", "127.0.0.1:9001" -> s"$host:$port2")

  /**
   * A config for one table on two_shards, used where no Flink DDL is involved.
   */
  def configOf(table: String): ClickHouseConfig = ClickHouseConfig(clusterName = "two_shards", database = Db, tableName = table,
    shardDiscoveryServiceHost = host, shardDiscoveryServicePort = port, addressMapping = addressMapping)

  /** An empty ClickHouse table of the name on both servers */
  def createTable(name: String, columns: String, engine: String = "MergeTree ORDER BY id"): Unit = Seq(port, port2).foreach { p =>
    // Dropped first, so each run starts from an empty table.
    LocalClickHouse.execute(s"DROP TABLE IF EXISTS $Db.$name", s"CREATE TABLE $Db.$name ($columns) ENGINE = $engine")(p)
  }

  /** A Flink table over the ClickHouse table of the same name on the shards of `two_shards` */
  def sinkDdl(name: String, columns: String, options: (String, String)*): String = {
    val all = Seq("connector" -> "clickhouse", "database" -> Db, "table-name" -> name, "cluster-name" -> "two_shards",
      "shard-discovery.service.host" -> host, "shard-discovery.service.port" -> port.toString,
      "shard-discovery.address-mapping" -> addressMapping.map { case (k, v) => s"${k.replace(':', '|')}:${v.replace(':', '|')}" }.mkString(",")
    ) ++ options
    s"CREATE TABLE $name ($columns) WITH (${all.map { case (k, v) => s"'$k' = '$v'" }.mkString(", ")})"
  }

  /** Runs `INSERT INTO sink SELECT` from a sequence of 100 rows/s for each sink, in one job */
  def startJob(sinks: Seq[(String, Seq[(String, String)])], savepoint: Option[String] = None, createTables: Boolean = true): JobClient = {
    val tEnv = SqlScriptExample.tableEnvironment("""{"executionEnvironment": {"parallelism": 1}}""")
    // The savepoint path is set before the statement set runs, so the new job restores from it.
    savepoint.foreach(tEnv.getConfig.set("execution.savepoint.path", _))
    val statements = tEnv.createStatementSet()
    sinks.foreach { case (name, options) =>
      if (createTables) createTable(name, "id Int64")
      // A sequence from 1 at 100 rows/s gives the contiguous ids assertFirstRows relies on.
      tEnv.executeSql(s"CREATE TABLE gen_$name (id BIGINT) WITH ('connector' = 'datagen', 'rows-per-second' = '100', " +
        "'fields.id.kind' = 'sequence', 'fields.id.start' = '1', 'fields.id.end' = '100000')")
      tEnv.executeSql(sinkDdl(name, "id BIGINT", options: _*))
      statements.addInsertSql(s"INSERT INTO $name SELECT id FROM gen_$name")
    }
    // Returns as soon as the job is submitted; callers must cancel it.
    statements.execute().getJobClient.get
  }

  /** A table environment with the view `changes` (id INT, v) over rows of the given kinds, e.g. DELETE -> "2 x" */
  def changelogView(vType: DataType, changes: (RowKind, String)*): StreamTableEnvironment = {
    val env = StreamingUtils.createStreamExecutionEnvironment().get
    env.setParallelism(1)
    val tEnv = StreamTableEnvironment.create(env)
    // NONE keeps the planner from adding a materializing step, so rows reach the sink with the
    // kinds given here.
    tEnv.getConfig.set("table.exec.sink.upsert-materialize", "NONE")
    // The first character is the id and the text after the space is v, so "2 abcdef" gives 2 and
    // "abcdef"; ids are one digit.
    val rows = changes.map { case (kind, row) => Row.ofKind(kind, Int.box(row.take(1).toInt), row.drop(2)) }
    val stream = env.fromData(Types.ROW_NAMED(Array("id", "v"), Types.INT, Types.STRING), rows: _*)
    tEnv.createTemporaryView("changes", tEnv.fromChangelogStream(stream, Schema.newBuilder().column("id", DataTypes.INT()).column("v", vType).build(),
      if (changes.forall(_._1 == INSERT)) ChangelogMode.insertOnly() else ChangelogMode.all()))
    tEnv
  }

  def rows(sql: String, p: Int = port): Seq[String] = LocalClickHouse.query(sql, p).map(_.mkString(" "))

  /**
   * The first row of the result, its columns joined by spaces.
   */
  def value(sql: String): String = rows(sql).head

  def count(table: String): Int = value(s"SELECT count() FROM $Db.$table").toInt

  def idsOf(table: String, p: Int): Seq[Int] = rows(s"SELECT id FROM $Db.$table", p).map(_.toInt)

  /** The table holds the first n ids of the sequence, n > 0 */
  def assertFirstRows(table: String): Unit = {
    // Min 1, max n and n distinct ids in n rows mean exactly the ids 1 to n, with no gap or
    // duplicate.
    val Array(n, min, max, distinct) = value(s"SELECT count(), min(id), max(id), uniqExact(id) FROM $Db.$table").split(" ")
    assertTrue(n.toInt > 0)
    assertEquals(Seq("1", n, n), Seq(min, max, distinct))
  }

  def eventually(p: => Boolean): Unit = {
    val deadline = 30.seconds.fromNow
    // p is by-name, so it is evaluated again on every pass, every 100 ms until the 30 s deadline.
    while (!p) {
      assertTrue(deadline.hasTimeLeft(), "timed out")
      Thread.sleep(100)
    }
  }
}
