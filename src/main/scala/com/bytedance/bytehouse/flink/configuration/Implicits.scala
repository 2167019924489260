/*
 * Adds presence checks to a Flink ReadableConfig through an implicit value-class wrapper, and
 * every check comes down to whether getOptional returns a value for an option.
 */
package com.bytedance.bytehouse.flink.configuration

import org.apache.flink.configuration.{ConfigOption, ReadableConfig}

import scala.annotation.tailrec
import scala.language.implicitConversions

object Implicits {

  implicit final class ReadableConfigOps(private val config: ReadableConfig) extends AnyVal {

    /**
     * Checks whether the given config option is set.
     *
     * @return true for existing, otherwise false
     */
    final def contains[A](configOption: ConfigOption[A]): Boolean =
      config.getOptional(configOption).isPresent

    final def containsOneOf(configOptions: ConfigOption[_]*): Boolean =
      configOptions.exists(configOption => contains(configOption))

    /**
     * Empty input gives false; with A unset and B and C set, the scan reaches C after a prior hit
     * and returns false without looking further.
     */
    final def containsExactlyOneOf(configOptions: ConfigOption[_]*): Boolean = {
      // stops as soon as a second set option is found
      @tailrec
      def check(options: Seq[ConfigOption[_]], isPrevFound: Boolean): Boolean =
        if (options.isEmpty) isPrevFound
        else {
          val isCurrFound = contains(options.head)
          if (isPrevFound && isCurrFound) false
          else check(options.tail, isPrevFound || isCurrFound)
        }

      check(configOptions, isPrevFound = false)
    }

    final def coexistOrNone[A, B](a: ConfigOption[A], b: ConfigOption[B]): Boolean =
      // True when both options are set or neither is.
      !(contains(a) ^ contains(b))

  }

}
