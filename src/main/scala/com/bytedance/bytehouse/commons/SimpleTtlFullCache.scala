package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.TimeUtils.formatMillis
import com.bytedance.bytehouse.commons.atomic._
import org.apache.logging.log4j.LogManager
import java.lang.System.{currentTimeMillis => now}

import scala.collection.mutable
import scala.concurrent.duration.Duration

/**
 * Simple full cache that caches all the entries.
 *
 * @param ttl time-to-live duration for cache expiry. After expiry,
 *            cache will be reloaded with the `loadAll` function implemented by subclass.
 * @tparam K cache key type
 * @tparam V cache value type
 */
abstract class SimpleTtlFullCache[K, V](ttl: Duration) {

  @transient private lazy val log = LogManager.getLogger(getClass)

  /**
   * Subclass should override this method to provide a full list of cache entities.
   * @return full list of entities in the form of collection of (K, V) pairs
   */
  protected def loadAll(): Traversable[(K, V)]

  private val cache: mutable.HashMap[K, V] = mutable.HashMap.empty[K, V]
  /**
   * A deadline of -1 is always in the past, so the first get triggers the initial load.
   */
  private val nextLoadTimeMillis: AtomicLong = Atomic(-1L)
  private val ttlMs: Long = ttl.toMillis
  private var countQueries: Long = 0L
  private var countHits: Long = 0L

  final def getOrElse[V1 >: V](key: K, default: => V1): V1 = get(key).getOrElse(default)

  final def get(key: K): Option[V] = {
    attemptReload()
    cache synchronized {
      countQueries += 1
      val resultOpt = cache.get(key)
      if (resultOpt.isDefined)
        countHits += 1
      resultOpt
    }
  }

  private def attemptReload(): Unit = {
    // Checked without the lock first, then re-checked inside it, so only one waiting thread
    // reloads after expiry.
    if (nextLoadTimeMillis() <= now()) {
      cache synchronized {
        // Logs the rate of the ending period before the counters are reset below.
        logHitRate()
        val startAt = now()
        if (nextLoadTimeMillis() <= startAt) {
          reload()
          val reloadedAt = now()
          log.info(s"(Re-)Loaded ${cache.size} entities into cache in ${formatMillis(reloadedAt - startAt)}")
          // The deadline counts from when the reload ended, so a slow loadAll does not shorten the
          // next TTL.
          nextLoadTimeMillis := reloadedAt + ttlMs
          countQueries = 0L
          countHits = 0L
        }
      }
    }
  }

  private def reload(): Unit = {
    // Clearing first drops keys that loadAll no longer returns.
    cache.clear()
    cache ++= loadAll()
  }

  private def logHitRate(): Unit = {
    if (countQueries > 0) {
      val hitRate = countHits.toDouble / countQueries
      log.info(f"Hit rate of TTL full-cache: ${hitRate * 100}%.2f%%")
    }
  }
}
