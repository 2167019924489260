/*
 * Runs a worker that consumes items from a blocking queue in which each entry is either data
 * (Right) or an integer signal (Left). A Consumer's run may start only once: it loops, taking
 * entries under a fair lock, passing data to consume and non-zero signals to consumeSignal, until
 * it takes signal 0. Each step updates an atomic State that other threads can read. On an
 * exception, the error is recorded, the drain hook runs and the exception is rethrown; in every
 * case onTermination runs and the state ends at Terminated.
 */
package com.bytedance.bytehouse.commons

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

import com.bytedance.bytehouse.commons.atomic._
import com.bytedance.bytehouse.commons.AdtUtils._
import org.apache.logging.log4j.{LogManager, Logger}

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

object ProducerConsumer {

  /**
   * Signal 0 ends a consumer's loop; any other int is passed to consumeSignal.
   */
  private final val SignalTermination = 0

  class Queue[T](capacity: Int=Int.MaxValue) extends LinkedBlockingQueue[Either[Int, T]](capacity) {
    def produce(x: T): Unit = put(Right(x))
    /**
     * Each put blocks while the queue is full; with times = n, n consumers sharing the queue can
     * each take one termination signal.
     */
    def signal(s: Int, times: Int = 1): Unit = (0 until times).foreach(_ => put(Left(s)))
    def signalTermination(times: Int = 1): Unit = signal(SignalTermination, times)
  }

  abstract class Consumer[T](input: Queue[T]) extends Runnable { self =>

    @transient private lazy val log: Logger = LogManager.getLogger(getClass)

    sealed trait State extends TypeNameUpperCase with Product with Serializable
    object State extends Serializable {
      /** non-terminate states */
      case object Created extends State
      case object NoData extends State
      case object Waiting extends State
      case class Prepared(elem: T) extends State
      case class Consuming(elem: T) extends State
      case object Consumed extends State
      case class FailedToConsume(elem: T) extends State
      /** terminate states */
      case object Stopping extends State
      case object Terminated extends State
    }

    protected final implicit class ElementOps(x: T) {
      /**
       * The state is Consuming(x) while op runs, then Consumed if op succeeds, or
       * FailedToConsume(x) if it throws, and the exception is rethrown.
       */
      def consumedBy[U](op: => U): U = {
        self._state set State.Consuming(x)
        Try(op) match {
          case Success(u) =>
            self._state set State.Consumed
            u
          case Failure(ex) =>
            self._state set State.FailedToConsume(x)
            throw ex
        }
      }
    }

    /**
     * Held only around each take, so other code that acquires this lock keeps this consumer from
     * polling.
     */
    @transient val queueTakeLock = new ReentrantLock(true)

    private val _state = new AtomicReference[State](State.Created)
    final def state: State = _state.get

    private val _lastException: AtomicRef[Option[Throwable]] = Atomic(Option.empty[Throwable])
    final def lastException: Option[Throwable] = _lastException()

    final override def run(): Unit = {
      _state.get() match {
        // The compare-and-set lets only one caller enter the loop; a concurrent second call sees a
        // later state and only logs a warning.
        case State.Created if _state.compareAndSet(State.Created, State.Waiting) =>
          try {
            nextRun()
          } catch {
            case ex: Throwable =>
              _lastException := Some(ex)
              drainQueueWhenConsumerDies()
              throw ex
          } finally {
            // Stopping then Terminated is set whether nextRun returns or throws.
            _state set State.Stopping
            try {
              onTermination()
            } finally {
              _state set State.Terminated // this has to be set even when exception arises
            }
          }
        case State.Terminated =>
          throw new IllegalThreadStateException("Consumer already terminated")

        case _ =>
          log.warn("Consumer already running")
      }
    }

    @tailrec
    final protected def nextRun(): Unit = {

      queueTakeLock.lock()
      val polled =
        try {
          pollData()
        } catch {
          case ex: Throwable =>
            // take can throw, for example when the thread is interrupted; the state leaves Waiting
            // before the exception propagates.
            _state set State.NoData
            throw ex
        } finally {
          queueTakeLock.unlock()
        }

      polled match {
        case Left(s) =>
          s match {
            case SignalTermination => // do nothing and return
            case others =>
              consumeSignal(others)
              nextRun()
          }
        case Right(x) =>
          consume(x)
          nextRun()
      }
    }

    private def pollData(): Either[Int, T] = {
      _state set State.Waiting
      input.take() match {
        case Left(s) =>
          _state set State.NoData
          Left(s)
        case Right(x) =>
          _state set State.Prepared(x)
          Right(x)
      }
    }

    protected def consumeSignal: PartialFunction[Int, Unit] = {
      // nextRun never passes 0 here.
      case s => assert(s != SignalTermination, "The Termination signal cannot be overridden")
    }

    protected def consume(x: T): Unit

    protected def drainQueueWhenConsumerDies(): Unit = { /* do nothing */ }

    protected def onTermination(): Unit = { /* do nothing */ }

    final def isTerminated: Boolean = state == State.Terminated
  }
}
