/*
 * A split that covers a half-open offset range; its id and toString come from start and size.
 */
package com.bytedance.bytehouse.flink.api.connector.source.split

import org.apache.flink.api.connector.source.SourceSplit

trait BatchSourceSplitLike
    extends SourceSplit
    with Serializable {
  val startOffset: Long
  val splitSize: Long
  /**
   * Not serialized and recomputed on access: start 100 and size 50 give end 150 and id
   * "[100,150)".
   */
  @transient lazy val endOffset: Long = startOffset + splitSize

  override def splitId(): String = s"[$startOffset,$endOffset)"

  override final def toString(): String =
    stringProps.mkString("SourceSplit{", ", ", "}")

  protected def stringProps: Seq[String] = {
    Seq(
      s"start: $startOffset",
      s"size: $splitSize"
    )
  }
}
