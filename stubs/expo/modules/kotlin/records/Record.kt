// Stand-in for expo-modules-core's records: a JS object as a class whose @Field properties are its keys,
// and the JS bridge's share of turning one into the other.
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field

interface Record

private fun fieldsOf(type: Class<*>) = type.declaredFields
  .filter { it.isAnnotationPresent(Field::class.java) }
  .onEach { it.isAccessible = true }

/** A JS value handed to a parameter of [type]: a Map becomes that Record, a List an array of them. */
fun fromJS(value: Any?, type: Class<*>): Any? = when {
  // Values that are not a Map for a Record or a List for an array pass through unconverted, unlike
  // expo-modules-core, which converts them to the parameter type.
  value is Map<*, *> && Record::class.java.isAssignableFrom(type) ->
    type.getDeclaredConstructor().newInstance().also { record ->
      fieldsOf(type).filter { value.containsKey(it.name) }.forEach { it.set(record, fromJS(value[it.name], it.type)) }
    }
  value is List<*> && type.isArray ->
    java.lang.reflect.Array.newInstance(type.componentType, value.size).also { array ->
      value.forEachIndexed { i, item -> java.lang.reflect.Array.set(array, i, fromJS(item, type.componentType)) }
    }
  else -> value
}

/** A value handed back to JS: a Record becomes a Map of its fields. */
fun toJS(value: Any?): Any? =
  if (value is Record) fieldsOf(value.javaClass).associate { it.name to it.get(value) } else value
