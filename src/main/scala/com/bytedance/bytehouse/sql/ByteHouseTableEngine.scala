/*
 * Models ByteHouse table engines as a sealed hierarchy that renders ENGINE expression text;
 * CnchMergeTree optionally carries a unique-key version column, and two factories build it with or
 * without one.
 */
package com.bytedance.bytehouse.sql

sealed trait ByteHouseTableEngine {
  def toEngineExpr: String
}

object ByteHouseTableEngine {

  final case class CnchMergeTree(colNameUniqueKeyVersion: Option[String]) extends ByteHouseCdwTableEngine {
    /**
     * With no version column this yields "CnchMergeTree()"; with Some("ver") it yields
     * "CnchMergeTree(ver)".
     */
    override def toEngineExpr: String = s"CnchMergeTree(${colNameUniqueKeyVersion.getOrElse("")})"
  }

  def cnchMergeTree(): CnchMergeTree = CnchMergeTree(None)

  def cnchMergeTree(colNameUniqueKeyVersion: String): CnchMergeTree = CnchMergeTree(Some(colNameUniqueKeyVersion))
}

/**
 * Because this trait is sealed, every engine of this kind must be declared in this same source
 * file.
 */
sealed trait ByteHouseCdwTableEngine extends ByteHouseTableEngine
