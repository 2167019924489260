/*
 * Helpers for string-keyed property maps (ListMap[String, Any]) and for renaming their keys with a
 * name-adapter map. PropertiesType builds and merges such maps, and PropertiesTypeOps adds typed
 * getters plus key renaming that drops keys the adapter lacks. The getters come in three forms: a
 * required value that throws if the key is missing, an Option, and a default-backed value.
 */
package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Implicits.AnyOps
import com.bytedance.bytehouse.flink.sdk.AbstractMetaAdapter
import org.apache.logging.log4j.LogManager

import scala.collection.immutable.ListMap
import scala.concurrent.duration.Duration

/** Misc. utilities for [[Properties]]. */
object Properties {

  type PropertyNameAdapterType = Map[String, String]

  object PropertyNameAdapterType {
    val empty: PropertyNameAdapterType = apply()

    def apply(xs: (String, String)*): PropertyNameAdapterType =
      xs.toMap
  }

  final implicit class PropertyNameAdapterTypeOps(
      private val propNameAdapter: PropertyNameAdapterType)
      extends AnyVal {

    /**
     * Keeps only the given names; a name missing from the adapter throws NoSuchElementException
     * through Map.apply.
     */
    def project(names: String*): PropertyNameAdapterType =
      PropertyNameAdapterType(names.map(key => key -> propNameAdapter(key)): _*)
  }

  type PropertiesType = ListMap[String, Any]

  object PropertiesType {
    val empty: PropertiesType = ListMap.empty[String, Any]

    def apply(xs: (String, Any)*): PropertiesType =
      // With duplicate keys in xs, toMap keeps the last value.
      empty ++ xs.toMap

    /**
     * Joins every string value of propName, e.g. ("x"->"a") and ("x"->"b") give "x"->"a, b". Other
     * keys merge left to right, so later maps win; if the joined text is empty, propName is left
     * out.
     */
    def mergeStringValue(
        propName: String, properties: PropertiesType*): PropertiesType = {
      val combinedStringValue =
        properties.filter(_.contains(propName))
          .map(_.stringValue(propName)).mkString(", ")
      val noChangeProps = properties.foldLeft(empty)(
        (acc, prop) => acc ++ prop.filterKeys(_ != propName))
      if (combinedStringValue.isEmpty) noChangeProps
      else noChangeProps ++ apply(propName -> combinedStringValue)
    }
  }

  /**
   * Being transient and lazy, the logger is not serialized and is created on first use.
   */
  @transient private lazy val log = LogManager.getLogger(this.getClass)

  final implicit class PropertiesTypeOps(private val props: PropertiesType)
      extends AnyVal {

    def stringifyValues: PropertiesType =
      props.map(i => i._1 -> String.valueOf(i._2))

    def asJava: java.util.Properties =
      // Copies each entry into a fresh java.util.Properties.
      props.foldLeft(new java.util.Properties())({ case (xs, (k, v)) => xs.put(k, v); xs })

    /** Adapts property names w.r.t. the specified meta adapter. */
    def propNamesAdaptedBy(metaAdapter: AbstractMetaAdapter): PropertiesType =
      propNamesAdaptedBy(metaAdapter.propNameAdapter,
        warningSubject = Some(metaAdapter.instanceName))

    /**
      * Adapts property names by specifying a map from current names to new names,
      * in which unknown/redundant properties are filtered out.
      */
    def propNamesAdaptedBy(adapter: PropertyNameAdapterType,
                           warningSubject: Option[String] = None
                          ): PropertiesType =
      // Example: adapter Map("a"->"x") with props ("a"->1, "b"->2) yields ("x"->1) and logs a
      // warning for 'b'. If two kept keys map to the same new name, the later entry wins.
      props.filter({ case (k, _) =>
        (adapter contains k).tap { keyExists =>
          if (!keyExists) {
            log.warn(
              s"Filtered out unknown or redundant property ${k.singleQuoted}" +
                warningSubject.map(s => s" for ${s.singleQuoted}").getOrElse(""))
          }
        }
      }).map({ case (k, v) => adapter(k) -> v })

    def addProp[T](propName: String, value: T): PropertiesType =
      props ++ PropertiesType(propName -> value)

    def addOptionalProp[T](propName: String, valueOpt: Option[T])
    : PropertiesType =
      valueOpt.map(value => props.addProp(propName, value)).getOrElse(props)

    def stringValue(key: String): String =
      // Throws NoSuchElementException if the key is absent and ClassCastException if the value is
      // not a String.
      props(key).asInstanceOf[String]

    def getString(key: String): Option[String] =
      props.get(key).map(_.asInstanceOf[String])

    def getStringOrElse(key: String, default: => String): String =
      getString(key).getOrElse(default)

    def getMap[V](key: String): Map[String, V] =
      // Only the Map type is checked at runtime; V is erased, so a wrong element type fails later,
      // where an element is used.
      props.get(key).map(_.asInstanceOf[Map[String, V]]).getOrElse(Map.empty)

    def booleanValue(key: String): Boolean =
      props(key).asInstanceOfBoolean

    def getBoolean(key: String): Option[Boolean] =
      props.get(key).map(_.asInstanceOfBoolean)

    def getBooleanOrElse(key: String, default: => Boolean): Boolean =
      getBoolean(key).getOrElse(default)

    def intValue(key: String): Int =
      props(key).asInstanceOfInt

    def getInt(key: String): Option[Int] =
      props.get(key).map(_.asInstanceOfInt)

    def getIntOrElse(key: String, default: => Int): Int =
      getInt(key).getOrElse(default)

    def longValue(key: String): Long =
      props(key).asInstanceOfLong

    def getLong(key: String): Option[Long] =
      props.get(key).map(_.asInstanceOfLong)

    def getLongOrElse(key: String, default: => Long): Long =
      getLong(key).getOrElse(default)

    def durationValue(key: String): Duration =
      // Parses text such as "5 seconds" through Duration.apply(String), which throws on
      // unparseable text.
      Duration(props.stringValue(key))

    def getDuration(key: String): Option[Duration] =
      props.getString(key).map(Duration(_))

    def getDurationOrElse(key: String, default: => Duration): Duration =
      getDuration(key).getOrElse(default)
  }
}
