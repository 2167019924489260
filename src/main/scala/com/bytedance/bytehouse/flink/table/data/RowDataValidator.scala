/*
 * Checks Flink RowData rows field by field against declared names and types. The constructor turns
 * each type into a FieldValidator that holds a positional getter, the type's nullability and a
 * check from validatorOf. isValid runs these validators in field order, and for a bad row either
 * throws or logs a warning. BypassAll accepts every row.
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.commons.Implicits.BooleanOps
import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.commons.ValidatorLike
import com.bytedance.bytehouse.flink.table.data.RowDataValidator.FieldValidator
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalType
import org.apache.logging.log4j.LogManager

import scala.util.Try

/** RowDatas Validator */
class RowDataValidator(
  protected val fieldNames: Array[String],
  protected val fieldTypes: Array[DataType],
  protected val throwExceptionUponInvalid: Boolean,
  protected val logInvalidFieldValue: Boolean
) extends ValidatorLike[RowData]
  with TypedDataValidationLike {

  import ChainingOps._
  // Names and types are paired by index to build the validators, so arrays of unequal length fail
  // construction with an IllegalArgumentException.
  require { fieldNames.length == fieldTypes.length }

  /**
   * Transient and lazy, so the logger is not serialized with the validator and is created again on
   * first use after deserialization.
   */
  @transient
  private lazy val log = LogManager.getLogger(getClass)

  /**
   * forall stops at the first failing field, so only that field logs its own warning. The
   * row-level message is then thrown as a RuntimeException or logged, depending on
   * throwExceptionUponInvalid.
   */
  override def isValid(rowData: RowData): Boolean = {
    (fieldValidators forall { _ validate rowData }).ifFalse {
      val msg = "Invalid row detected" + (if (logInvalidFieldValue) s": ${ toString(rowData) }" else "")
      if (throwExceptionUponInvalid) {
        throw new RuntimeException(msg)
      } else {
        log warn msg
      }
    }
  }

  /**
   * Field i reads position i of the row. For example, types (INT NOT NULL, STRING) give a getter
   * at 0 that rejects null and a getter at 1 that allows it.
   */
  private val fieldValidators =
    (fieldTypes map { _.getLogicalType }).zipWithIndex map {
      case (ft: LogicalType, i: Int) =>
        new FieldValidator(
          fieldNames(i),
          ft,
          RowData.createFieldGetter(ft, i),
          ft.isNullable,
          validatorOf(ft),
          logInvalidFieldValue
        )
    }

  /**
   * Only called to render the row inside the invalid-row message, which happens only when
   * logInvalidFieldValue is set.
   */
  def toString(rowData: RowData): String = {
    rowData match {
      case rd: GenericRowData => rd.toString()
      // Other RowData implementations are copied into a GenericRowData through an external Row
      case _ => (rowRowConverter.toExternal(rowData) |> { rowRowConverter.toInternal(_) }).toString()
    }
  }

  /**
   * Built on first use from the same names and types, and left out of serialization.
   */
  @transient
  private lazy val rowRowConverter = RowDataUtils.createRowRowConverter(fieldNames, fieldTypes)
}

object RowDataValidator {

  final class FieldValidator(
    fieldName: String,
    fieldType: LogicalType,
    fieldGetter: RowData.FieldGetter,
    isNullable: Boolean,
    isValid: Any => Boolean,
    logInvalidFieldValue: Boolean = false
  ) extends Serializable {

    @transient
    private lazy val log = LogManager.getLogger(getClass)

    /**
     * Any exception from the getter or the type check is caught by Try and counts as an invalid
     * value instead of propagating.
     */
    def validate(rowData: RowData): Boolean = {
      Try {
        Option(fieldGetter getFieldOrNull rowData) match {
          case Some(fieldValue) =>
            isValid(fieldValue).ifFalse {
              log warn s"Invalid value ${
                if (logInvalidFieldValue) s"'$fieldValue' " else ""
              }of field `$fieldName`, Flink type: $fieldType"
            }
          // A null value passes only when the field's logical type is nullable.
          case None => isNullable.ifFalse {
            log warn s"Invalid null value for field '$fieldName'"
          }
        }
      } getOrElse false
    }
  }

  /**
   * Has no fields and overrides isValid to accept every row without checking or logging anything.
   */
  final val BypassAll = new RowDataValidator(Array.empty, Array.empty, false, false) {
    override def isValid(rowData: RowData): Boolean = true
  }
}
