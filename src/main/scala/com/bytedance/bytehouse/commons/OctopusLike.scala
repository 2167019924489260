package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.atomic.Atomic
import org.apache.logging.log4j.LogManager

import scala.util.{Random, Try}

/**
 * Holds one muscle per arm (e.g. one JDBC connection per shard), generated on first use. A failed
 * op is retried after opRetryDelay; if that fails too, the muscles are closed and reborn after
 * rebornDelay, and the op is tried once more.
 */
trait OctopusLike[A <: AnyRef] extends CallByLambdaOperable0[A] with AutoCloseable with Serializable {

  protected val opRetryDelay: RetryUtils.DelayLike

  protected val rebornDelay: RetryUtils.DelayLike

  protected def generateArmMuscles(): Vector[A]

  @transient private lazy val log = LogManager.getLogger(getClass)

  @transient private lazy val muscles = Atomic(Option.empty[Vector[A]])

  private def currentMuscles: Vector[A] = muscles.transformAndGet(_.orElse(Some(generateArmMuscles()))).get

  /** One arm per muscle; each op of an arm works on that arm's muscle. */
  @transient final lazy val arms: Vector[CallByLambdaOperable0[A]] =
    currentMuscles.indices.map(i => new CallByLambdaOperable0[A] {
      override def op[U](f: A => Unit)(g: A => U): U = opOn(_(i))(f)(g)
    }).toVector

  /** Works on the muscle of a random arm. */
  override def op[U](f: A => Unit)(g: A => U): U = opOn(ms => ms(Random.nextInt(ms.size)))(f)(g)

  private def opOn[U](pick: Vector[A] => A)(f: A => Unit)(g: A => U): U = {
    def attempt(): Try[U] = Try(pick(currentMuscles)).map { muscle => f(muscle); g(muscle) }
    attempt().recoverWith { case ex =>
      log.warn("Retrying failed operation ...", ex)
      opRetryDelay.execute()
      attempt()
    }.recoverWith { case ex =>
      log.warn("Re-creating muscles after failed retry ...", ex)
      close()
      rebornDelay.execute()
      attempt()
    }.get
  }

  /** Drops the muscles; the next op generates new ones. */
  override def close(): Unit = muscles := None
}
