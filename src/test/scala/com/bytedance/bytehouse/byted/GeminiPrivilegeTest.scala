/*
 * Checks GeminiPrivilege.verifyPrivilege against a stub privilege service that grants table
 * `granted` to the user and `events` to the PSM: a grant yields true, while a missing grant or a
 * wrong service path throws RuntimeException rather than returning false.
 */
package com.bytedance.bytehouse.byted

import com.bytedance.bytehouse.stubs.PrivilegeServiceStub
import com.bytedance.bytehouse.stubs.PrivilegeServiceStub.Grant
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The JWT in JWT_TOKEN (set in pom.xml for the tests) names User "tester" and PSM "flink.test". */
class GeminiPrivilegeTest {

  @Test
  def verifyPrivilege(): Unit = {
    val service = new PrivilegeServiceStub(Set(Grant("tester", "db", "granted"), Grant("flink.test", "db", "events")))
    try {
      assertTrue(GeminiPrivilege.verifyPrivilege(service.address, "db", "granted"))
      assertThrows(classOf[RuntimeException], () => GeminiPrivilege.verifyPrivilege(service.address, "db", "denied"))
      // Only `events` is granted, so this expects a `_local` table to be covered by the PSM's
      // grant on `events`.
      assertTrue(GeminiPrivilege.verifyPrivilege(service.address, "db", "events_local"))
      assertThrows(classOf[RuntimeException], () => GeminiPrivilege.verifyPrivilege(service.address + "/elsewhere", "db", "granted"))
    } finally service.close()
  }

}
