package com.bytedance.bytehouse.flink.configuration

import org.apache.flink.configuration.ReadableConfig

import scala.util.{Success, Try}

/**
 * A set of config options; subclasses add their own checks to `validate` and call `super.validate`.
 */
trait ConfigOptionsLike {

  def validate(config: ReadableConfig): Try[ReadableConfig] = Success(config)
}
