/*
 * Pairs an SQL string with the builder that binds row values to it.
 */
package com.bytedance.bytehouse.flink.table.jdbc

final case class UserDefinedDml(sql: String, stmtBuilder: JdbcStatementBuilder)
