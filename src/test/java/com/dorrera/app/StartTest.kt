/*
 * Starts the app under Robolectric on a 360x640 dp xhdpi screen with native graphics, so
 * screenshots hold drawn pixels, after the AI server process is running and a session token is
 * stored. It waits for the home title, collects every text on screen, prints the texts, writes a
 * PNG screenshot and asserts that three home labels are shown.
 */
package com.dorrera.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start example: the AI stand-in runs, a signed-in user opens the app, the home screen's texts
 * are printed and its screenshot is saved to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startsOnTheHomeScreen() {
        // The app must launch inside this block, because AiServer sets the client URL system
        // properties when built and clears them on close.
        AiServer().use {
            signIn()
            launchApp().use {
                rule.waitForText("DorreRa 训练")
                // The unmerged tree keeps each child's text as its own node, and a node may carry
                // several texts, hence the flatMap.
                val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                println("首页：" + texts.joinToString(" | "))
                val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
                // PNG is lossless, so the quality of 100 has no effect.
                file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("截图：${file.absolutePath}")
                assertTrue(texts.containsAll(listOf("DorreRa 训练", "生成计划", "计划设置")))
            }
        }
    }
}
