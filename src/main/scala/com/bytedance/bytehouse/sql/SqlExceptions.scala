/*
 * Groups SQL exception types; UnsupportedDdlException passes its message to
 * UnsupportedOperationException.
 */
package com.bytedance.bytehouse.sql

object SqlExceptions {
  class UnsupportedDdlException(msg: String) extends UnsupportedOperationException(msg)
}
