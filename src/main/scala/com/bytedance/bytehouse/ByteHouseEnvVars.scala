/*
 * Collects, in one singleton, an EnvVar handle for each environment variable name the program
 * uses, so callers share one instance per name. Each field is a lazy val, so its EnvVar is built
 * only when that field is first read, and later reads return the same instance.
 */
package com.bytedance.bytehouse

import com.bytedance.bytehouse.commons.EnvVar

/**
 * The fields are sorted by variable name, but nothing in the code depends on that order.
 */
object ByteHouseEnvVars {
  /**
   * Because the field is lazy, reading it builds only this EnvVar and none of the others.
   */
  lazy val envBhAccount = new EnvVar("BH_ACCOUNT")
  lazy val envBhAk = new EnvVar("BH_AK")
  lazy val envBhApiToken = new EnvVar("BH_API_TOKEN")
  lazy val envBhPassword = new EnvVar("BH_PASSWORD")
  lazy val envBhSk = new EnvVar("BH_SK")
  lazy val envBhUsername = new EnvVar("BH_USERNAME")
  lazy val envBhVw = new EnvVar("BH_VW")
  lazy val envCePassword = new EnvVar("CE_PASSWORD")
  lazy val envCeUsername = new EnvVar("CE_USERNAME")
  lazy val envClickhousePassword = new EnvVar("CLICKHOUSE_PASSWORD")
  lazy val envClickhouseUsername = new EnvVar("CLICKHOUSE_USERNAME")
  lazy val envCnchDumpThreads = new EnvVar("CNCH_DUMP_THREADS")
  lazy val envCnchPassword = new EnvVar("CNCH_PASSWORD")
  lazy val envCnchServerAddress = new EnvVar("CNCH_SERVER_ADDRESS")
  /**
   * This is the only entry given two names, passed as two constructor arguments; how the second
   * name is used is decided by EnvVar.
   */
  lazy val envCnchServerK8sServiceName = new EnvVar("CNCH_SERVER_K8S_SERVICE_NAME", "K8S_SERVICE_NAME")
  lazy val envCnchUsername = new EnvVar("CNCH_USERNAME")
  lazy val envCnchWorkerVw = new EnvVar("CNCH_WORKER_VW")
  lazy val envCustomBytehouseGatewayHost = new EnvVar("CUSTOM_BYTEHOUSE_GATEWAY_HOST")
  lazy val envCustomBytehouseGatewayPort = new EnvVar("CUSTOM_BYTEHOUSE_GATEWAY_PORT")
  lazy val envCustomBytehouseGatewayRegion = new EnvVar("CUSTOM_BYTEHOUSE_GATEWAY_REGION")
  lazy val envFlinkWriteToByteHouseTimestampOffset = new EnvVar("FLINK_WRITE_TO_BYTEHOUSE_TIMESTAMP_OFFSET")
  lazy val envFsBasePath = new EnvVar("FS_BASE_PATH")
  lazy val envFsUrl = new EnvVar("FS_URL")
  lazy val envGatewayAccount = new EnvVar("GATEWAY_ACCOUNT")
  lazy val envGatewayAk = new EnvVar("GATEWAY_AK")
  lazy val envGatewayPassword = new EnvVar("GATEWAY_PASSWORD")
  lazy val envGatewayServiceToken = new EnvVar("GATEWAY_SERVICE_TOKEN")
  lazy val envGatewaySk = new EnvVar("GATEWAY_SK")
  lazy val envGatewayTargetAccountId = new EnvVar("GATEWAY_TARGET_ACCOUNT_ID")
  lazy val envGatewayTargetRole = new EnvVar("GATEWAY_TARGET_ROLE")
  lazy val envGatewayTargetUserId = new EnvVar("GATEWAY_TARGET_USER_ID")
  lazy val envGatewayUser = new EnvVar("GATEWAY_USER")
  lazy val envGatewayWarehouse = new EnvVar("GATEWAY_WAREHOUSE")
  lazy val envJdbcPassword = new EnvVar("JDBC_PASSWORD")
  lazy val envJwtToken = new EnvVar("JWT_TOKEN")
  lazy val envMaxPartitions = new EnvVar("MAX_PARTITIONS")
  lazy val envPreloadChecksums = new EnvVar("PRELOAD_CHECKSUMS")
  /**
   * A new variable needs only one more lazy val, which costs nothing until some caller reads it.
   */
  lazy val envPwPath = new EnvVar("PW_PATH")
}
