/*
 * Log4j helpers: turn a level name into a Level, render a collection capped at a given count with
 * a tally of the rest, and log environment variables through an implicit extension on Logger.
 */
package com.bytedance.bytehouse.commons

import org.apache.logging.log4j.{Level, Logger}

object LoggingUtils {

  /**
   * The name is trimmed and upper-cased before matching, so " warn " gives WARN; any other name,
   * such as "ALL", throws.
   */
  def logLevelForName(lvlName: String): Level = lvlName.trim.toUpperCase match {
    case "FATAL"    => Level.FATAL
    case "ERROR"    => Level.ERROR
    case "WARN"     => Level.WARN
    case "INFO"     => Level.INFO
    case "DEBUG"    => Level.DEBUG
    case "TRACE"    => Level.TRACE
    case _          => throw new IllegalArgumentException("Unsupported log level name: " + lvlName)
  }

  def summarizeExcess[A](items: Iterable[A], maxDisplayed: Int): String =
    summarizeExcess(items, maxDisplayed, "[", ", ", "]")

  def summarizeExcess[A](items: Iterable[A], maxDisplayed: Int, start: String, sep: String, end: String): String = {
    val displayedItems      = items.take(maxDisplayed)
    val remainingCount      = items.size - maxDisplayed
    // For List(1, 2, 3, 4, 5) with maxDisplayed 2 this gives "[1, 2, ... (3 more)]"; when nothing
    // is cut off the suffix is empty.
    val summarizedRemaining = if (remainingCount > 0) sep + "... (" + remainingCount + " more)" else ""
    displayedItems.mkString(start, sep, summarizedRemaining + end)
  }

  final implicit class LoggerOps(private val logger: Logger) extends AnyVal {

    /** Log environment variables and their value or whether it's not found. */
    def env(envVariables: EnvVar*)(implicit logLevel: Level): Unit = {
      // Each variable is logged at the caller's implicit Level, whether or not it is found.
      for (envVar <- envVariables) {
        envVar.get match {
          case Some(value) =>
            logger.atLevel(logLevel).log(s"Detected environment variable: ${envVar.name}='$value'")
          case None =>
            logger.atLevel(logLevel).log(s"Environment variable not found: ${envVar.name}")
        }
      }
    }

  }
}
