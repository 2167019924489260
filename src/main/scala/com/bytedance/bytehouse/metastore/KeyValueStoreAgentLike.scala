package com.bytedance.bytehouse.metastore

/** Interface to a lightweight key-value store
 */
trait KeyValueStoreAgentLike {

  /** Stores the key-value pair, returns the original value if the key already exists
   */
  def put(key : String, valueBytes : Array[Byte]) : Option[Array[Byte]]

  /** Read the value of the given key, returns `None` if the key does not exist
   */
  def get(key : String) : Option[Array[Byte]]

}
