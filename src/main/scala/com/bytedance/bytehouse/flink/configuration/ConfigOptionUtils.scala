/*
 * Builds Flink ConfigOption values from Scala-friendly arguments. Each public helper starts a
 * typed builder for the key and hands it to typedOption with an optional default and description.
 * Scala defaults such as Duration, Boolean and Map are converted to their Java forms first, so
 * they match the builder's type. Passing no default gives an option without a default value.
 */
package com.bytedance.bytehouse.flink.configuration

import java.time.{Duration => JDuration}
import java.lang.{Boolean => JBoolean, Long => JLong}
import com.bytedance.bytehouse.commons.DurationOps
import org.apache.flink.configuration.{ConfigOption, ConfigOptions}

object ConfigOptionUtils {
  import scala.collection.JavaConverters._
  import scala.concurrent.duration.Duration

  def stringOption(
                    key: String,
                    defaultValue: Option[String] = None,
                    description: Option[String] = None
                  ): ConfigOption[String] = {
    // Default and description are both optional; with neither, the option has only a key and a
    // type.
    typedOption(ConfigOptions.key(key).stringType, defaultValue, description)
  }

  def intOption(
                 key: String,
                 defaultValue: Option[Integer] = None,
                 description: Option[String] = None
               ): ConfigOption[Integer] = {
    typedOption(ConfigOptions.key(key).intType, defaultValue, description)
  }

  def longOption(
                  key: String,
                  defaultValue: Option[JLong] = None,
                  description: Option[String] = None
                ): ConfigOption[JLong] = {
    typedOption(ConfigOptions.key(key).longType(), defaultValue, description)
  }

  def durationOption(
                      key: String,
                      defaultValue: Option[Duration] = None,
                      description: Option[String] = None
                    ): ConfigOption[JDuration] = {
    // asJava from the imported DurationOps converts the default to the java.time.Duration type the
    // builder expects.
    typedOption(ConfigOptions.key(key).durationType(), defaultValue.map(_.asJava), description)
  }

  def booleanOption(
                     key: String,
                     defaultValue: Option[Boolean] = None,
                     description: Option[String] = None
                   ): ConfigOption[JBoolean] = {
    // Boolean.box turns the Scala Boolean into the java.lang.Boolean the builder expects.
    typedOption(ConfigOptions.key(key).booleanType(), defaultValue.map(Boolean.box), description)
  }

  def mapOption(
                 key: String,
                 defaultValue: Option[Map[String, String]] = None,
                 description: Option[String] = None
               ): ConfigOption[java.util.Map[String, String]] = {
    // asJava from JavaConverters wraps the Scala map as a java.util.Map for mapType.
    typedOption(ConfigOptions.key(key).mapType(), defaultValue.map(_.asJava), description)
  }

  private def typedOption[T](
                              builder: ConfigOptions.TypedConfigOptionBuilder[T],
                              defaultValue: Option[T],
                              description: Option[String]
                            ): ConfigOption[T] = {
    // None yields noDefaultValue(); Some(v) passes v to defaultValue, so Some(5) gives an option
    // that defaults to 5.
    val configOption = defaultValue.fold(builder.noDefaultValue())(builder.defaultValue)
    // withDescription returns a new option instead of changing this one
    description.fold(configOption)(configOption.withDescription)
  }
}
