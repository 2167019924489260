package com.bytedance.bytehouse.shard

import com.bytedance.bytehouse.commons.net.SchemedNetAddress

/**
 * Represents a strategy to retrieve URLs of shards.
 */
trait ShardDiscoveryLike {

  /**
   * Retrieves URLs to available shards.
   */
  def lookUp(): Seq[SchemedNetAddress]
}
