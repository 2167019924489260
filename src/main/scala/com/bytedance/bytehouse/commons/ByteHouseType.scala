package com.bytedance.bytehouse.commons

/**
 * Extending Product with Serializable makes List(CE, CDW) infer as List[ByteHouseType] instead of
 * a compound type.
 */
sealed abstract class ByteHouseType(val identifier: String) extends Product with Serializable
object ByteHouseType {
  case object CE extends ByteHouseType("CE")
  case object CDW extends ByteHouseType("CDW")
  // Mapping from uppercase identifier to the ByteHouseType.
  private val bytehouseTypeIdentifiers: Map[String, ByteHouseType] = List(CE, CDW).map(x => x.identifier -> x).toMap

  /** Returns the ByteHouseType for a given identifier.
   *
   * @param typeName identifier for the ByteHouseType.
   * @return ByteHouseType, if exists.
   */
  def forName(typeName: String): Option[ByteHouseType] = bytehouseTypeIdentifiers.get(typeName.toUpperCase)
}
