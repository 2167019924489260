/*
 * Builds reusable Flink internal-data predicates from a LogicalType, so a value can be checked
 * against a declared column type before it is used. validatorOf picks a per-type builder from the
 * type root, and the builders for ARRAY, MAP, MULTISET and ROW call validatorOf again on their
 * element, key, value or field types, so nested types yield nested closures. All type inspection
 * and getter creation happen once when the predicate is built, not on each call. The companion
 * object holds constant predicates shared by the trait.
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.commons.Implicits.AnyOps
import com.bytedance.bytehouse.flink.table.data.RowDataValidator.FieldValidator
import com.bytedance.bytehouse.flink.table.data.TypedDataValidation.alwaysFalse
import org.apache.flink.table.data.{ArrayData, DecimalData, MapData, RowData, StringData}
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical.{ArrayType, BinaryType, CharType, DecimalType, LogicalType, MapType, MultisetType, RowType, VarBinaryType, VarCharType}

trait TypedDataValidationLike {

  /**
   * Recursive types are resolved here only once per call, so callers should build a validator per
   * type and reuse it. Any root not listed, such as RAW or a structured type, falls to
   * isUnknownValid and every value is then rejected.
   */
  protected final def validatorOf(dataType: LogicalType): Any => Boolean = {
    dataType.getTypeRoot match {
      case BOOLEAN => isValidBoolean(dataType)
      case CHAR => isValidChar(dataType)
      case VARCHAR => isValidVarChar(dataType)
      case BINARY => isValidBinary(dataType)
      case VARBINARY => isValidVarBinary(dataType)
      case BIGINT => isValidBigInt(dataType)
      case INTEGER => isValidInt(dataType)
      case SMALLINT => isValidSmallInt(dataType)
      case TINYINT => isValidTinyInt(dataType)
      case DECIMAL => isValidDecimal(dataType)
      case DOUBLE => isValidDouble(dataType)
      case FLOAT => isValidFloat(dataType)
      case DATE => isValidDate(dataType)
      case TIME_WITHOUT_TIME_ZONE => isValidTime(dataType)
      case TIMESTAMP_WITHOUT_TIME_ZONE => isValidTimestamp(dataType)
      case TIMESTAMP_WITH_TIME_ZONE => isValidZonedTimestamp(dataType)
      case TIMESTAMP_WITH_LOCAL_TIME_ZONE => isValidLocalZonedTimestamp(dataType)
      case INTERVAL_YEAR_MONTH => isValidYearMonthInterval(dataType)
      case INTERVAL_DAY_TIME => isValidDayTimeInterval(dataType)
      case ARRAY => isValidArray(dataType)
      case MAP => isValidMap(dataType)
      case MULTISET => isValidMultiset(dataType)
      case ROW => isValidRow(dataType)
      case NULL => isValidNull(dataType)
      case _ => isUnknownValid
    }
  }

  protected def isValidBoolean(dataType: LogicalType): Any => Boolean = _.isValidBoolean

  /**
   * The length is an upper bound, as for VARCHAR, so CHAR(3) accepts "ab" as well as "abc"; no
   * padding is expected or applied.
   */
  protected def isValidChar(dataType: LogicalType): Any => Boolean = {
    val typeInfo = dataType.asInstanceOf[CharType]
    val requiredLength = typeInfo.getLength
    _.isValid[StringData](_.toString.length <= requiredLength)
  }

  protected def isValidVarChar(dataType: LogicalType): Any => Boolean = {
    val typeInfo = dataType.asInstanceOf[VarCharType]
    val requiredMaxLength = typeInfo.getLength
    _.isValid[StringData](_.toString.length <= requiredMaxLength)
  }

  /**
   * BINARY shares the VARBINARY check, with its fixed length used as the bound.
   */
  protected def isValidBinary(dataType: LogicalType): Any => Boolean = {
    val typeInfo = dataType.asInstanceOf[BinaryType]
    val requiredLength = typeInfo.getLength
    _.isValidVarBinary(requiredLength)
  }

  protected def isValidVarBinary(dataType: LogicalType): Any => Boolean = {
    val typeInfo = dataType.asInstanceOf[VarBinaryType]
    val requiredMaxLength = typeInfo.getLength
    _.isValidVarBinary(requiredMaxLength)
  }

  protected def isValidBigInt(dataType: LogicalType): Any => Boolean = _.isValidLong

  protected def isValidInt(dataType: LogicalType): Any => Boolean = _.isValidInt

  protected def isValidSmallInt(dataType: LogicalType): Any => Boolean = _.isValidShort

  protected def isValidTinyInt(dataType: LogicalType): Any => Boolean = _.isValidByte

  /**
   * Integer digits and scale are upper bounds and nothing is rescaled. For DECIMAL(5,2), 123.45
   * (precision 5, scale 2) and 1.5 pass, while 1.234 fails on scale 3 and 1234.5 on 4 integer digits.
   */
  protected def isValidDecimal(dataType: LogicalType): Any => Boolean = {
    val typeInfo = dataType.asInstanceOf[DecimalType]
    val precision = typeInfo.getPrecision
    val scale = typeInfo.getScale
    _.isValid[DecimalData] { x =>
      val d = x.toBigDecimal
      // Integer digits are precision minus scale, which also covers negative scales: 1E+3 has
      // precision 1 and scale -3, so 4 integer digits, and it fails DECIMAL(5,2), which allows 3.
      d.precision - d.scale <= precision - scale && d.scale <= scale
    }
  }

  protected def isValidDouble(dataType: LogicalType): Any => Boolean = _.isValidDouble

  protected def isValidFloat(dataType: LogicalType): Any => Boolean = _.isValidFloat

  /**
   * Flink stores DATE internally as an int day count, so the check is the plain int check.
   */
  protected def isValidDate(dataType: LogicalType): Any => Boolean = _.isValidInt

  /**
   * TIME and the three timestamp roots share this isConvertibleTo check; the declared precision is
   * not consulted.
   */
  protected def isValidTime(dataType: LogicalType): Any => Boolean = _.isConvertibleTo

  protected def isValidTimestamp(dataType: LogicalType): Any => Boolean = _.isConvertibleTo

  /**
   * Zoned and local-zoned timestamps reuse the plain timestamp validator, so the time zone kind is
   * not distinguished.
   */
  protected def isValidZonedTimestamp(dataType: LogicalType): Any => Boolean = isValidTimestamp(dataType)

  protected def isValidLocalZonedTimestamp(dataType: LogicalType): Any => Boolean = isValidTimestamp(dataType)

  /**
   * Year-month intervals are an int number of months and day-time intervals a long, matching
   * Flink's internal representation.
   */
  protected def isValidYearMonthInterval(dataType: LogicalType): Any => Boolean = _.isValidInt

  protected def isValidDayTimeInterval(dataType: LogicalType): Any => Boolean = _.isValidLong

  /**
   * The element getter and element validator are created once here and captured by the returned
   * closure, so nested arrays build their own inner validators up front.
   */
  protected def isValidArray(dataType: LogicalType): Any => Boolean = {
    val typeInfo = dataType.asInstanceOf[ArrayType]
    val elemType = typeInfo.getElementType
    val elemGetter = ArrayData.createElementGetter(elemType)
    val isValidElement = validatorOf(elemType)
    _.isValid[ArrayData](arr => isValidArrayData(arr, elemGetter, isValidElement))
  }

  // A null element makes the whole array invalid.
  private def isValidArrayData(arr: ArrayData, elemGetter: ArrayData.ElementGetter, isValidElem: Any => Boolean) =
    (0 until arr.size)
      .map(i => Option(elemGetter.getElementOrNull(arr, i)))
      .forall(_.exists(isValidElem))

  /**
   * Keys and values are checked as two separate arrays, so a single null key or null value rejects
   * the whole map.
   */
  protected def isValidMap(dataType: LogicalType): Any => Boolean = {
    val typeInfo = dataType.asInstanceOf[MapType]
    val keyType = typeInfo.getKeyType
    val keyGetter = ArrayData.createElementGetter(keyType)
    val isValidKey = validatorOf(keyType)
    val valueType = typeInfo.getValueType
    val valueGetter = ArrayData.createElementGetter(valueType)
    val isValidValue = validatorOf(typeInfo.getValueType)
    _.isValid[MapData](aMap =>
      isValidArrayData(aMap.keyArray, keyGetter, isValidKey) &&
      isValidArrayData(aMap.valueArray, valueGetter, isValidValue)
    )
  }

  /**
   * Flink holds a multiset as a map from element to count; only the key array is checked, so the
   * counts are not validated.
   */
  protected def isValidMultiset(dataType: LogicalType): Any => Boolean = {
    val typeInfo = dataType.asInstanceOf[MultisetType]
    val elemType = typeInfo.getElementType
    val elemGetter = ArrayData.createElementGetter(elemType)
    val isValidElement = validatorOf(elemType)
    _.isValid[MapData](aMap => isValidArrayData(aMap.keyArray, elemGetter, isValidElement))
  }

  /**
   * Field getters are bound to each field's position, so the row is read by index and field names
   * are only passed along to FieldValidator.
   */
  protected def isValidRow(dataType: LogicalType): Any => Boolean = {
    import scala.collection.JavaConverters._
    val typeInfo = dataType.asInstanceOf[RowType]
    val fieldValidators =
      typeInfo.getFields.asScala.zipWithIndex map { case (field, i) =>
        val fieldType = field.getType
        new FieldValidator(
          field.getName,
          fieldType,
          RowData.createFieldGetter(fieldType, i),
          fieldType.isNullable,
          validatorOf(fieldType)
        )
      }
    // forall stops at the first field that fails, so later fields are not read.
    _.isValid[RowData](row => fieldValidators.forall(_.validate(row)))
  }

  /**
   * The NULL type accepts only values passing isNull.
   */
  protected def isValidNull(dataType: LogicalType): Any => Boolean = _.isNull

  /**
   * Unknown type roots reject every value rather than letting it through.
   */
  protected def isUnknownValid: Any => Boolean = alwaysFalse
}

object TypedDataValidation {

  /**
   * Both constants ignore their argument, giving a fixed accept or reject predicate that can be
   * shared without allocating a new function.
   */
  val alwaysTrue: Any => Boolean = _ => true
  val alwaysFalse: Any => Boolean = _ => false
}
