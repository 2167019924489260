package com.bytedance.bytehouse.jdbc

import java.sql.ResultSet

import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers.ValueStringParser

object ResultSetUtils {

  object ValueStringParsers {

    /** Reads a value from the current row of a result set holding the columns. */
    sealed trait ValueStringParser[+T] {
      def columns: Seq[String]

      def parse(rs: ResultSet): T
    }

    final case class SingleColumn(resultColName: String) extends ValueStringParser[String] {
      override def columns: Seq[String] = Seq(resultColName)

      override def parse(rs: ResultSet): String = rs.getString(resultColName)
    }

    final case class KeyValueColumns[V](cols: (String, String)) extends ValueStringParser[(String, V)] {
      override def columns: Seq[String] = Seq(cols._1, cols._2)

      override def parse(rs: ResultSet): (String, V) = rs.getString(cols._1) -> rs.getObject(cols._2).asInstanceOf[V]
    }
  }

  implicit class ResultSetOps(private val rs: ResultSet) extends AnyVal {

    /** Parses every remaining row. */
    def parsedBy[T](parser: ValueStringParser[T]): Seq[T] =
      Iterator.continually(rs).takeWhile(_.next()).map(parser.parse).toVector

    /**
     * Parses every remaining row with the first parser whose columns the result set has, since a
     * result set can be read only once.
     */
    def parsedBy[T](parsers: Seq[ValueStringParser[T]]): Seq[T] = {
      val meta = rs.getMetaData
      val labels = (1 to meta.getColumnCount).map(meta.getColumnLabel).toSet
      parsers.find(_.columns.forall(labels)) match {
        case Some(parser) => parsedBy(parser)
        case None         => throw new IllegalArgumentException(s"No parser fits the result columns: ${labels.mkString(", ")}")
      }
    }

    /** The current row, column label to value. */
    def toHashMap: java.util.HashMap[String, Object] = {
      val meta = rs.getMetaData
      val row = new java.util.HashMap[String, Object]()
      (1 to meta.getColumnCount).foreach(i => row.put(meta.getColumnLabel(i), rs.getObject(i)))
      row
    }
  }
}
