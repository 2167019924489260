package com.bytedance.bytehouse.flink.table.factories

import org.apache.flink.configuration.ReadableConfig
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.factories.{DynamicTableFactory, FactoryUtil}

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigCommonOptions

/** [[DynamicTableFactory]] helpers */
object Implicits {

  /**
   * Value class, so calling these extension methods does not allocate a wrapper.
   */
  final implicit class DynamicTableFactoryContextOps(private val ctx: DynamicTableFactory.Context) extends AnyVal {

    /** Shortcut of `context.getCatalogTable.getResolvedSchema` */
    def schema: ResolvedSchema = ctx.getCatalogTable.getResolvedSchema

    /** Wrapper of `FactoryUtil.createTableFactoryHelper` but validates
     * against config options & returns the validated configuration to
     * allow typed access.
     *
     * Steps:
     * - create a helper
     * - fetch the config object
     * - validate the helper, then the configOptions
     *
     * @return Validated readable config of config options
     */
    def validatedConfigOf(
        factory: DynamicTableFactory,
        configOptions: ClickHouseConfigCommonOptions[_]
    ): ReadableConfig = {
      val helper       = FactoryUtil.createTableFactoryHelper(factory, ctx)
      val tableOptions = helper.getOptions
      // Runs Flink's own check first, so unknown or missing option keys fail before the
      // ClickHouse-specific validation.
      helper.validate()
      // `.get` turns a failed validation result into a thrown exception rather than returning a
      // partial config.
      configOptions.validate(tableOptions).get
    }

  }
}
