/*
 * Shows a splash screen for 800 ms, then replaces it with the market root, both inside the app
 * theme and filling the screen.
 */
package com.elbebex.market.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var visible by remember { mutableStateOf(true) }
            // Keyed on Unit, so it runs once when the content first composes; clearing the
            // remembered flag then recomposes into the root.
            LaunchedEffect(Unit) { delay(800); visible = false }
            AppTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    if (visible) { SplashScreen() } else { MarketRoot() }
                }
            }
        }
    }
}
