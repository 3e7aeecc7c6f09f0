/*
 * Typed preference properties backed by SimpleKrate; each property reads and writes its named key
 * and yields its withDefault value when nothing has been stored.
 */
package ru.ixdenia

import android.content.Context
import hu.autsoft.krate.SimpleKrate
import hu.autsoft.krate.booleanPref
import hu.autsoft.krate.intPref
import hu.autsoft.krate.stringPref
import hu.autsoft.krate.default.withDefault

class Preferences(context: Context) : SimpleKrate(context) {
    var menuEggClicks by intPref("menu_egg_clicks").withDefault(0)
    var checkBattery by booleanPref("check_battery").withDefault(false)
    var key by stringPref("key").withDefault("")
    var value by stringPref("value").withDefault("")
}
