/*
 * Holds insert settings with defaults: partitions per block, dump threads, warehouse, checksum
 * preload.
 */
package com.bytedance.bytehouse.table

case class SettingsArgs(
    maxPartitionsPerInsertBlock: Int = 10000,
    maxThreadsForCnchDump: Int = 2,           // default = 2
    virtualWarehouse: String = "default",
    preloadChecksums: Int = 0
)
