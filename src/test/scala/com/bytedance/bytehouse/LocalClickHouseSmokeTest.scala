package com.bytedance.bytehouse

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LocalClickHouseSmokeTest {
  @Test def bothInstancesAnswer(): Unit = {
    LocalClickHouse.assumeServer()
    assertEquals(Seq(Seq("1")), LocalClickHouse.query("SELECT 1"))
    assertEquals(Seq(Seq("2")), LocalClickHouse.query("SELECT count() FROM system.clusters WHERE cluster = 'two_shards'"))
  }
}
