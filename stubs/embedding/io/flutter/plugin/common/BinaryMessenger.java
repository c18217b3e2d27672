// Stand-in for the Flutter engine's embedding API (host program, not served by any registry).
package io.flutter.plugin.common;

/** Handlers by channel name; messages are plain Java objects, no codec. */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
