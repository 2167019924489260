/*
 * Holds one shard address; the first use calls connect on it, and a failed Try has its exception
 * rethrown from instantiate through get.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.Connection

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.commons.wrapper.LazyClosableWrapperLike

import scala.util.Try

/** Connects to url on first use. */
final class LazyConnection(url: SchemedNetAddress, connect: SchemedNetAddress => Try[Connection])
  extends LazyClosableWrapperLike[Connection] {
  override protected def instantiate(): Connection = connect(url).get
}
