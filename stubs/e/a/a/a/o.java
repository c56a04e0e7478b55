// Stand-in for the Flutter host: a method channel.
package e.a.a.a;

public class o {
    public interface MethodCallHandler {
        void a(m call, Result result);
    }

    /** The reply to one method call: success, error or not implemented. */
    public interface Result {
        void a(Object result);

        void a(String errorCode, String errorMessage, Object errorDetails);

        void a();
    }

    private final Messenger messenger;
    private final String name;

    public o(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void a(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Calls the Dart side. */
    public void a(String method, Object arguments) {
        messenger.sendToDart(name, new m(method, arguments));
    }
}
