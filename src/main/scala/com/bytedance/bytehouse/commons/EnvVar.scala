package com.bytedance.bytehouse.commons

/**
 * An environment variable, looked up by its name first and then by its aliases in order.
 */
final case class EnvVar(name: String, aliases: String*) {

  def apply(): Option[String] = get

  def get: Option[String] = {
    def attempt(names: Seq[String]): Option[String] = names.headOption match {
      case None => None
      case Some(envVar) => sys.env.get(envVar) match {
        case value if value.isDefined => value
        case None => attempt(names.tail)
      }
    }

    // The primary name wins. Aliases are tried only if it is unset, and the first alias that is
    // set is used.
    sys.env.get(name).orElse(attempt(aliases))
  }

  def getOrElse(default: => String): String = get.getOrElse(default)

  /**
   * The message names only the primary variable, not its aliases.
   */
  def getRequired: String = getOrElse {
    throw new IllegalArgumentException(s"Missing required environment variable: $name")
  }
}
