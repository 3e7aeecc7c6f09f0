// View bindings of the app's layouts, written by hand with the views that the code uses.
package com.v2ray.ang.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import ru.ixdenia.ProgramRadioButton
import ru.ixdenia.R

/**
 * Views of the start screen, found by id in new_activity_start. It is inflated with a null parent,
 * so the root's XML layout params apply only once it is attached somewhere.
 */
class NewActivityStartBinding(
    val root: View, val appName: TextView, val question: TextView, val input: EditText, val activate: Button, val trial: Button,
) {
    companion object {
        /**
         * An id missing from the layout makes findViewById return null, which fails at once on the
         * non-null constructor parameter. A view of the wrong type fails the same way.
         */
        fun inflate(inflater: LayoutInflater) = inflater.inflate(R.layout.new_activity_start, null, false).let {
            NewActivityStartBinding(it, it.findViewById(R.id.appName), it.findViewById(R.id.question), it.findViewById(R.id.input),
                it.findViewById(R.id.activate), it.findViewById(R.id.trial))
        }
    }
}

/**
 * Views of the main screen. The layout's top element must be a DrawerLayout, because inflate casts
 * it to one.
 */
class NewActivityMainBinding(
    val root: DrawerLayout, val drawerLayout: DrawerLayout, val navView: NavigationView, val menu: Button, val version: TextView,
    val refresh: Button, val menuAdd: Button, val power: ImageView, val card: LinearLayout, val server: TextView,
    val expireTime: TextView, val conn: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater) = (inflater.inflate(R.layout.new_activity_main, null, false) as DrawerLayout).let {
            // root and drawerLayout are the same object.
            NewActivityMainBinding(it, it, it.findViewById(R.id.navView), it.findViewById(R.id.menu), it.findViewById(R.id.version),
                it.findViewById(R.id.refresh), it.findViewById(R.id.menuAdd), it.findViewById(R.id.power), it.findViewById(R.id.card),
                it.findViewById(R.id.server), it.findViewById(R.id.expireTime), it.findViewById(R.id.conn))
        }
    }
}

/**
 * Wraps a view that was inflated elsewhere instead of inflating one, so bind only looks up the
 * header.
 */
class NavHeaderBinding(val root: View, val header: TextView) {
    companion object {
        fun bind(view: View) = NavHeaderBinding(view, view.findViewById(R.id.header))
    }
}

/**
 * The list screen's toolbar and RecyclerView.
 */
class NewActivityListBinding(val root: View, val toolbar: Toolbar, val rv: RecyclerView) {
    companion object {
        fun inflate(inflater: LayoutInflater) = inflater.inflate(R.layout.new_activity_list, null, false).let {
            NewActivityListBinding(it, it.findViewById(R.id.toolbar), it.findViewById(R.id.rv))
        }
    }
}

class NewItemServerBinding(val root: View, val name: ProgramRadioButton, val ms: TextView) {
    companion object {
        /**
         * With attachToParent false, the parent only supplies layout params. With true, inflate
         * returns the parent itself, so root becomes the parent and both ids are searched inside
         * it.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflater.inflate(R.layout.new_item_server, parent, attachToParent).let {
                NewItemServerBinding(it, it.findViewById(R.id.name), it.findViewById(R.id.ms))
            }
    }
}

/**
 * The battery dialog's views. They follow the same inflate rule as NewItemServerBinding.
 */
class NewDialogBatteryBinding(val root: View, val box: CheckBox, val cancel: Button, val ok: Button) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflater.inflate(R.layout.new_dialog_battery, parent, attachToParent).let {
                NewDialogBatteryBinding(it, it.findViewById(R.id.box), it.findViewById(R.id.cancel), it.findViewById(R.id.ok))
            }
    }
}
