/*
 * Reads Implementation-Version from the package manifest and falls back to "<unknown>" when that
 * call returns null.
 */
package com.bytedance.bytehouse

object ManifestUtils {
    @transient lazy val manifestImplVersion: String =
        Option(getClass.getPackage.getImplementationVersion)
            .getOrElse("<unknown>")
}
