/*
 * Wraps a work-stealing pool of the given parallelism as a Scala execution context whose service
 * its owner can shut down.
 */
package com.bytedance.bytehouse.commons.concurrent

import java.util.concurrent.Executors

import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService}

object ExecutionContextUtils {

  def newWorkStealingPoolExecutionContext(parallelism: Int): ExecutionContextExecutorService =
    ExecutionContext.fromExecutorService(Executors.newWorkStealingPool(parallelism))
}
