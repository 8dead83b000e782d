package com.fyber.offerwall

/** Reads members of third-party objects by name. */
internal object ReflectionHelper {
    /** The value of the field [name] declared by [target]'s class or a superclass; throws when there is none. */
    fun readField(name: String, target: Any?): Any? {
        // A null target throws NullPointerException here, before any lookup.
        var type: Class<*>? = target!!.javaClass
        while (type != null) {
            // The nearest declaration wins, so a subclass field hides a superclass field with the
            // same name.
            val field = type.declaredFields.firstOrNull { it.name == name }
            if (field != null) {
                field.isAccessible = true
                return field.get(target)
            }
            type = type.superclass
        }
        throw NoSuchFieldException(name)
    }
}
