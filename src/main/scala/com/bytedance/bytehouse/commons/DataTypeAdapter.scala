/*
 * Adapts between data-type representations, pairs a type with a column name, and parses parameters
 * from type strings.
 */
package com.bytedance.bytehouse.commons

trait DataTypeAdapter[-T, +U] extends Serializable {
  def adapt(fromType: T): U
}

object DataTypeAdapter extends Serializable {

  final case class NamedDataType[T](name: String, dataType: T) {
    def mapDataType[U](f: T => U) = NamedDataType(name, f(dataType))
    override def toString = s"$name $dataType"
  }
  object NamedDataType {
    def by[T](strPair: (String, T)) = {
      val (name, dataType) = strPair
      NamedDataType(name, dataType)
    }
  }

  final implicit class DataTypeStringOps(private val str: String) extends AnyVal {
    /**
     * Takes the text between the first '(' and the last ')', so "Decimal(10, 2)" gives "10, 2".
     * With no ')', lastIndexOf returns -1 and the result is empty.
     */
    def getParams = str
      .slice(str.indexOf('(') + 1, str.lastIndexOf(')'))
      .trim
      .trimExtraWhitespace

    /**
     * Precision must be 1 to 38 and scale 0 to precision, otherwise require throws.
     */
    def toDecimalParams: (Int, Int) = {
      val (p, s) = str.toIntPair(',')
      require(1 <= p && p <= 38, s"Decimal precision out of range [1..38]: $p")
      require(0 <= s && s <= p, s"Decimal scale out of range [1..$p]: $s")
      (p, s)
    }

    /**
     * Reads only the scale and derives the precision from it.
     */
    def toDecimalParams(deriveP: Int => Int): (Int, Int) = {
      val s = str.toPositiveInt
      (deriveP(s), s)
    }
  }
}
