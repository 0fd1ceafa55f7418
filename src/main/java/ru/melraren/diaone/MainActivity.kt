/*
 * Hosts the Compose UI `DiaOneApp` with one activity-scoped `DiaOneViewModel`. It forwards
 * foreground and background transitions to that view model from `onStart` and `onStop`.
 */
package ru.melraren.diaone

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import ru.melraren.diaone.ui.DiaOneApp
import ru.melraren.diaone.ui.DiaOneViewModel

class MainActivity : FragmentActivity() {
    private val viewModel: DiaOneViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { DiaOneApp(viewModel) }
    }

    override fun onStart() {
        super.onStart()
        viewModel.onAppForeground()
    }

    override fun onStop() {
        // The view model hears of backgrounding before the superclass stops. In `onStart`, it is
        // notified after the superclass starts.
        viewModel.onAppBackground()
        super.onStop()
    }
}
