/*
 * Closes the wrapped value only if already built, never forcing construction.
 */
package com.bytedance.bytehouse.commons.wrapper

trait LazyClosableWrapperLike[+T <: AutoCloseable]
    extends LazyWrapperLike[T] with AutoCloseable {
  override def close(): Unit = {
    if (isInstantiated) apply().close()
  }
}
