/*
 * Record of a point x, y with integer start and end, all defaulting to zero.
 */
package expo.modules.replyselectabletext

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ActivationPoint : Record {
  @Field
  val x: Double = 0.0

  @Field
  val y: Double = 0.0

  @Field
  val start: Int = 0

  @Field
  val end: Int = 0
}
