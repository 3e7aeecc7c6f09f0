/*
 * Builds whatever activity the manifest's launcher intent names through its whole lifecycle, then
 * dumps it: the non-blank texts of its window go to standard output, and a full draw of its decor
 * view goes to a PNG. NATIVE graphics mode is what makes that drawing produce real pixels.
 */
package ru.ixdenia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Starts the app as the host does (mvn test -Dtest=StartExample): prints the screen's texts and saves target/start-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launcher.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launcher).setup().get()
        val view = activity.window.decorView
        println("${screen.simpleName}: " + AppTest.texts(view).filter { it.isNotBlank() })
        // createBitmap rejects a zero size, so this relies on setup() having made the window
        // visible and laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
