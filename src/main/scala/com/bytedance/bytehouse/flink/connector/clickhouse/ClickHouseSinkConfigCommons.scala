/*
 * Declares the sink settings shared by ClickHouse sink configurations. A trait holds the default
 * values, and a companion object exposes them statically. A second trait builds Flink
 * ConfigOptions through ConfigOptionUtils, taking the defaults for its boolean and validation-mode
 * options from that object. Options with no natural default, such as the sink mode and the
 * provided update columns, are built with None.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.configuration.{ConfigOptionUtils, ConfigOptionsLike}
import org.apache.flink.configuration.ConfigOption

/**
 * The defaults are final vals, so no trait or object that mixes this in can override them.
 */
trait ClickHouseSinkConfigCommonDefaults {
  final val DefaultIsUpsert = false
  /**
   * Stored as the mode's id string rather than the mode value, because the matching option is a
   * string option.
   */
  final val DefaultSinkDataValidationMode: String = SinkDataValidationMode.PassiveThrow.id

  final val DefaultIsPartialUpsertIgnoreNull = false
  final val DefaultLogRecordsIn = false
  final val DefaultLogRecordsOut = false
}

/**
 * This instance lets the option definitions below read the defaults without mixing in the defaults
 * trait.
 */
object ClickHouseSinkConfigCommonDefaults extends ClickHouseSinkConfigCommonDefaults

trait ClickHouseSinkConfigCommonOptions extends ConfigOptionsLike {

  /**
   * Has no default. The description lists the accepted mode names and which RowKinds each upsert
   * variant covers; for example, upsert-no-delete covers INSERT and UPDATE_AFTER.
   */
  val sinkMode: ConfigOption[String] = ConfigOptionUtils
    .stringOption(
      key = "sink.mode",
      defaultValue = None,
      description = Some("Sink Connector Modes (Lower-Case is acceptable): insert | delete-only | upsert (INSERT+UPDATE_AFTER+DELETE) | upsert-no-delete (INSERT+UPDATE_AFTER) | upsert-all-no-delete (INSERT+UPDATE_BEFORE+UPDATE_AFTER) | upsert-all (ALL RowKind)")
    )

  /**
   * Uses java.lang.Boolean because Flink's ConfigOption is a Java generic type. Defaults to false.
   */
  val isUpsert: ConfigOption[java.lang.Boolean] = ConfigOptionUtils
    .booleanOption(
      key = "sink.enable-upsert",
      defaultValue = Some(ClickHouseSinkConfigCommonDefaults.DefaultIsUpsert),
      description = Some("enable flush to execute deletion and update apart from insert")
    )

  /**
   * Has no default. The column names arrive as a single string.
   */
  val providedUpdateColumns: ConfigOption[String] = ConfigOptionUtils
    .stringOption(
      key = "sink.partial-upsert.provided-update-columns",
      defaultValue = None,
      description = Some("additional column names to be appended to the existing update-columns list used in partial-upsert.")
    )

  val isPartialUpsertIgnoreNull: ConfigOption[java.lang.Boolean] = ConfigOptionUtils
    .booleanOption(
      key = "sink.partial-upsert-ignore-null",
      defaultValue = Some(ClickHouseSinkConfigCommonDefaults.DefaultIsPartialUpsertIgnoreNull),
      description = Some("When this parameter is set to true, a column with a null value is left unchanged during the update.")
    )

  /**
   * Defaults to the passive-throw id. stripMargin removes the leading pipe margins, so the four
   * modes read as separate lines in the description.
   */
  val sinkDataValidationMode: ConfigOption[String] = ConfigOptionUtils
    .stringOption(
      key = "sink.data-validate-mode",
      defaultValue = Some(ClickHouseSinkConfigCommonDefaults.DefaultSinkDataValidationMode),
      description = Some(
        """the mode of sink data validation:
          |* passive-reject: Validation occurs at the second flush attempt and invalid data is rejected without throwing an exception.
          |* passive-throw: Validation occurs at the second flush attempt and an exception is thrown on invalid data.
          |* proactive-reject: Validation occurs at the first flush attempt and invalid data is rejected without throwing an exception.
          |* proactive-throw: Validation occurs at the first flush attempt and an exception is thrown on invalid data.""".stripMargin)
    )

  /**
   * Both logging switches default to false, so record logging stays off unless it is enabled.
   */
  val logRecordsIn: ConfigOption[java.lang.Boolean] = ConfigOptionUtils
    .booleanOption(
      key = "sink.log-records-in",
      defaultValue = Some(ClickHouseSinkConfigCommonDefaults.DefaultLogRecordsIn),
      description = Some("Enable logging of records ingested by the sink.")
    )

  val logRecordsOut: ConfigOption[java.lang.Boolean] = ConfigOptionUtils
    .booleanOption(
      key = "sink.log-records-out",
      defaultValue = Some(ClickHouseSinkConfigCommonDefaults.DefaultLogRecordsOut),
      description = Some("Enable logging of records emitted from the sink.")
    )

}
