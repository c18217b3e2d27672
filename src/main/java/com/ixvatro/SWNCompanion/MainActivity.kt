/*
 * Keeps the engine's NavigationPlugin instance once the Flutter engine is configured, then stops
 * its service when the activity is destroyed.
 */
package com.ixvatro.SWNCompanion

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import net.belteria.navigation_plugin.NavigationPlugin

/**
 * Looks up the registered NavigationPlugin instance by its class.
 */
class MainActivity: FlutterActivity() {

    var navigationPlugin: NavigationPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        navigationPlugin = flutterEngine.plugins.get(NavigationPlugin::class.java) as NavigationPlugin;
    }

    override fun onDestroy() {
        // Requires configureFlutterEngine to have run first; otherwise a null here makes !! throw.
        // The service stops before the superclass teardown.
        navigationPlugin!!.navigationLibConnector!!.stopService()
        super.onDestroy()
    }

}
