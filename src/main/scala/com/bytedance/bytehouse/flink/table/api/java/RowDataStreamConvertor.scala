/*
 * Turns a Flink DataStream of any element type into a DataStream of the table runtime's RowData
 * form. convert chooses a path by the stream's element class: RowData streams pass through
 * unchanged, Row streams go to fromRowStream, and other types first go through the table
 * environment to become Row streams. The table environment and its data type factory are built
 * lazily from the given execution environment when first needed, and both are transient.
 */
package com.bytedance.bytehouse.flink.table.api.java

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Implicits._
import org.apache.flink.streaming.api.datastream.DataStream
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment
import org.apache.flink.table.api.bridge.java.internal.StreamTableEnvironmentImpl
import org.apache.flink.table.catalog.DataTypeFactory
import org.apache.flink.table.data.RowData
import org.apache.flink.table.data.util.DataFormatConverters.{RowConverter, getConverterForDataType}
import org.apache.flink.table.types.utils.TypeInfoDataTypeConverter
import org.apache.flink.types.Row

final class RowDataStreamConvertor(sEnv: StreamExecutionEnvironment) {
  @transient
  lazy private val tEnv: StreamTableEnvironment = StreamTableEnvironment.create(sEnv)

  /**
   * The data type factory is taken from the catalog manager of the table environment.
   */
  @transient
  lazy private val dataTypeFactory: DataTypeFactory =
    // The catalog manager is reached through the StreamTableEnvironmentImpl class, and a failure
    // on this chain is raised as a RuntimeException that carries the underlying cause.
    tEnv.as[StreamTableEnvironmentImpl]
      .map(_.getCatalogManager)
      .map(_.getDataTypeFactory)
      .getOrElseThrow(new RuntimeException("Failed to obtain data type factory", _))

  /**
   * The test is exact class equality, so a subclass such as GenericRowData as the declared type
   * class takes the general path, not the pass-through.
   */
  def convert[A <: AnyRef](stream: DataStream[A]): DataStream[RowData] = stream.getType.getTypeClass match {
    case clazz if clazz == classOf[RowData] =>
      stream.asInstanceOf[DataStream[RowData]]
    case clazz if clazz == classOf[Row] =>
      fromRowStream(stream.asInstanceOf[DataStream[Row]])
    case _ =>
      // fromDataStream derives a table schema from the stream's type, and toDataStream turns it
      // back into Row elements for fromRowStream.
      tEnv.fromDataStream(stream)
        .|>(tEnv.toDataStream(_))
        .|>(fromRowStream(_))
  }

  private def fromRowStream(stream: DataStream[Row]): DataStream[RowData] = {
    val dataType = TypeInfoDataTypeConverter.toDataType(dataTypeFactory, stream.getType)
    // The converter is derived from the stream's own type information and must be a RowConverter.
    val rowConverter = getConverterForDataType(dataType)
      .as[RowConverter]
      .getOrElseThrow(new RuntimeException(s"Failed to obtain row convertor for '$stream'", _))
    // The converter is captured by the map function and turns each Row into RowData.
    stream.map((row: Row) => rowConverter.toInternal(row))
  }
}
