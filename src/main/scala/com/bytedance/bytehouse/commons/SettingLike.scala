package com.bytedance.bytehouse.commons

/**
 * This represents a key-value pair.
 */
trait SettingLike[T] extends Serializable {
  /**
   * Implementations must hold a serializable T for the pair to serialize.
   */
  val key: String
  val value: T
}
