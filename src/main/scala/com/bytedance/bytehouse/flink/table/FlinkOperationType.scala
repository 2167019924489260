/*
 * Sorts Flink table operations into a sealed set of kinds, keeping the table name for CREATE TABLE
 * and sink writes, plus the options for CREATE TABLE; anything unmatched becomes Others.
 */
package com.bytedance.bytehouse.flink.table

import org.apache.flink.table.operations.ddl.{AlterOperation, CreateOperation, CreateTableOperation, DropOperation}
import org.apache.flink.table.operations.{Operation, QueryOperation, SinkModifyOperation}

import scala.collection.JavaConverters._

sealed abstract class FlinkOperationType extends Product with Serializable

object FlinkOperationType extends Serializable {

  final case class DDLCreate(tableName: String,options:Map[String,String]) extends FlinkOperationType

  case object DDLOthers extends FlinkOperationType

  final case class DML(sinkTableName: String) extends FlinkOperationType

  case object DQL extends FlinkOperationType

  case object Others extends FlinkOperationType

  def fromFlinkOp: Operation => FlinkOperationType = {
    // Must stay above the CreateOperation case, because a CreateTableOperation is also a
    // CreateOperation and would otherwise be classed as DDLOthers.
    case c: CreateTableOperation => DDLCreate.of(c)
    case _: CreateOperation
         | _: DropOperation
         | _: AlterOperation => DDLOthers
    case _: QueryOperation => DQL
    case op: SinkModifyOperation =>
      // Only the object name is kept, so sinks with one table name in different catalogs or
      // databases give equal DML values.
      DML(op.getContextResolvedTable.getIdentifier.getObjectName)
    case _ => Others
  }

  object DDLCreate{
    def of(op:CreateTableOperation):DDLCreate = {
      // Builds an immutable Scala Map from the catalog table's Java option map.
      val tableOpts = op.getCatalogTable.getOptions.asScala.toMap
      DDLCreate(op.getTableIdentifier.getObjectName,tableOpts)
    }

  }
}

/**
 * The default cause is null, through None.orNull.
 */
class UnsupportedFlinkOperationException(
                                          message: String = "Unsupported Flink Operation",
                                          cause: Throwable = None.orNull
                                        ) extends RuntimeException(message, cause)
