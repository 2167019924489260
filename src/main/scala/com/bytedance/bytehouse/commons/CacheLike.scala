/*
 * Thread-safe key-value store backed by a ConcurrentHashMap, with each access logged. Lookups and
 * puts wrap results in Option, so absent keys yield None.
 */
package com.bytedance.bytehouse.commons

import java.util.concurrent.ConcurrentHashMap

import org.apache.logging.log4j.LogManager

trait CacheLike[K, V] extends Serializable {

  private def log = LogManager.getLogger(getClass)

  private[this] val cache = new ConcurrentHashMap[K, V]

  def get(key: K): Option[V] = {
    log.debug(s"Getting $key")
    Option(cache.get(key))
  }

  def put(key: K, value: V): Option[V] = {
    log.trace(s"Putting $key")
    // Returns the value this key replaced, or None on first insertion.
    Option(cache.put(key, value))
  }

  def evict(key: K): Unit = {
    log.debug(s"Evicting $key")
    cache.remove(key)
  }

}
