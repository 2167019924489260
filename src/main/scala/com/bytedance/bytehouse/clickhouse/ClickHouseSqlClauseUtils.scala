package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.cnch.CnchSettings
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema

import scala.util.Try

/**
  * Common clause settings used in ClickHouse SQL statements, such as CREATE TABLE.
  * It provides both type notation and useful methods for manipulating and customizing SQL statements if required.
  */
object ClickHouseSqlClauseUtils {
  sealed trait ClauseSetting extends Serializable {
    protected val clauseName: String
  }

  sealed abstract class GenericClauseSetting(protected val clauseName: String) extends ClauseSetting {
    def toClause: String
  }

  sealed abstract class SchemaBasedClauseSetting(protected val clauseName: String) extends ClauseSetting {
    def toClause(implicit schema: BasicTableSchema): String
  }

  /**
   * The self-type limits this trait to SchemaBasedClauseSetting, which provides clauseName and the
   * schema-taking toClause that constructClause serves.
   */
  sealed trait ClauseKeyedByColumnNames {
    self: SchemaBasedClauseSetting =>

    // Each clause has an ordered sequence of keys, despite optional, stored internally as expressions (possibly wrapped in back quotes).
    val key: Seq[String]

    // Some clauses have default value, such as 'tuple()' for ORDER BY. Others are 'None' by default (hence optional).
    protected val clauseDefaultSetting: Option[String]

    /**
      * Returns raw column names without back quotes.
      */
    def rawKey: Seq[String] = key.map(_.removeBackQuotesIfExists())

    /**
      * Predicate indicating whether any key was specified for this clause.
      */
    def isNil: Boolean = key.isEmpty

    final protected def constructClause()(implicit schema: BasicTableSchema): String = {
      // The check runs even for an empty key, where it passes trivially. Each operand must match a
      // schema column either as written or in back-quoted form; otherwise this throws
      // IllegalArgumentException before any text is built.
      require(
        // A valid ClickHouse expression may contain one or more identifiers (i.e. column names),
        // possibly wrapped in back quotes if it contains special characters. The column names in each
        // valid expression should match the names defined in table schema **strictly**.
        key
          .map(ClickHouseExprUtils.getOperands)
          .forall(
            _.forall(
              colName => schema.contains(colName) || schema.contains(colName.backQuotedIfNot)
            )
          ),
        s"One or more column names are illegal for clause '$clauseName'"
      )

      // An empty key falls back to the clause default, and with no default the clause is omitted
      // as "". One key is emitted bare, and several are wrapped in parentheses: for keys a and b
      // the result is "ORDER BY (a, b)" after quoting, while a alone gives "ORDER BY a".
      Option(key.map(ClickHouseExprUtils.backQuoteOperands))
        .filter(_.nonEmpty)
        .map(quotedNames => {
          if (quotedNames.size > 1) {
            quotedNames.mkString("(", ", ", ")")
          } else {
            quotedNames.head
          }
        })
        .orElse(clauseDefaultSetting)
        .map(x => s"$clauseName $x")
        .getOrElse("")
    }
  }

  /**
    * Clause configuration keyed by one or more column names (identifiers), such as ORDER BY and PARTITION BY.
    *
    * @see com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.WhereClauseSetting
    * @see com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.LimitClauseSetting
    * @tparam T Self type to be returned by helper functions.
    */
  sealed abstract class ClauseKeyedByColumnNamesSetting[+T <: ClauseKeyedByColumnNamesSetting[T]](
      protected override val clauseName: String
  ) extends SchemaBasedClauseSetting(clauseName) with ClauseKeyedByColumnNames {

    override def toClause(implicit schema: BasicTableSchema): String = constructClause()

    /**
      * Returns a copy of this instance of type T with the other key.
      *
      * @param otherKey Key to be used by the copy.
      * @return A copy of this instance with the other key.
      */
    protected def copyWith(otherKey: Seq[String]): T

    /**
      * Keeps key expressions whose operands all satisfy a predicate.
      *
      * @param p Predicate.
      * @return A new instance of this class filtered by a predicate.
      */
    final def filter(p: String => Boolean): T = copyWith(key.filter(x => ClickHouseExprUtils.getOperands(x).forall(p)))
  }

  /**
    * ORDER BY clause for MergeTree family of engines in ClickHouse.
    *
    * @param key Sequence of keys defined in this clause.
    * @param defaultByTuple When key sequence is not defined (i.e. empty), serializing this instance produces
    *                       an explicit clause:
    *                       <pre>
    *                         <code>ORDER BY tuple()</code>
    *                       </pre>
    */
  final case class OrderByClauseSetting(
      override val key: Seq[String],
      defaultByTuple: Boolean = true
  ) extends ClauseKeyedByColumnNamesSetting[OrderByClauseSetting]("ORDER BY") {

    /**
     * The default is present only when defaultByTuple is true.
     */
    override protected val clauseDefaultSetting: Option[String] = Some("tuple()").filter(_ => defaultByTuple)

    override protected def copyWith(otherKey: Seq[String]): OrderByClauseSetting = {
      copy(key = otherKey)
    }
  }

  object OrderByClauseSetting {
    /**
     * Inside these companions, Nil names the empty setting and shadows scala.Nil, so the empty
     * list must be written scala.Nil.
     */
    final val Nil              = OrderByClauseSetting(scala.Nil)
    /**
     * This gives an empty ORDER BY that renders as "", whereas Nil renders as "ORDER BY tuple()".
     */
    final val NilWithoutDefault = OrderByClauseSetting(scala.Nil, defaultByTuple = false)

    def of(key: String*): OrderByClauseSetting = OrderByClauseSetting(key.toSeq)

    def fromString(str: String): OrderByClauseSetting = of(processColumnedClauses(str): _*)
  }

  final case class PartitionByClauseSetting(
      override val key: Seq[String]
  ) extends ClauseKeyedByColumnNamesSetting[PartitionByClauseSetting]("PARTITION BY") {

    override protected val clauseDefaultSetting: None.type = None

    override protected def copyWith(otherKey: Seq[String]): PartitionByClauseSetting = copy(otherKey)
  }

  object PartitionByClauseSetting {
    final val Nil: PartitionByClauseSetting = PartitionByClauseSetting(scala.Nil)

    def of(key: String*): PartitionByClauseSetting = PartitionByClauseSetting(key.toSeq)

    def fromString(str: String): PartitionByClauseSetting = of(processColumnedClauses(str): _*)
  }

  final case class PrimaryKeyClauseSetting(
      override val key: Seq[String]
  ) extends ClauseKeyedByColumnNamesSetting[PrimaryKeyClauseSetting]("PRIMARY KEY") {

    override protected val clauseDefaultSetting: None.type = None

    override protected def copyWith(otherKey: Seq[String]): PrimaryKeyClauseSetting = copy(otherKey)
  }

  object PrimaryKeyClauseSetting {
    final val Nil: PrimaryKeyClauseSetting = PrimaryKeyClauseSetting(scala.Nil)

    def of(key: String*): PrimaryKeyClauseSetting = PrimaryKeyClauseSetting(key.toSeq)

    def fromString(str: String): PrimaryKeyClauseSetting = of(processColumnedClauses(str): _*)
  }

  final case class SampleByClauseSetting(
      key: Seq[String]
  ) extends ClauseKeyedByColumnNamesSetting[SampleByClauseSetting]("SAMPLE BY") {

    override protected val clauseDefaultSetting: None.type = None

    override protected def copyWith(otherKey: Seq[String]): SampleByClauseSetting = copy(otherKey)
  }

  object SampleByClauseSetting {
    final val Nil: SampleByClauseSetting = SampleByClauseSetting(scala.Nil)

    def of(key: String*): SampleByClauseSetting = SampleByClauseSetting(key.toSeq)

    def fromString(str: String): SampleByClauseSetting = of(processColumnedClauses(str): _*)
  }

  final case class UniqueKeyClauseSetting(
      key: Seq[String]
  ) extends ClauseKeyedByColumnNamesSetting[UniqueKeyClauseSetting]("UNIQUE KEY") {

    override protected val clauseDefaultSetting: None.type = None

    override protected def copyWith(otherKey: Seq[String]): UniqueKeyClauseSetting = copy(otherKey)
  }

  object UniqueKeyClauseSetting {
    final val Nil: UniqueKeyClauseSetting = UniqueKeyClauseSetting(scala.Nil)

    def of(key: String*): UniqueKeyClauseSetting = UniqueKeyClauseSetting(key.toSeq)

    def fromString(str: String): UniqueKeyClauseSetting = of(processColumnedClauses(str): _*)
  }

  final case class ClusterByClauseSetting(
      numBuckets: Int,
      key: Seq[String]
  ) extends ClauseKeyedByColumnNamesSetting[ClusterByClauseSetting]("CLUSTER BY") {

    override protected val clauseDefaultSetting: None.type = None

    /**
      * Refines the base `toClause` method as CLUSTER BY clause also specifies number of buckets (required).
      *
      * @param schema Basic table schema.
      * @return A syntactically valid CLUSTER BY clause with buckets if instance is not [[Nil]]; an empty string otherwise.
      */
    override def toClause(implicit schema: BasicTableSchema): String = {
      // The bucket count is checked only when a clause is produced. That lets Nil, which has 0
      // buckets, or a key emptied by filter, render as "" instead of failing. For example, of(8,
      // "a") gives "CLUSTER BY a INTO 8 BUCKETS" after quoting.
      Option(constructClause())
        .filter(_.nonEmpty)
        .map(clusterBy => {
          require(numBuckets > 0, s"At least 1 bucket is required for clause '$clauseName'")
          s"$clusterBy INTO $numBuckets BUCKETS"
        })
        .getOrElse("")
    }

    override protected def copyWith(otherKey: Seq[String]): ClusterByClauseSetting = {
      copy(key = otherKey)
    }
  }

  object ClusterByClauseSetting {
    /**
     * A bucket count of 0 is allowed here because an empty key makes toClause return "" before the
     * bucket check runs.
     */
    final val Nil: ClusterByClauseSetting = ClusterByClauseSetting(0, scala.Nil)

    /**
     * The regex must match the whole string, and the greedy payload group takes everything before
     * the last "INTO n BUCKETS". A digit string too large for Int fails in toInt.
     */
    private final val CaptureNumBuckets = "(.*) INTO (\\d+) BUCKETS".r

    def of(numBuckets: Int, key: String*): ClusterByClauseSetting = ClusterByClauseSetting(numBuckets, key.toSeq)

    def fromString(str: String): ClusterByClauseSetting = {
      // Blank input and "()" give Nil without needing an INTO suffix.
      if (isClauseEmpty(str)) {
        Nil
      } else {
        Try {
          // pre-condition: capture num buckets and payload first, then process
          val CaptureNumBuckets(payload, numBuckets) = str
          of(numBuckets.toInt, processColumnedClauses(payload): _*)
        }.getOrElseThrow(ex => new IllegalArgumentException(s"Failed to parse CLUSTER BY clause from string", ex))
      }
    }
  }

  final case class SettingsClauseSetting(
      settings: TraversableOnce[ClickHouseSetting[_]]
  ) extends GenericClauseSetting("SETTINGS") {

    /**
      * Joins two sets of settings, de-duplicating by setting keys.
      *
      * @param that Another [[SettingsClauseSetting]].
      * @return A new set of settings containing all keys from both sides' sets combined,
      *         and values from the RHS (i.e. `that`) where settings key are the same.
      */
    def ++(that: SettingsClauseSetting): SettingsClauseSetting = this ++ that.settings

    /**
     * When a key appears on both sides, the entry from that wins because it is added to the map
     * last. The map does not keep order, and toClausePayload sorts by key.
     */
    def ++(that: TraversableOnce[ClickHouseSetting[_]]): SettingsClauseSetting = {
      SettingsClauseSetting(
        that
          .foldLeft(
            // Map doesn't necessarily preserve insertion order
            this.settings
              .map(e => e.key -> e)
              .toMap
          )(
            (acc, x) => acc + (x.key -> x)
          )
          .values
      )
    }

    /**
     * Sorting by key gives the same output however the settings were ordered or merged. An empty
     * set yields "", so toClause omits the clause.
     */
    def toClausePayload: String = {
      settings.toSeq
        // Stable order for unit testing
        .sortBy(_.key)
        .map(_.toSqlString)
        .pipe(xs => {
          if (xs.nonEmpty) xs.mkString(", ") else ""
        })
    }

    override def toClause: String = {
      toClausePayload.pipe(payload => {
        if (payload.isEmpty) "" else s"$clauseName $payload"
      })
    }
  }

  object SettingsClauseSetting {
    final val Nil: SettingsClauseSetting = apply(Seq.empty)

    /**
     * The key and value must be separated by exactly " = ", and the value may only hold digits,
     * possibly none. Any entry that does not match fails the pattern.
     */
    private final val CaptureSettingKeyValues = "(.*) = (\\d*)".r
    private final val ValidCreateTableSettings = Set(CnchSettings.BuildAbIndex.key)

    def of(settings: ClickHouseSetting[_]*): SettingsClauseSetting = SettingsClauseSetting(settings.toSeq)

    /**
     * Any failure discards every setting and returns Nil; no exception reaches the caller. This
     * covers a malformed entry or a BuildAbIndex value other than 0 or 1. Keys outside
     * ValidCreateTableSettings are dropped before mapping, so they never raise an error.
     */
    def fromString(str: String): SettingsClauseSetting = {
      Try {
        str.split(",")
            .map{x => {
              val CaptureSettingKeyValues(key, value) = x.trimExtraWhitespace;
              (key, value)
            }}.filter(x => ValidCreateTableSettings.contains(x._1))
            // todo in need, construct inner setting from string
            .map(kv => mapToSettings(kv._1, kv._2))
            .pipe(of(_: _*))
      }.getOrElse(SettingsClauseSetting.Nil)
    }

    /**
     * Because of the filter in fromString, BuildAbIndex is the only key that reaches this method,
     * so the else branch is a guard.
     */
    private def mapToSettings(key: String, value: String): ClickHouseSetting[_] = {
      if (CnchSettings.BuildAbIndex.key == key) {
        value match {
          case "1" => CnchSettings.BuildAbIndex.Enable;
          case "0" => CnchSettings.BuildAbIndex.Disable;
          case _ => throw new IllegalArgumentException(s"Unknown value (not 0 or 1) for ${CnchSettings.BuildAbIndex.key}")
        }
      } else {
        throw new IllegalArgumentException(s"Received invalid setting clause");
      }
    }
  }

  /**
    * This class encapsulates the settings related to all clauses used in a CREATE TABLE statement.
    */
  final case class CreateTableClauseSettings(
      orderBy: OrderByClauseSetting = OrderByClauseSetting.Nil,
      partitionBy: PartitionByClauseSetting = PartitionByClauseSetting.Nil,
      primaryKey: PrimaryKeyClauseSetting = PrimaryKeyClauseSetting.Nil,
      sampleBy: SampleByClauseSetting = SampleByClauseSetting.Nil,
      uniqueKey: UniqueKeyClauseSetting = UniqueKeyClauseSetting.Nil,
      clusterBy: ClusterByClauseSetting = ClusterByClauseSetting.Nil,
      settings: SettingsClauseSetting = SettingsClauseSetting.Nil
  ) {

    /**
      * Returns all clauses above as a syntactically valid and consistent accumulated string.
      *
      * @param schema Basic table schema.
      * @return A string that contains all clauses.
      */
    def toClauses(implicit schema: BasicTableSchema): String = {
      // Each clause sits on its own line in this fixed order. Clauses that render as "" leave
      // blank lines, which blankLinesRemoved drops.
      s"""${orderBy.toClause}
         |${partitionBy.toClause}
         |${primaryKey.toClause}
         |${sampleBy.toClause}
         |${uniqueKey.toClause}
         |${clusterBy.toClause}
         |${settings.toClause}
         |""".stripMargin.blankLinesRemoved.trimExtraWhitespace
    }

    /**
      * Filters out column names that are not present in the given column names.
      *
      * @param includingColumnNames Remaining column names after skipping indices.
      * @return An instance of [[CreateTableClauseSettings]] containing valid clauses w.r.t. column names.
      */
    def filterColumnNames(includingColumnNames: Seq[String]): CreateTableClauseSettings = {
      // The Set acts as the String => Boolean predicate. A key expression is dropped whole if any
      // of its operands is missing from the set. Settings are copied unchanged, and CLUSTER BY
      // keeps its bucket count even when its key becomes empty.
      val incColNames: Set[String] = includingColumnNames.toSet

      copy(
        orderBy = this.orderBy.filter(incColNames),
        partitionBy = this.partitionBy.filter(incColNames),
        primaryKey = this.primaryKey.filter(incColNames),
        sampleBy = this.sampleBy.filter(incColNames),
        uniqueKey = this.uniqueKey.filter(incColNames),
        clusterBy = this.clusterBy.filter(incColNames),
        settings = this.settings
      )
    }
  }

  object CreateTableClauseSettings {
    val default: CreateTableClauseSettings = CreateTableClauseSettings()
  }

  /**
    * WHERE clause.
    *
    * @param predicate Conditional expression with boolean value.
    */
  final case class WhereClauseSetting(
      predicate: String
  ) extends GenericClauseSetting("WHERE") {

    /**
     * A null or whitespace-only predicate yields "", so no bare WHERE is emitted.
     */
    override def toClause: String = {
      Option(predicate)
        .map(_.trim)
        .filter(_.nonEmpty)
        .map(x => s"$clauseName $x")
        .getOrElse("")
    }
  }

  object WhereClauseSetting {
    final val Nil: WhereClauseSetting = WhereClauseSetting("")

    /**
     * Terms are joined with single spaces, and no AND or other connective is added.
     */
    def of(terms: String*): WhereClauseSetting = WhereClauseSetting(terms.mkString(" "))
  }

  /**
    * A generic clause configuration that only accepts a single integer value, such as LIMIT, OFFSET, etc.
    */
  sealed abstract class SingleIntClauseSetting(protected val clauseName: String) extends ClauseSetting {
    val n: Int

    protected def isInRange(x: Int): Boolean

    /**
      * Stringifies instance of [[SingleIntClauseSetting]].
      *
      * For subclass instances with n in range, returns a non-blank string containing the integer value; return an empty
      * string otherwise.
      *
      * @return A syntactically valid clause with an integer value if n is in range; an empty string otherwise.
      */
    def toClause: String = {
      // Nil uses -1 to fall outside the range. Because both subclasses require x > 0, a LIMIT or
      // OFFSET of 0 is also omitted.
      Option(n)
        .filter(isInRange)
        .map(x => s"$clauseName $x")
        .getOrElse("")
    }
  }

  final case class LimitClauseSetting(override val n: Int) extends SingleIntClauseSetting("LIMIT") {
    override protected def isInRange(x: Int): Boolean = x > 0
  }

  object LimitClauseSetting {
    final val Nil = LimitClauseSetting(-1)
  }

  final case class OffsetClauseSetting(override val n: Int) extends SingleIntClauseSetting("OFFSET") {
    override protected def isInRange(x: Int): Boolean = x > 0
  }

  object OffsetClauseSetting {
    final val Nil = OffsetClauseSetting(-1)
  }

  /**
    * Processes a string clause.
    *
    * @param str A string clause.
    * @return If input is not empty, a sequence of blank-trimmed column names; an empty sequence otherwise.
    */
  private def processColumnedClauses(str: String): Seq[String] = {
    // Blank input and "()" both give an empty key, so the clause falls back to its default or is
    // omitted.
    if (isClauseEmpty(str)) {
      Nil
    } else if (ClickHouseExprUtils.containsPayload(str)) {
      // Operand payload may contain a single hard-to-model expression or multiple comma-joined expressions
      ClickHouseExprUtils.getFunctionPayload(str).split("\\s*,\\s*").map(_.trim)
    } else {
      // Input without a payload is kept as one expression.
      Seq(str.trimExtraWhitespace)
    }
  }

  /**
    * Predicate indicating whether a clause string is blank or functionally empty (i.e. "()").
    */
  private def isClauseEmpty(str: String): Boolean = !str.nonBlank || str.trimExtraWhitespace == "()"
}
