package com.bytedance.bytehouse.sql

/** Column constraints defined as PRIMARY KEY or UNIQUE KEY */
case class KeyConstraints(isPrimaryKey: Boolean = false, isUniqueKey: Boolean = false) {
  def containsKeyConstraint: Boolean = isPrimaryKey || isUniqueKey
}

object KeyConstraints {
  val PrimaryKey = "PRIMARY KEY"
  val UniqueKey = "UNIQUE KEY"

  private val DefaultRegex = "DEFAULT\\s*('?(\\w+)'?|\\w+)"
  private val CommentRegex = "COMMENT\\s*('?(\\w+)'?|\\w+)"

  /**
   * Single-word DEFAULT and COMMENT values are removed first, so those values are not read as key
   * keywords.
   */
  def apply(tokens: Seq[String]): KeyConstraints = {
    // remove DEFAULT and COMMENT from column definition
    val tokensCleaned = tokens.map(_.toUpperCase)
      .mkString(" ")
      .replaceAll(DefaultRegex, "")
      .replaceAll(CommentRegex, "")
    // Matching is by substring on uppercased text, so "primary key" counts.
    KeyConstraints(
      isPrimaryKey = tokensCleaned.contains(PrimaryKey),
      isUniqueKey = tokensCleaned.contains(UniqueKey)
    )
  }
}
