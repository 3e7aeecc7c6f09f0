/*
 * Rebuilds the listing on every resume, so files added while away appear. A null listFiles result
 * shows as an empty list.
 */
package com.v2ray.ang.ui

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.v2ray.ang.util.Utils
import java.io.File

/** The files of the user asset folder with their sizes. */
class UserAssetActivity : AppCompatActivity() {
    override fun onResume() {
        super.onResume()
        val files = File(Utils.userAssetPath(this)).listFiles().orEmpty().sortedBy { it.name }
        setContentView(TextView(this).apply { text = files.joinToString("\n") { "${it.name}  ${it.length()} B" } })
    }
}
