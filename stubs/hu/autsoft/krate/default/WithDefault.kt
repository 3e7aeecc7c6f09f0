// Stand-in for Krate's withDefault (see ../Krate.kt).
package hu.autsoft.krate.default

import hu.autsoft.krate.Krate
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Wraps a nullable delegate, returning the default where it gives null.
 */
fun <T : Any> ReadWriteProperty<Krate, T?>.withDefault(default: T): ReadWriteProperty<Krate, T> {
    val pref = this
    return object : ReadWriteProperty<Krate, T> {
        override fun getValue(thisRef: Krate, property: KProperty<*>): T = pref.getValue(thisRef, property) ?: default
        override fun setValue(thisRef: Krate, property: KProperty<*>, value: T) = pref.setValue(thisRef, property, value)
    }
}
