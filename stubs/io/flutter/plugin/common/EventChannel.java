// Stand-in for the Flutter host: an event channel.
package io.flutter.plugin.common;

public class EventChannel {
    public interface StreamHandler {
        /** The Dart side listens. */
        void onListen(Object arguments, EventSink events);

        /** The Dart side cancels. */
        void onCancel(Object arguments);
    }

    /**
     * This stub has only success; Flutter's EventSink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }

    private final Messenger messenger;
    private final String name;

    public EventChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
