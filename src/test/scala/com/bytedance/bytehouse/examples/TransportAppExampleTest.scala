/*
 * Runs TransportAppExample's main end to end against the local ClickHouse server and checks how it
 * reads the endpoint argument. One case passes a mixed-case endpoint and checks that the three
 * generated rows land in the table. The other checks the messages thrown for an absent or
 * unsupported endpoint.
 */
package com.bytedance.bytehouse.examples

import com.bytedance.bytehouse.LocalClickHouse
import com.bytedance.bytehouse.LocalClickHouse.{host, port}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TransportAppExampleTest {
  val Db = "test_transport_app_example"

  @Test def runsTheEndpointNamedInAnyCase(): Unit = {
    LocalClickHouse.assumeServer()
    // The table is dropped and recreated so rows from an earlier run cannot spoil the exact
    // three-row comparison below.
    LocalClickHouse.execute(s"CREATE DATABASE IF NOT EXISTS $Db", s"DROP TABLE IF EXISTS $Db.t",
      s"CREATE TABLE $Db.t (id Int32, name String) ENGINE = MergeTree ORDER BY id")
    TransportAppExample.main(Array("--endpoint", "Rows-To-ClickHouse", "--rows", "3", "--table", s"$Db.t",
      "--cluster", "test_shard_localhost", "--discovery", s"$host:$port", "--address-mapping", s"127.0.0.1:9000=$host:$port",
      "--engine-config", """{"isOperatorChained": false}"""))
    // With --rows 3 the example writes ids 1 to 3, each named "row" plus its id, so row 2 reads
    // back as "2 row 2".
    assertEquals(Seq("1 row 1", "2 row 2", "3 row 3"), LocalClickHouse.query(s"SELECT id, name FROM $Db.t ORDER BY id").map(_.mkString(" ")))
  }

  @Test def aMissingOrUnknownEndpointFails(): Unit = {
    def failure(args: String*) =
      assertThrows(classOf[IllegalArgumentException], () => TransportAppExample.main(args.toArray)).getMessage
    assertEquals("Missing endpoint name", failure("--rows", "3"))
    assertEquals("Unsupported endpoint: rows-to-kafka", failure("--endpoint", "rows-to-kafka"))
  }
}
