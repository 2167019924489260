/*
 * Creates a configured Flink table environment and provides SQL text helpers: splitting scripts
 * into statements, joining them back, getting the planner's parser and splitting column lists.
 */
package com.bytedance.bytehouse.flink.table

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Properties.PropertiesType
import com.bytedance.bytehouse.flink.configuration.FlinkEngineConfig
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.table.api._
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment
import org.apache.flink.table.api.internal.TableEnvironmentImpl
import org.apache.flink.table.delegation.Parser

import scala.util.{Failure, Try}

object TableUtils {

  final val MultiQuerySep = ";"

  def createTemporaryTableEnvironment(
    config: FlinkEngineConfig = FlinkEngineConfig.empty,
    flinkConfig: PropertiesType = PropertiesType.empty
  ): Try[TableEnvironment] = try {
    Try {
      // Execution, checkpointing and chaining settings go on the stream environment before the
      // table environment wraps it; the config is then applied once more to the created table
      // environment.
      StreamExecutionEnvironment.getExecutionEnvironment
        .tap(config.applyExecutionEnvironmentConfig(_, flinkConfig)) // config env with options from job properties
        .tap(config.applyCheckpointingConfig)
        .tap(env => if (!config.isOperatorChained) env.disableOperatorChaining())
        .pipe(StreamTableEnvironment.create)
        .tap(config.applyExecutionEnvironmentConfig)
    }
  }
  catch {
    // Wraps throwables that the inner Try does not capture.
    case ex: Throwable => Failure(new RuntimeException(ex))
  }

  /** Split sql statement by ";" without surrounding "'" */
  def splitSqlStatements(sql: String): Array[String] = {
    // The lookahead splits only where an even number of quotes follows, so semicolons inside
    // quoted literals stay put: "select ';'; select 1" gives "select ';'" and "select 1".
    sql.split(s"$MultiQuerySep(?=(?:[^']*'[^']*')*[^']*$$)", -1)
      .map(_.trim)
      .filter(_.nonEmpty)
  }

  def combineSqlStatements(statements: Array[String]): String = {
    // Array("a", "b") yields "a;\n\nb;"; an empty array yields ";".
    statements.mkString("", s"$MultiQuerySep\n\n", MultiQuerySep)
  }

  def getParser: TableEnvironment => Parser = {
    case environment: TableEnvironmentImpl => environment.getParser
    case _ => throw new RuntimeException("Failed to get Flink SQL parser: cannot instantiate TableEnvImpl")
  }

  /** for "a, b, c" returns Array("a", "b", "c") */
  def tokenizeColumnNames(str: String): Array[String] = str.trim.split("\\s*,\\s*").filter(_.nonEmpty)

}
