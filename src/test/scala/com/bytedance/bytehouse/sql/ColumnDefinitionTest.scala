/*
 * Checks that ColumnDefinition parses lower-case keywords after a type, with an identity type
 * adapter in scope.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.commons.DataTypeAdapter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ColumnDefinitionTest {
  private implicit val sameType: DataTypeAdapter[String, String] = (fromType: String) => fromType

  @Test def keywordsAreFoundInAnyCase(): Unit = {
    // The comment token 'Id' comes back without its quotes.
    assertEquals(ColumnDefinition("UInt8", isNullable = false, Some("Id"), isFirst = true),
      ColumnDefinition("UInt8", "not null comment 'Id' first".split(' ').toSeq))
  }
}
