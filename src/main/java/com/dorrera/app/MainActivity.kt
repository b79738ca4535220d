/*
 * Starts the app's only activity, which draws edge to edge and shows the Compose DorreRaApp
 * content.
 */
package com.dorrera.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the composed UI can draw behind the system bars.
        enableEdgeToEdge()
        setContent {
            DorreRaApp()
        }
    }
}
