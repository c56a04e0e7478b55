// Stand-in for the Flutter host: a method channel.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one method call: success, error or not implemented. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final Messenger messenger;
    private final String name;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Calls the Dart side. */
    public void invokeMethod(String method, Object arguments) {
        // Delivered synchronously here, with no reply; Flutter's invokeMethod sends asynchronously
        // and can take a Result.
        messenger.sendToDart(name, new MethodCall(method, arguments));
    }
}
