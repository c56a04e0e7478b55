// Stand-in for the Flutter host: the messenger between the Dart side and the platform channels.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the Dart side's method calls to the handler set for a channel name, hands the reply back,
 * and hands the platform's calls and stream events to the Dart side's listener.
 */
public class Messenger {
    /** The Dart side: receives the calls that the platform makes and the events of its streams. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call);

        void onEvent(String channel, Object event);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final DartSide dart;

    public Messenger(DartSide dart) {
        this.dart = dart;
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        dart.onMethodCall(channel, call);
    }

    /** A method call from the Dart side; an unknown channel answers not-implemented. */
    public void invoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    /** The Dart side starts listening on an event channel. */
    public void listen(final String channel, Object arguments) {
        streamHandlers.get(channel).onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                dart.onEvent(channel, event);
            }
        });
    }

    /** The Dart side cancels its subscription to an event channel. */
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
