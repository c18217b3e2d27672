// Stand-in for the Flutter engine's embedding API (host program, not served by any registry).
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter's activity, no Dart entrypoint is run and no view is shown; the engine
        // only holds plugins and channels.
        flutterEngine = new FlutterEngine(this);
        flutterEngine.attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Registers the app's plugins through the GeneratedPluginRegistrant, looked up by name. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.e("GeneratedPluginsRegister", "Could not register plugins", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        flutterEngine.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.detachFromActivity();
        flutterEngine.destroy();
    }
}
