// Stand-in for the Flutter host: the view that the host destroys.
package io.flutter.view;

/**
 * Empty here; Flutter's FlutterNativeView wraps the engine and needs a Context.
 */
public class FlutterNativeView {
}
