// Stand-in for the Flutter host: an event channel.
package e.a.a.a;

public class g {
    public interface StreamHandler {
        /** The Dart side listens. */
        void a(Object arguments, EventSink events);

        /** The Dart side cancels. */
        void a(Object arguments);
    }

    public interface EventSink {
        void a(Object event);
    }

    private final Messenger messenger;
    private final String name;

    public g(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void a(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
