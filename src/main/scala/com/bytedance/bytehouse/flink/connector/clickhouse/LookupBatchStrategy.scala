/*
 * Closed set of lookup batch strategies, each recognised by a pattern built from its id. parse
 * maps a configuration string to one of the case objects.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.RegexUtils.relaxedIdentifierPattern

sealed abstract class LookupBatchStrategy(val id : String) {
  /**
   * Lazy, so the pattern is built the first time parse uses it.
   */
  final lazy val idPattern = relaxedIdentifierPattern(id)
}
object LookupBatchStrategy {
  def parse : (String => LookupBatchStrategy) = {
    // Cases are tried in order, and the first pattern that matches wins.
    case UnionAll.idPattern() =>
      UnionAll
    case CompositeAssembly.idPattern() =>
      CompositeAssembly
    case ConjunctiveAssembly.idPattern() =>
      ConjunctiveAssembly

    // Any unmatched string throws rather than choosing a default.
    case unknown @ _ =>
      throw new IllegalArgumentException(s"Invalid strategy of batch lookup: ${unknown}")
  }

  case object UnionAll            extends LookupBatchStrategy("union-all")
  case object CompositeAssembly   extends LookupBatchStrategy("composite-assembly")
  case object ConjunctiveAssembly extends LookupBatchStrategy("conjunctive-assembly")
}
