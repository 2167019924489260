package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.StringCaseFormatUtils.CaseFormats.{UpperCamel, UpperUnderscore}
import com.bytedance.bytehouse.commons.StringCaseFormatUtils.convert

object AdtUtils {

  /**
   * Prints an ADT member by its type name in upper underscore case, e.g. DeleteOnly as
   * "DELETE_ONLY".
   */
  trait TypeNameUpperCase { self: Product =>
    override def toString: String = convert(productPrefix).from(UpperCamel).to(UpperUnderscore)
  }
}
