// Stand-in for Krate (hu.autsoft.krate), which no registry here serves: SharedPreferences-backed delegates.
package hu.autsoft.krate

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Delegates read and write SharedPreferences entries by key, giving null for an absent key and
 * removing it when null is set.
 */
interface Krate {
    val sharedPreferences: SharedPreferences
}

open class SimpleKrate(context: Context) : Krate {
    override val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}

class KeyedPref<T : Any>(
    private val key: String,
    private val read: SharedPreferences.(String) -> T,
    private val write: SharedPreferences.Editor.(String, T) -> Unit,
) : ReadWriteProperty<Krate, T?> {
    override fun getValue(thisRef: Krate, property: KProperty<*>): T? =
        thisRef.sharedPreferences.run { if (contains(key)) read(key) else null }

    override fun setValue(thisRef: Krate, property: KProperty<*>, value: T?) {
        thisRef.sharedPreferences.edit().apply { if (value == null) remove(key) else write(key, value) }.apply()
    }
}

fun intPref(key: String) = KeyedPref(key, { getInt(it, 0) }, { k, v -> putInt(k, v) })
fun booleanPref(key: String) = KeyedPref(key, { getBoolean(it, false) }, { k, v -> putBoolean(k, v) })
fun stringPref(key: String) = KeyedPref(key, { getString(it, null) ?: "" }, { k, v -> putString(k, v) })
