/*
 * Runs a callback repeatedly on a dedicated java.util.Timer. Subclasses supply a period and
 * onTick, startPeriodicTask schedules the callback after an optional delay, and close cancels the
 * timer. PeriodicTask wraps a plain function, and every builds one.
 */
package com.bytedance.bytehouse.commons

import java.util.Timer

import scala.concurrent.duration.Duration

trait PeriodicTaskLike extends AutoCloseable {
    protected val period: Duration
    protected val timerThreadName  = "DefaultPeriodicTask"

    /**
     * The timer is created during construction, so its thread name joins timerThreadName with the
     * name of the constructing thread.
     */
    private val timer = new Timer(timerThreadName + "@" + Thread.currentThread().getName)

    protected def onTick(): Unit

    def startPeriodicTask(delay: Duration = Duration.Zero): Unit = {
        // Both durations are passed in milliseconds, so sub-millisecond parts are dropped.
        timer.scheduleNewTaskAtFixedRate(delay.toMillis, period.toMillis)(onTick())
    }

    override def close(): Unit = timer.cancel()
}

final class PeriodicTask[U](override protected val period: Duration, override protected val timerThreadName: String)(
    op: () => U
) extends PeriodicTaskLike {
    /**
     * The function's result is discarded.
     */
    override protected def onTick(): Unit = op()
}

object PeriodicTask {

    def every[U](period: Duration, timerThreadName: String)(op: () => U): PeriodicTask[U] = {
        new PeriodicTask[U](period, timerThreadName)(op)
    }
}
