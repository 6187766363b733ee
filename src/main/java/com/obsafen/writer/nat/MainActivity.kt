/*
 * Starts the app edge to edge and then shows the Compose `ScholarApp` screen.
 */
package com.obsafen.writer.nat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Preferences load before `setContent`, so the first composition sees them.
        Prefs.load(this)
        setContent { ScholarApp() }
    }
}
