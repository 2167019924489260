/*
 * Creates the wrapped value once, on the first apply() call, and records that it exists through an
 * atomic flag.
 */
package com.bytedance.bytehouse.commons.wrapper

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.atomic._

trait LazyWrapperLike[+T] {
  protected def instantiate(): T
  final def isInstantiated: Boolean = _isInstantiated()
  @transient private lazy val _isInstantiated = Atomic(false)

  final def apply(): T = _instance
  /**
   * The flag flips only after instantiate() returns.
   */
  @transient private lazy val _instance = instantiate().tap(_ => _isInstantiated := true)
}
