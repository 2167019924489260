package com.bytedance.bytehouse.commons

import java.util.TimerTask

object TimerUtils {

  /**
   * op is evaluated on every run of the task.
   */
  def newTask[T](op: => T): TimerTask = new TimerTask {
    override def run(): Unit = op
  }
}
