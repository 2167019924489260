/*
 * Pairs a filesystem URL prefix with a root-anchored Flink path; createChild appends a segment and
 * keeps the prefix.
 */
package com.bytedance.bytehouse.commons

import org.apache.flink.core.fs.Path

case class RichFileSystemPath(fsUrl: String, raw: Path) {
  def full: String = s"$fsUrl$raw"

  // Runs on every construction, including copy in createChild, so a relative path throws
  // IllegalArgumentException.
  require(raw.getPath startsWith "/", "Raw Path should start from the root")

  def createChild(childName: String): RichFileSystemPath =
    copy(raw = new Path(raw, childName))
}

object RichFileSystemPath {
  final val VolcBoeCfs: String = "cfs://storage-host.example:65212"
}
