// Stand-in for the Flutter engine's embedding API (host program, not served by any registry).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;

public interface ActivityPluginBinding {
    Activity getActivity();

    void addOnNewIntentListener(NewIntentListener listener);
}
