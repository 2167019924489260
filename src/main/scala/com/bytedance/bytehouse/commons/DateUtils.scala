/*
 * Turns epoch-day counts into SQL dates and clamps or checks them against the Date32 bounds.
 */
package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.ByteHouseConstants.{
  Date32Max,
  Date32Min
}

import java.time.LocalDate

object DateUtils {

  def epochDaysToSqlDate(epochDays: Int): java.sql.Date =
    java.sql.Date valueOf LocalDate.ofEpochDay(epochDays)

  def clampToClickHouseBounds(epochDate: Int): Int =
    // Values below Date32Min are raised to it, and values above Date32Max are lowered to it.
    math.max(Date32Min, math.min(Date32Max, epochDate))

  def withinClickHouseBounds(epochDate: Int) =
    Date32Min <= epochDate && epochDate <= Date32Max
}
