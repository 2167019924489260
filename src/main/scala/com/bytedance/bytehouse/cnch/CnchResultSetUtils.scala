/*
 * Builds column parsers for reading metadata query results. Each lazy list pairs the GatewayV2
 * column name with the GatewayV1 name, in that order, and wraps them as single-column or key-value
 * parsers.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers._

object CnchResultSetUtils {

  /**
   * Unlike the lists below, this value is not lazy and has only one entry, with no variant per
   * gateway.
   */
  final val ShowDatabasesResultField =
    Seq("Name").map(SingleColumn(_))

  lazy val showTablesResultParserList =
    Seq(CnchConstants.GatewayV2.ShowTablesResultField, CnchConstants.GatewayV1.ShowTablesResultField).map(SingleColumn(_))

  lazy val describeTableResultParserList =
    Seq(CnchConstants.GatewayV2.DescribeTableResultField, CnchConstants.GatewayV1.DescribeTableResultField).map(KeyValueColumns(_))

  lazy val describeTableColumnNamesParserList =
    // Keeps only the first name of each describe pair, for example "Name" for GatewayV1, so that
    // only the column names are read.
    Seq(CnchConstants.GatewayV2.DescribeTableResultField, CnchConstants.GatewayV1.DescribeTableResultField)
      .map(_._1).map(SingleColumn(_))

  lazy val showCreateTableResultParserList =
    Seq(CnchConstants.GatewayV2.ShowCreateTableResultField, CnchConstants.GatewayV1.ShowCreateTableResultField).map(SingleColumn(_))


}
