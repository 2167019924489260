/*
 * Base for catalog factories that keeps a shared ClickHouse option set for subclasses to read.
 */
package com.bytedance.bytehouse.flink.connector.catalog

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigCommonOptions
import org.apache.flink.table.factories.CatalogFactory

abstract class AbstractClickHouseCatalogFactory(protected val configOptions: ClickHouseConfigCommonOptions[_])
  extends CatalogFactory {}
