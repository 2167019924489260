/*
 * Adds getRuntimeContext to Flink's FunctionContext by reflectively reading its private "context"
 * field, which the public API does not expose.
 */
package com.bytedance.bytehouse.flink.table.functions

import org.apache.flink.api.common.functions.RuntimeContext
import org.apache.flink.table.functions.FunctionContext

object Implicits {

  implicit class FunctionContextOps(private val ctx: FunctionContext) {

    /** Get the underlying RuntimeContext since [[FunctionContext]] does not
     * expose the API.
     */
    def getRuntimeContext: RuntimeContext = runtimeCtx

    /**
     * Computed once per wrapper instance; getDeclaredField throws if the field is absent.
     */
    @transient private lazy val runtimeCtx: RuntimeContext = {
      val context = ctx.getClass.getDeclaredField("context")
      context.setAccessible(true)
      context.get(ctx).asInstanceOf[RuntimeContext]
    }
  }
}
