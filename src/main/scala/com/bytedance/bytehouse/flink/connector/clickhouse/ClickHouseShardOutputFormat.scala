/*
 * Flink output formats that write RowData into ClickHouse shards over JDBC. The sealed base lazily
 * builds shard discovery, a multi-shard connection, a batch insert statement, a row serializer and
 * a validator, all marked transient so they are rebuilt inside the running task. Insert and Upsert
 * turn each arm of their prepared statement into a lazily created async batch writer, and Upsert
 * adds an update statement and a serializer chosen from the table DDL. open logs the table DDL
 * before the base open runs, and close releases writers, statements and then the connection. build
 * picks the subclass from the sink mode.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseExpr._
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils._
import com.bytedance.bytehouse.clickhouse.UniqueKeyTableSqlUtils
import com.bytedance.bytehouse.commons.{StringOps, Using}
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc._
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.connector.clickhouse.shard._
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ByteHouseCeSqlUtils._
import com.bytedance.bytehouse.flink.connector.clickhouse.util.ClickHouseUtils.{getJdbcConfig, getServerJdbcStatement}
import com.bytedance.bytehouse.flink.connector.jdbc.{JdbcBatchFlushOperationHandler, UpsertPartialRowSerializer}
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.catalog.Implicits._
import com.bytedance.bytehouse.jdbc.JdbcOpsUtils._
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.BySql
import com.bytedance.bytehouse.table.TableSchema
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.metrics.MetricGroup
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.LogManager

import scala.reflect.classTag

/**
 * Shared setup for both sink kinds; subclasses supply shardWriters and may replace rowSerializer
 * and closeJdbcBatchStatement.
 */
sealed abstract class ClickHouseShardOutputFormat[A <: RowData](
                                                                 config: ClickHouseConfig,
                                                                 override protected val fieldNames: Array[String],
                                                                 override protected val fieldTypes: Array[DataType],
                                                                 override val rowDataTypeInfo: TypeInformation[A],
                                                                 restoredMetrics: Option[AbstractClickHouseShardMetrics] = None)
  extends AbstractClickHouseShardOutputFormat[A, ClickHouseCheckpointing.State[A]](config, fieldNames, fieldTypes, rowDataTypeInfo, restoredMetrics) {

  @transient private lazy val log = LogManager.getLogger(getClass)

  @transient final protected lazy val shardDiscovery = new ClickHouseShardDiscovery(config)

  @transient protected final lazy val jdbcConfig = getJdbcConfig(config)

  /**
   * Implicit so that helpers such as logTableDdl can pick it up. It receives a function rather
   * than a fixed URL list, leaving it to the connection to call shard discovery.
   */
  @transient protected implicit lazy val jdbcConnection = {
    log.atLevel(jdbcLogLevel).log("Constructing JDBC Connections...")
    new ClickHouseJdbcConnectionOctopus(() => shardDiscovery.retrieveUrls(), jdbcConfig)
  }

  /**
   * User-defined DML takes priority over the generated statement. Without it, sqlInsert builds the
   * INSERT from fieldNames, so the column order matches the serializer. The tap steps only log and
   * pass the SQL through unchanged.
   */
  @transient protected final lazy val jdbcBatchInsert: ClickHouseJdbcPreparedStatementOctopus = {
    config.userDefinedDml
      .map(_.sql)
      .tap(udd => udd.foreach(uddSql => log.info(s"User-defined DML:\n$uddSql")))
      .getOrElse {
        log.info(s"ClickHouse kind: ${config.typedClickHouseKind.name}")
        sqlInsert(fieldNames, config)
      }
      .tap(sql => log.atLevel(jdbcLogLevel).log(s"SQL for batch insert:\n$sql"))
      .tap(_ => log.atLevel(jdbcLogLevel).log("Constructing JDBC Prepared Statements for batch insert..."))
      .pipe(BySql(_))
      .pipe(new ClickHouseJdbcPreparedStatementOctopus(_, () => shardDiscovery.retrieveUrls(), jdbcConfig))
  }

  /**
   * Reads the DDL through a separate server statement, not jdbcConnection, and Using.resource
   * closes that statement once the DDL is returned. Upsert parses this text for the partial-update
   * mode and the unique key.
   */
  override protected lazy val tableDdl: String =
    Using.resource(getServerJdbcStatement(None, config))(retrieveTableDdl(_, config.database, config.tableName))

  final override protected def getShardMetrics: MetricGroup => ClickHouseShardMetrics = ClickHouseShardMetrics(_, config)

  /**
   * The insert path writes rows without a delete flag; Upsert overrides this.
   */
  @transient override protected lazy val rowSerializer: AbstractClickHouseRowSerializer = createDefaultRowSerializer(config, useDeleteFlag = false)

  /**
   * A configured sign column switches to the collapsing serializer, which receives the sign column
   * index, and useDeleteFlag is ignored in that branch. For example, signColumnIndex Some(3)
   * yields a collapsing serializer built with index 3.
   */
  protected def createDefaultRowSerializer(config: ClickHouseConfig, useDeleteFlag: Boolean): AbstractClickHouseRowSerializer = {
    config.signColumnIndex match {
      case Some(idxSignCol) => new ClickHouseCollapsingMergeTreeSerializer(idxSignCol, fieldNames, fieldTypes, config)
      case None => new ClickHouseRowSerializer(
        fieldNames,
        fieldTypes,
        config.timestampOffsetWithFallback,
        useDeleteFlag,
        config.logRecordsOut
      )
    }
  }

  /**
   * Whether an invalid row throws or is only logged comes from the resolved sink data validation
   * mode.
   */
  @transient protected final override lazy val rowDataValidator = new ClickHouseRowDataValidator(
    fieldNames,
    fieldTypes,
    config.resolvedSinkDataValidationMode.throwExceptionUponInvalid,
    config.logInvalidFieldValue
  )

  /**
   * Logging the DDL first forces jdbcConnection, and with it shardDiscovery, to be built before
   * the base open runs.
   */
  override final def open(taskNumber: Int, numTasks: Int): Unit = {
    logTableDdl(jdbcConnection)
    super.open(taskNumber, numTasks)
  }

  /**
   * The nested try/finally blocks make each step run even if an earlier one throws. Statements
   * close before the connection they use.
   */
  override final def close(): Unit = {
    try super.close()
    finally try closeJdbcBatchStatement() finally jdbcConnection.close()
  }

  /**
   * Hook that lets Upsert also close its update statement.
   */
  protected def closeJdbcBatchStatement(): Unit = jdbcBatchInsert.close()
}

object ClickHouseShardOutputFormat extends Serializable {

  final class Insert[A <: RowData](
                                    config: ClickHouseConfig,
                                    override protected val fieldNames: Array[String],
                                    override protected val fieldTypes: Array[DataType],
                                    override val rowDataTypeInfo: TypeInformation[A],
                                    restoredMetrics: Option[AbstractClickHouseShardMetrics] = None
                                  )
    extends ClickHouseShardOutputFormat[A](config, fieldNames, fieldTypes, rowDataTypeInfo, restoredMetrics) {
    /**
     * One lazy writer per prepared-statement arm. Each stage wraps a factory function, so no
     * handler or writer exists until the lazy writer first needs it.
     */
    @transient override protected lazy val shardWriters: Vector[LazyClickHouseAsyncBatchWriter[A, ClickHouseCheckpointing.State[A]]] =
      jdbcBatchInsert.arms
        .map(preparedStmtArm => () => newBatchOperationHandler(preparedStmtArm))
        .map(newJdbcOpHandler => () => newInsertWriter(newJdbcOpHandler))
        .map(new LazyClickHouseAsyncBatchWriter(_))

    private def newInsertWriter(newJdbcOpHandler: () => JdbcBatchFlushOperationHandler[A]): ClickHouseAsyncBatchWriters.Insert[A] =
      new ClickHouseAsyncBatchWriters.Insert(
        newJdbcOpHandler,
        partitionerOpt,
        rowDataValidator.isValid,
        flushAttemptCountTriggerValidation,
        shardWriterConfig,
        metrics
      )
  }

  /**
   * The implicit sinkMode selects delete-to-null behaviour and is forwarded to each UnifiedUpsert
   * writer.
   */
  final class Upsert[A <: RowData](
                                    config: ClickHouseConfig,
                                    override protected val fieldNames: Array[String],
                                    override protected val fieldTypes: Array[DataType],
                                    override val rowDataTypeInfo: TypeInformation[A],
                                    restoredMetrics: Option[AbstractClickHouseShardMetrics] = None
                                  )(implicit sinkMode: SinkMode)
    extends ClickHouseShardOutputFormat[A](config, fieldNames, fieldTypes, rowDataTypeInfo, restoredMetrics) {

    @transient private lazy val log = LogManager.getLogger(getClass)
    /**
     * Partial upsert is on only when the captured mode equals 1. A DDL without the setting falls
     * back to 0, so partial upsert is off.
     */
    @transient private lazy val isUpsertPartial = (capturePartialUpdateMode(tableDdl).getOrElse(0) == 1)
      .tap(isEnabled => log.info(s"Upsert partial function is ${if (isEnabled) "enabled" else "disabled"}"))
    /**
     * The variables named in the table's unique-key expression. The partial serializer uses them
     * to identify rows.
     */
    private lazy val upsertKey: Set[String] = extractVariables(captureUniqueKey(tableDdl))

    @transient protected final override lazy val rowSerializer: AbstractClickHouseRowSerializer = {
      // The partial serializer applies only to tables without a sign column. Otherwise the default
      // serializer is used with the delete flag on.
      if (isUpsertPartial && config.signColumnIndex.isEmpty) {
        this.createUpsertPartialRowSerializer()
      } else {
        this.createDefaultRowSerializer(config, useDeleteFlag = true)
      }
    }

    /**
     * With a sign column the statement is always built in Update form. Without one, the partial
     * flag decides the SQL shape.
     */
    @transient private lazy val jdbcBatchUpsert: ClickHouseJdbcPreparedStatementOctopus = {
      config.signColumnIndex match {
        case Some(_) => sqlUpsert(fieldNames, config, UniqueKeyTableSqlUtils.Update)
        case None => sqlUpsert(fieldNames, config, isUpsertPartial)
      }
    }
      .tap(_ => log.atLevel(jdbcLogLevel).log("Constructing JDBC Prepared Statements for batch update..."))
      .tap(sql => log.atLevel(jdbcLogLevel).log(s"SQL for batch update:\n$sql"))
      .pipe(BySql(_))
      .pipe(new ClickHouseJdbcPreparedStatementOctopus(_, () => shardDiscovery.retrieveUrls(), jdbcConfig))

    /**
     * Mirrors Insert but uses the update statement's arms. The base insert statement is still
     * closed by closeJdbcBatchStatement.
     */
    @transient override protected lazy val shardWriters: Vector[LazyClickHouseAsyncBatchWriter[A, ClickHouseCheckpointing.State[A]]] = {
      jdbcBatchUpsert.arms
        .map(preparedStmtArm => () => newBatchOperationHandler(preparedStmtArm))
        .map(newJdbcOpHandler => () => newUpsertWriter(newJdbcOpHandler))
        .map(new LazyClickHouseAsyncBatchWriter(_))
    }

    private def createUpsertPartialRowSerializer(): UpsertPartialRowSerializer = {
      log.info(s"Upsert key (partition & unique keys)of table ${config.tableName.backQuotedIfNot}: ${upsertKey.mkString("[", ", ", "]")}")
      new ClickHouseUpsertPartialRowSerializer(
        fieldNames,
        fieldTypes,
        config.timestampOffsetWithFallback,
        sinkMode match {
          // Only the UpsertWithDeleteToNull mode makes the serializer handle deletes by nulling
          // columns; every other mode passes false.
          case _: SinkMode.UpsertWithDeleteToNull => true
          case _ => false
        },
        upsertKey,
        config
      )
    }

    private def newUpsertWriter(newUpsertHandler: () => JdbcBatchFlushOperationHandler[A]): ClickHouseAsyncBatchWriters.UnifiedUpsert[A] =
      new ClickHouseAsyncBatchWriters.UnifiedUpsert(
        newUpsertHandler,
        partitionerOpt,
        rowDataValidator.isValid,
        flushAttemptCountTriggerValidation,
        shardWriterConfig,
        metrics,
        sinkMode
      )

    /**
     * Closes the base insert statement first, and the finally block still closes the update
     * statement if that throws.
     */
    override protected def closeJdbcBatchStatement(): Unit = try super.closeJdbcBatchStatement() finally jdbcBatchUpsert.close()
  }

  /**
   * Build [[ClickHouseShardOutputFormat]].
   *
   * @param config     ClickHouse connector configurations
   * @param schema     ClickHouse table schema
   * @param metricsOpt Metrics for restoring
   * @param sinkMode   Sink mode
   * @tparam A Input record type
   * @return [[ClickHouseShardOutputFormat]] for further chaining or building as Flink sink
   */
  def build[A <: RowData](
                           config: ClickHouseConfig,
                           schema: TableSchema.BasicTableSchema,
                           metricsOpt: Option[AbstractClickHouseShardMetrics])(
                           implicit sinkMode: SinkMode
                         ): ClickHouseShardOutputFormat[A] = {

    val typeInfo = TypeInformation.of(classTag[Nothing].runtimeClass).asInstanceOf[TypeInformation[A]]
    // Names and types come from the same column array, so position i in fieldNames and fieldTypes
    // describes the same column.
    val columns = schema.toFlinkPhysicalColumn.values.toArray

    // Only exactly SinkMode.Insert yields Insert. Every other mode builds Upsert and passes the
    // mode explicitly.
    if (sinkMode == SinkMode.Insert) new Insert[A](config, columns.map(_.getName), columns.map(_.getDataType), typeInfo, metricsOpt)
    else new Upsert[A](config, columns.map(_.getName), columns.map(_.getDataType), typeInfo, metricsOpt)(sinkMode)
  }
}
