/*
 * Defines a patch step that maps a value to a possibly changed one, with an identity default.
 */
package com.bytedance.bytehouse.commons

trait Patchable[T] {
    def patch(x: T): T
}

trait OptionallyPatchable[T] extends Patchable[T] {
    override def patch(x: T): T = x
}
