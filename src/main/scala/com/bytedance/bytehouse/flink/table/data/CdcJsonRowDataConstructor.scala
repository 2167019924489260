/*
 * Turns JSON change events into Flink GenericRowData, where each field is a (name, Json) pair
 * placed into its column by name. The overrides tell the generic constructor how to read circe
 * Json: nulls, strings, Base64 binary, arrays, objects as maps, and map keys. Each construct*
 * method maps an event's before- or after-images to rows of one RowKind, and an update joins both
 * lists. Subclasses supply construct(cdcEvent) to choose among these for an event.
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.commons.Base64Utils
import com.bytedance.bytehouse.flink.table.cdc.CdcJsonEventLike
import io.circe.Json
import org.apache.flink.table.data.{ArrayData, GenericRowData, MapData, StringData}
import org.apache.flink.table.types.logical.{LogicalType, LogicalTypeRoot, RowType}

/** A [[CdcJsonEventLike]] to [[GenericRowData]] constructor.
  *
  * @param rowType The data type of this row
  */
abstract class CdcJsonRowDataConstructor[-T <: CdcJsonEventLike](rowType: RowType)
    extends GenericRowDataConstructor[
      (String, Json),
      String
    ](rowType) {

  /**
   * The column comes from the pair's name, and i is ignored; a name that is not in the row type
   * gives None.
   */
  override final protected def getFieldIndex(i: Int, x: (String, Json)): Option[Int] =
    fieldNameToIndex.get(x._1)

  override final protected def isFieldValueNull(x: (String, Json)): Boolean =
    x._2.isNull

  override final protected def getVarChar(x: (String, Json)): String =
    // Only a JSON string is accepted; a number such as 42 throws instead of becoming "42".
    x._2.asString.getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as String: $x"))

  /**
   * The value must be a JSON string that holds valid Base64; a non-string and a failed decode both
   * end in the same IllegalArgumentException.
   */
  override final protected def constructVarBinary(x: (String, Json)): Array[Byte] =
    x._2.asString
      .flatMap(Base64Utils.decodeAsBytes(_).toOption)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Binary: $x"))

  override final protected def getArrayElements(
    x: (String, Json)
  ): Either[ArrayData, Iterable[(String, Json)]] =
    // Each element is paired with an empty name so it has the same (String, Json) shape that the
    // element converters read.
    Right(
      x._2.asArray
        .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Array: $x"))
        .map("" -> _)
    )

  override final protected def getMapEntries(
    x: (String, Json)
  ): Either[MapData, Iterable[(String, (String, Json))]] =
    // JSON object keys are always strings; constructMapKey later converts them to the map's key
    // type, and each value gets an empty name.
    Right(
      x._2.asObject.map(_.toIterable).getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Map: $x")).map {
        case (key, value) => key -> ("" -> value)
      }
    )

  /**
   * The key string is parsed by the key type: "7" under INTEGER becomes Integer 7, while "x"
   * throws NumberFormatException. Roots not listed, such as BOOLEAN, throw.
   */
  override final protected def constructMapKey(keyType: LogicalType)(x: String): AnyRef =
    keyType.getTypeRoot match {
      case LogicalTypeRoot.VARCHAR => StringData.fromString(x)
      case LogicalTypeRoot.CHAR    => StringData.fromString(x)
      case LogicalTypeRoot.BIGINT  => x.toLong: java.lang.Long
      case LogicalTypeRoot.INTEGER => x.toInt: Integer
      case LogicalTypeRoot.SMALLINT => x.toShort: java.lang.Short
      case LogicalTypeRoot.TINYINT => x.toByte: java.lang.Byte
      case LogicalTypeRoot.DOUBLE  => x.toDouble: java.lang.Double
      case LogicalTypeRoot.FLOAT   => x.toFloat: java.lang.Float
      case _                       => throw new IllegalArgumentException(s"Unsupported key type of Map: $keyType")
    }

  override final protected def parseUnixTimeFunction(precision: Int): Long => Any =
    TimeDataUtils.toMillis(precision)

  def construct(cdcEvent: T): Array[GenericRowData]

  final def constructInsert(cdcEvent: T): Array[GenericRowData] =
    cdcEvent.afterChanges.map(construct(org.apache.flink.types.RowKind.INSERT, _))

  /**
   * Before-images come first, so every UPDATE_BEFORE row comes before any UPDATE_AFTER row; two
   * before-images and one after-image give three rows.
   */
  final def constructUpdate(cdcEvent: T): Array[GenericRowData] =
    constructUpdateBefore(cdcEvent) ++ constructUpdateAfter(cdcEvent)

  final def constructUpdateBefore(cdcEvent: T): Array[GenericRowData] =
    cdcEvent.beforeChanges.map(
      construct(org.apache.flink.types.RowKind.UPDATE_BEFORE, _)
    )

  final def constructUpdateAfter(cdcEvent: T): Array[GenericRowData] =
    cdcEvent.afterChanges.map(
      construct(org.apache.flink.types.RowKind.UPDATE_AFTER, _)
    )

  /**
   * Deletes are built from the before-images, one DELETE row per image.
   */
  final def constructDelete(cdcEvent: T): Array[GenericRowData] =
    cdcEvent.beforeChanges.map(construct(org.apache.flink.types.RowKind.DELETE, _))

}
