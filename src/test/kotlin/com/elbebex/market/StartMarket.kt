/*
 * The start: launches MainActivity under Robolectric against the backend (market.baseUrl, or the
 * stand-in started here), waits for Home, prints the texts on screen and saves a screenshot.
 *   mvn test -Dtest=StartMarket [-Dmarket.baseUrl=http://127.0.0.1:8080]
 */
package com.elbebex.market

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import com.elbebex.market.ui.MainActivity
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes view.draw render real pixels into the bitmap. The qualifiers fix the
 * screen size and density, so screenshots from different runs have the same dimensions.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartMarket {
    /**
     * Prints the URL that TestBackend.url() returns.
     */
    init { println("backend: " + TestBackend.url()) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun start() {
        rule.waitForHome()
        rule.waitForIdle()
        // The unmerged tree keeps each text as its own node, so texts merged into a row are still
        // printed one by one.
        val root = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().first()
        // Depth first: a node's own texts come before its children's, in the order they appear in
        // the tree.
        fun texts(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { texts(it) }
        texts(root).forEach { println(it) }
        val view = rule.activity.window.decorView
        // The bitmap is the size of the decor view, and drawing happens on the UI thread.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        // The path is relative to the working directory, then made absolute so the printed path
        // can be opened directly.
        val out = File("target/screenshots/home.png").absoluteFile
        out.parentFile!!.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot -> $out")
    }
}
