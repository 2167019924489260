package com.bytedance.bytehouse.commons

/**
 * Declares no members, so importing it brings nothing into scope.
 */
object AdtUtils {

}
