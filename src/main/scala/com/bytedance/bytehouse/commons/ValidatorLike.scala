/*
 * Contravariant, so a validator of a supertype can check any subtype.
 */
package com.bytedance.bytehouse.commons

trait ValidatorLike[-T] extends Serializable {
  def isValid(x: T): Boolean
}
