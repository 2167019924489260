package com.bytedance.bytehouse.examples

import com.bytedance.bytehouse.commons.JsonUtils.Implicits.Unmarshallable
import com.bytedance.bytehouse.flink.configuration.FlinkEngineConfig
import com.bytedance.bytehouse.flink.table.TableUtils
import org.apache.flink.table.api.{ResultKind, TableEnvironment, TableResult}

import scala.io.Source
import scala.util.Using

/**
 * Does the host's part for a Flink SQL script: runs its statements in order in an in-process
 * Flink, and prints what they return (e.g. the rows of a SELECT).
 *
 * Arguments: the script file, then optionally a JSON file with the engine config
 * ([[FlinkEngineConfig]]); by default each INSERT runs to its end before the next statement.
 */
object SqlScriptExample {

  final val DefaultEngineConfig = """{"executionEnvironment": {"syncDml": true}}"""

  def tableEnvironment(engineConfigJson: String = DefaultEngineConfig): TableEnvironment =
    TableUtils.createTemporaryTableEnvironment(engineConfigJson.unmarshalledAs[FlinkEngineConfig].get).get

  def execute(tEnv: TableEnvironment, script: String): Seq[TableResult] =
    TableUtils.splitSqlStatements(script).toSeq.map(tEnv.executeSql)

  def main(args: Array[String]): Unit = {
    def read(path: String) = Using.resource(Source.fromFile(path))(_.mkString)
    val tEnv = tableEnvironment(args.lift(1).map(read).getOrElse(DefaultEngineConfig))
    execute(tEnv, read(args(0))).filter(_.getResultKind == ResultKind.SUCCESS_WITH_CONTENT).foreach(_.print())
  }
}
