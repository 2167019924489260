/*
 * Parses a textual sink mode into a SinkMode that decides which Flink RowKinds a sink accepts.
 * SinkMode.apply trims the option, tries each variant's case-insensitive Pattern in turn, and for
 * the upsert variants resolves the schema's primary key into field getters. Callers then either
 * ask the mode through isSupported, or put an implicit SinkMode in scope and write
 * rowKind.isSupported through RowKindOps. isUpsert separates the key-bearing UpsertLike variants
 * from Insert and DeleteOnly.
 */
package com.bytedance.bytehouse.flink.table

import com.bytedance.bytehouse.commons.AdtUtils.TypeNameUpperCase
import com.bytedance.bytehouse.commons.Implicits.JavaOptionalOps
import com.bytedance.bytehouse.flink.table.data.RowDataUtils.createFieldGetter
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData.FieldGetter
import org.apache.flink.types.RowKind
import org.apache.flink.types.RowKind.{DELETE, INSERT, UPDATE_AFTER, UPDATE_BEFORE}
import org.apache.logging.log4j.LogManager

object RowKindUtils {

  /**
   * Usable only where an implicit SinkMode is in scope; the lazy val runs the check at most once
   * per wrapper instance.
   */
  implicit class RowKindOps(rowKind: RowKind)(implicit sinkMode: SinkMode) {
    lazy val isSupported: Boolean = sinkMode.isSupported(rowKind)
  }

  sealed trait SinkMode extends TypeNameUpperCase with Product with Serializable {
    def supportedRowKinds: Set[RowKind]

    /**
     * Set apply is a membership test, so for example Insert answers false for DELETE.
     */
    def isSupported(rowKind: RowKind): Boolean = supportedRowKinds(rowKind)
  }

  object SinkMode extends Serializable {

    /**
     * Transient and lazy so the logger is not serialized with SinkMode and is rebuilt on first use
     * after deserialization.
     */
    @transient private lazy val log = LogManager.getLogger(getClass)

    /**
     * @param mode   Case Insensitive. For example, `DELETE_ONLY` `DELETE-ONLY` and `delete only` all mean [[DeleteOnly]]
     * @param schema [[ResolvedSchema]]
     * @return [[SinkMode]]
     */
    def apply(mode: String, schema: ResolvedSchema): SinkMode = mode.trim match {
      // A Regex extractor with no groups must match the whole trimmed string, so "upsert_all"
      // fails Upsert.Pattern and only reaches UpsertAll; separators are optional, so "UpsertAll"
      // and "upsert all" match too.
      case Insert.Pattern()                 => Insert
      case DeleteOnly.Pattern()             => DeleteOnly
      case Upsert.Pattern()                 => Upsert(schema)
      case UpsertNoDelete.Pattern()         => UpsertNoDelete(schema)
      case UpsertAll.Pattern()              => UpsertAll(schema)
      case UpsertAllNoDelete.Pattern()      => UpsertAllNoDelete(schema)
      case UpsertWithDeleteToNull.Pattern() => UpsertWithDeleteToNull(schema)
      // The message shows the input as given, before trimming.
      case _                                => throw new IllegalArgumentException(s"Illegal SinkMode: $mode")
    }

    def isUpsert(sinkMode: SinkMode): Boolean = sinkMode match {
      // True for each of the five UpsertLike variants; Insert and DeleteOnly fall through to
      // false.
      case _: UpsertLike => true
      case _             => false
    }

    /**
     * Getters follow the primary key's column order, not schema order: with columns (a, b, c) and
     * key (c, a) the getters read indexes 2 and 0. mode only appears in the error message.
     */
    private def createPrimaryKeyGetters(schema: ResolvedSchema, mode: String): Array[FieldGetter] = {
      import scala.collection.JavaConverters._
      schema.getPrimaryKey.asScala match {
        // Every upsert variant requires a declared primary key, so building one from a keyless
        // schema fails here.
        case None => throw new IllegalArgumentException(s"Missing primary key for $mode in schema definition")
        case Some(primaryKey) =>
          val primaryColumns = primaryKey.getColumns.asScala
          log.info(s"Primary Keys: ${primaryColumns.mkString(", ")}")
          val fieldNames = schema.getColumnNames
          val fieldTypes = schema.getColumnDataTypes
          primaryColumns.map(fieldNames.indexOf(_)).map { i =>
            createFieldGetter(fieldTypes.get(i).getLogicalType, i)
          }.toArray
      }
    }

    /**
     * Base for every mode that identifies rows by key; primaryKeyGetters hold one getter per key
     * column, in key order.
     */
    abstract class UpsertLike(val primaryKeyGetters: Array[FieldGetter]) extends SinkMode

    case object Insert extends SinkMode {
      override val supportedRowKinds: Set[RowKind] = Set(INSERT)
      override def toString:          String      = name
      val name:                       String      = "INSERT"
      val Pattern:                    scala.util.matching.Regex = """(?i)INSERT\b""".r
    }

    case object DeleteOnly extends SinkMode {
      override val supportedRowKinds: Set[RowKind] = Set(DELETE)
      override def toString:          String      = name
      val name:                       String      = "DELETE_ONLY"
      val Pattern:                    scala.util.matching.Regex = """(?i)DELETE[_\-\s]?ONLY\b""".r
    }

    final case class Upsert(override val primaryKeyGetters: Array[FieldGetter])
      extends UpsertLike(primaryKeyGetters) {
      override val supportedRowKinds: Set[RowKind] = Set(INSERT, DELETE, UPDATE_AFTER)
      override def toString:          String      = Upsert.name
    }

    object Upsert {
      val name:  String = "UPSERT"
      val Pattern: scala.util.matching.Regex = """(?i)UPSERT\b""".r
      def apply(schema: ResolvedSchema): Upsert = new Upsert(createPrimaryKeyGetters(schema, name))
    }

    final case class UpsertNoDelete(override val primaryKeyGetters: Array[FieldGetter])
      extends UpsertLike(primaryKeyGetters) {
      override val supportedRowKinds: Set[RowKind] = Set(INSERT, UPDATE_AFTER)

      override def toString: String = UpsertNoDelete.name
    }

    object UpsertNoDelete {
      val name:  String = "UPSERT_NO_DELETE"
      val Pattern: scala.util.matching.Regex = """(?i)UPSERT[_\-\s]?NO[_\-\s]?DELETE\b""".r
      def apply(schema: ResolvedSchema): UpsertNoDelete = new UpsertNoDelete(createPrimaryKeyGetters(schema, name))
    }

    final case class UpsertAll(override val primaryKeyGetters: Array[FieldGetter])
      extends UpsertLike(primaryKeyGetters) {
      /**
       * The only mode that accepts all four row kinds, including UPDATE_BEFORE.
       */
      override val supportedRowKinds: Set[RowKind] = Set(INSERT, DELETE, UPDATE_BEFORE, UPDATE_AFTER)

      override def toString:          String      = UpsertAll.name
    }

    object UpsertAll {
      val name:  String = "UPSERT_ALL"
      val Pattern: scala.util.matching.Regex = """(?i)UPSERT[_\-\s]?ALL\b""".r
      def apply(schema: ResolvedSchema): UpsertAll = new UpsertAll(createPrimaryKeyGetters(schema, name))
    }

    final case class UpsertAllNoDelete(override val primaryKeyGetters: Array[FieldGetter])
      extends UpsertLike(primaryKeyGetters) {
      /**
       * Like UpsertAll but rejects DELETE.
       */
      override val supportedRowKinds: Set[RowKind] = Set(INSERT, UPDATE_BEFORE, UPDATE_AFTER)

      override def toString: String = UpsertAllNoDelete.name
    }

    object UpsertAllNoDelete {
      val name:  String = "UPSERT_ALL_NO_DELETE"
      /**
       * Because matching is whole-string, "UPSERT_ALL_NO_DELETE" cannot be taken by UpsertAll,
       * whose pattern would leave "_NO_DELETE" unmatched.
       */
      val Pattern: scala.util.matching.Regex = """(?i)UPSERT[_\-\s]?ALL[_\-\s]?NO[_\-\s]?DELETE\b""".r
      def apply(schema: ResolvedSchema): UpsertAllNoDelete = new UpsertAllNoDelete(
        createPrimaryKeyGetters(schema, name)
      )
    }

    final case class UpsertWithDeleteToNull(override val primaryKeyGetters: Array[FieldGetter])
      extends UpsertLike(primaryKeyGetters) {
      /**
       * Accepts the same row kinds as Upsert; only its type and name differ in this code.
       */
      override val supportedRowKinds: Set[RowKind] = Set(INSERT, UPDATE_AFTER, DELETE)
      override def toString: String = UpsertWithDeleteToNull.name
    }

    object UpsertWithDeleteToNull {
      val name:  String = "UPSERT_WITH_DELETE_TO_NULL"
      val Pattern: scala.util.matching.Regex = """(?i)UPSERT[_\-\s]?WITH[_\-\s]?DELETE[_\-\s]?TO[_\-\s]?NULL\b""".r
      def apply(schema: ResolvedSchema): UpsertWithDeleteToNull = new UpsertWithDeleteToNull(
        createPrimaryKeyGetters(schema, name)
      )
    }

  }
}
