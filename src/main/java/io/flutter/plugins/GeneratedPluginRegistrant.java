package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine, one line each.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        // navigation
        flutterEngine.getPlugins().add(new net.belteria.navigation_plugin.NavigationPlugin());
        // cibo
        flutterEngine.getPlugins().add(new net.belteria.cibo_plugin.CiboPlugin());
        // ticketing
        flutterEngine.getPlugins().add(new net.belteria.ticket_plugin.TicketPlugin());
        // personalization
        flutterEngine.getPlugins().add(new net.belteria.personalization_plugin.PersonalizationPlugin());
    }
}
