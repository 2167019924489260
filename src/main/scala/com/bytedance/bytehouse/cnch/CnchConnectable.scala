/*
 * Defines the two direct connection modes, one to a server and one to a worker, each carrying an
 * optional integer assignment hint.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.jdbc.JdbcConnectionMode

object CnchConnectable {
  sealed trait CnchDirect extends JdbcConnectionMode
  final case class ServerDirect(assignHint: Option[Int]) extends CnchDirect
  final case class WorkerDirect(assignHint: Option[Int]) extends CnchDirect
}
