package com.bytedance.bytehouse.jdbc

/** Marks how a client connects through JDBC. */
trait JdbcConnectionMode
