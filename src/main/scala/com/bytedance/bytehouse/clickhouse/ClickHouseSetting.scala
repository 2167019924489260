/*
 * Models ClickHouse settings as key/value objects that render as 'key = value' SQL text. Raw holds
 * free-form pairs parsed from strings, BooleanSetting gives each key Enable/Disable objects valued
 * 1/0, and StringSetting single-quotes its value.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.commons._

import com.bytedance.bytehouse.commons.SettingLike

abstract class ClickHouseSetting[T](override val key: String) extends SettingLike[T] {
  def toSqlString: String = s"$key = $value"
}

object ClickHouseSetting extends Serializable {

  final case class Raw(override val key: String,
                       override val value: String) extends ClickHouseSetting[String](key)

  object Raw {
    def apply(s: String): Raw = {
      // Needs exactly two parts. 'max_threads = 8' gives Raw('max_threads', '8'), while 'a=b=c' or
      // 'a =' fails the require.
      val parts = s.split("\\s*=\\s*")
      require(parts.length == 2, s"Invalid setting of ClickHouse: $s")
      new Raw(parts(0).trim, parts(1).trim)
    }
  }

  abstract class BooleanSetting(val key: String) {
    final def by(flag: Boolean): ClickHouseSetting[Int] = if (flag) Enable else Disable

    case object Enable extends ClickHouseSetting[Int](key) {
      override val value: Int = 1
    }

    case object Disable extends ClickHouseSetting[Int](key) {
      override val value: Int = 0
    }
  }

  abstract class StringSetting(key: String) extends ClickHouseSetting[String](key) {
    override def toSqlString: String = s"$key = ${value.singleQuoted}"
  }

  /**
   * A value holding a comma is split apart, so its pieces fail in Raw.
   */
  def parse(settings: String): Array[ClickHouseSetting.Raw] = {
    settings
      .split("\\s*,\\s*")
      .filter(_.nonBlank)
      .map(ClickHouseSetting.Raw(_))
  }
}
