/*
 * Creates Caffeine loading caches. A caller-supplied function configures a fresh builder, then the
 * removal listener and loader are attached, and the builder's settings are logged under the given
 * cache name.
 */
package com.bytedance.bytehouse.util

import com.bytedance.bytehouse.commons.ChainingOps._
import org.apache.logging.log4j.LogManager
import com.github.benmanes.caffeine.cache._

object CacheUtils {
  @transient private lazy val log = LogManager.getLogger(getClass)

  def toString(builder: Caffeine[_, _]): String =
    builder.toString
      .pipe { s =>
        // Keeps the trimmed text between the first '{' and the last '}'. With no braces, the slice
        // runs from 0 to -1 and yields an empty string.
        s.slice(s.indexOf('{') + 1, s.lastIndexOf('}')).trim
      }

  /** Create loading cache using the Caffeine builder, applying custom builder settings
   *  and loader and listener instances.
   */
  def createLoadingCache[K <: AnyRef, V <: AnyRef](
      name: String
  )(
      loader: CacheLoader[K, V],
      removalListener: RemovalListener[K, V],
      applySettings: Caffeine[AnyRef, AnyRef] => Caffeine[AnyRef, AnyRef]
  ): LoadingCache[K, V] = {

    val builder = applySettings(Caffeine.newBuilder())
    builder
      .removalListener(removalListener)
      .build(loader)
      .tap(_ =>
        log.info(
          s"Cache instantiated for $name: ${toString(builder)}"
        )
      )
  }

}
