package com.fyber.offerwall

import java.lang.reflect.Field

/**
 * Lookups walk up the class chain as ReflectionHelper does, but give null instead of throwing.
 */
object ReflectionUtils {
    /** The field [name] of [type] or of a class it extends, made accessible; null when there is none. */
    @JvmStatic
    fun findField(type: Class<*>, name: String): Field? =
        generateSequence(type) { it.superclass }
            .mapNotNull { runCatching { it.getDeclaredField(name) }.getOrNull() }
            .firstOrNull()?.apply { isAccessible = true }

    /** The value of the static field [fieldName] of class [className]; null when either is missing. */
    @JvmStatic
    fun getStaticFieldValue(className: String, fieldName: String): Any? =
        runCatching { findField(Class.forName(className), fieldName)?.get(null) }.getOrNull()
}
