package com.bytedance.bytehouse.commons

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import scala.reflect.{ClassTag, classTag}
import scala.util.Try

/**
 * JSON through Jackson, with Scala collections and case classes supported. Properties that the
 * target class does not declare are ignored.
 */
object JsonUtils {

  private lazy val mapper = JsonMapper.builder()
    .addModule(DefaultScalaModule)
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    .build()

  def toJson(x: Any): String = mapper.writeValueAsString(x)

  object Implicits {
    implicit class Marshallable[T](private val x: T) extends AnyVal {
      def toJson: String = JsonUtils.toJson(x)
    }

    implicit class Unmarshallable(private val json: String) extends AnyVal {
      def unmarshalledAs[T: ClassTag]: Try[T] =
        Try(mapper.readValue(json, classTag[T].runtimeClass.asInstanceOf[Class[T]]))
    }
  }
}
