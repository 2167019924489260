/*
 * Renders numbers as short strings scaled by powers of a thousand, so 1500 becomes 1.50 followed
 * by the thousand name. The implicit class adds toNumericString to any type that has an implicit
 * formatter. Each formatter picks a scale by comparing the value with fixed bounds. The shared
 * helpers then divide, format with fmt and append the name taken from the NumericNamesLike in
 * scope.
 */
package com.bytedance.bytehouse.commons

object NumericString {

    /**
     * Only Byte, Short, Int, Long, Float and Double qualify, because the formatter trait is sealed
     * and the objects below are its only instances; other types fail to compile at the call site.
     */
    implicit class NumericValueEnrichment[T](x: T)(implicit formatter: NumericStringFormatter[T]) {
        /**
         * The names default to GeneralNumericNames unless the caller supplies another
         * NumericNamesLike, implicitly or explicitly.
         */
        def toNumericString(implicit numNames: NumericNamesLike = GeneralNumericNames): String = {
            formatter.format(x, numNames)
        }
    }

    sealed trait NumericStringFormatter[T] {
        def format(x: T, numNames: NumericNamesLike): String
    }

    implicit object ByteValueFormatter extends NumericStringFormatter[Byte] {
        /**
         * A Byte never reaches 1000, so it is printed as is.
         */
        override def format(x: Byte, numNames: NumericNamesLike): String = x.toString
    }

    implicit object ShortValueFormatter extends NumericStringFormatter[Short] {
        /**
         * A Short tops out at 32767, so the thousands branch is the only scale needed; 32767 gives
         * 32.77 plus the thousand name.
         */
        override def format(x: Short, numNames: NumericNamesLike): String =
            if (x < 1000)
                x.toString
            else
                fmtThousands(x, numNames)
    }

    implicit object IntValueFormatter extends NumericStringFormatter[Int] {
        override def format(x: Int, numNames: NumericNamesLike): String = {
            // Values below 1000, negatives included, print as plain integers. The Int range ends
            // near 2.1 billion, so billions is the largest scale.
            if (x < 1000)
                x.toString
            else if (x < 1000000)
                fmtThousands(x, numNames)
            else if (x < 1000000000)
                fmtMillions(x, numNames)
            else
                fmtBillions(x, numNames)
        }
    }

    implicit object LongValueFormatter extends NumericStringFormatter[Long] {
        override def format(x: Long, numNames: NumericNamesLike): String = {
            // Anything from one trillion up stays in trillions, so 5e15 prints as 5000 with the
            // trillion name.
            if (x < 1000L)
                x.toString
            else if (x < 1000000L)
                fmtThousands(x, numNames)
            else if (x < 1000000000L)
                fmtMillions(x, numNames)
            else if (x < 1000000000000L)
                fmtBillions(x, numNames)
            else
                fmtTrillions(x, numNames)
        }
    }

    implicit object FloatValueFormatter extends NumericStringFormatter[Float] {
        override def format(x: Float, numNames: NumericNamesLike): String = {
            // Small values go through fmt rather than toString, so 12.5f prints as 12.50 and 3.0f
            // as 3.
            if (x < 1e3f)
                fmt(x)
            else if (x < 1e6f)
                fmtThousands(x, numNames)
            else if (x < 1e9f)
                fmtMillions(x, numNames)
            else if (x < 1e12f)
                fmtBillions(x, numNames)
            else
                fmtTrillions(x, numNames)
        }
    }

    implicit object DoubleValueFormatter extends NumericStringFormatter[Double] {
        override def format(x: Double, numNames: NumericNamesLike): String = {
            if (x < 1e3)
                fmt(x)
            else if (x < 1e6)
                fmtThousands(x, numNames)
            else if (x < 1e9)
                fmtMillions(x, numNames)
            else if (x < 1e12)
                fmtBillions(x, numNames)
            else
                fmtTrillions(x, numNames)
        }
    }

    /**
     * Integral inputs are widened to Double here, so 1234567 reaches fmtMillions as 1.234567 and
     * prints as 1.23.
     */
    private def fmtThousands(x: Double, numNames: NumericNamesLike) = fmt(x / 1e3) + numNames.thousand

    private def fmtMillions(x: Double, numNames: NumericNamesLike)  = fmt(x / 1e6) + numNames.million

    private def fmtBillions(x: Double, numNames: NumericNamesLike)  = fmt(x / 1e9) + numNames.billion

    private def fmtTrillions(x: Double, numNames: NumericNamesLike) = fmt(x / 1e12) + numNames.trillion

    // whole numbers are printed without decimals, others with two
    private def fmt(x: Double) = {
        // A remainder under a millionth counts as whole, so 2.0000004 prints as 2; 2500 scaled to
        // 2.5 has remainder 0.5 and prints as 2.50.
        if ((x % 1) < 1e-6)
            f"$x%.0f"
        else
            f"$x%.2f"
    }
}
