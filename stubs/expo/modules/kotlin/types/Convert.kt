// Stand-in for Expo modules core's argument conversion: JSON-like values (maps, lists, numbers as
// Double, strings, booleans, null) become the types that a function or prop declares.
package expo.modules.kotlin.types

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun convert(value: Any?, type: KType): Any? {
  if (value == null) {
    if (type.isMarkedNullable) return null
    throw CodedException("ERR_ARGUMENT_CAST", "Cannot cast null to $type", null)
  }
  val target = type.classifier as? KClass<*> ?: return value
  val argument = { index: Int -> type.arguments.getOrNull(index)?.type ?: typeOf<Any?>() }
  return when {
    target == Any::class -> value
    target == String::class -> value as? String ?: cast(value, type)
    target == Int::class -> (value as? Number)?.toInt() ?: cast(value, type)
    target == Long::class -> (value as? Number)?.toLong() ?: cast(value, type)
    target == Double::class -> (value as? Number)?.toDouble() ?: cast(value, type)
    target == Float::class -> (value as? Number)?.toFloat() ?: cast(value, type)
    target == Boolean::class -> value as? Boolean ?: cast(value, type)
    target == List::class -> (value as? List<*> ?: cast(value, type)).map { convert(it, argument(0)) }
    target == Map::class -> (value as? Map<*, *> ?: cast(value, type))
      .entries.associate { (k, v) -> k.toString() to convert(v, argument(1)) }
    Record::class.java.isAssignableFrom(target.java) -> toRecord(value as? Map<*, *> ?: cast(value, type), target.java)
    // Enums get no special case here, so a string for an enum parameter fails with
    // ERR_ARGUMENT_CAST, while Expo modules core turns it into the matching constant of an
    // Enumerable enum.
    target.isInstance(value) -> value
    else -> cast(value, type)
  }
}

private fun cast(value: Any, type: KType): Nothing =
  throw CodedException("ERR_ARGUMENT_CAST", "Cannot cast '$value' to $type", null)

private fun toRecord(map: Map<*, *>, recordClass: Class<*>): Any {
  val constructor = recordClass.getDeclaredConstructor().apply { isAccessible = true }
  val record = constructor.newInstance()
  for (field in recordClass.declaredFields) {
    val annotation = field.getAnnotation(Field::class.java) ?: continue
    val key = annotation.key.ifEmpty { field.name }
    if (!map.containsKey(key)) continue
    val property = recordClass.kotlin.members.firstOrNull { it.name == field.name }
    field.isAccessible = true
    field.set(record, convert(map[key], property?.returnType ?: continue))
  }
  return record
}
