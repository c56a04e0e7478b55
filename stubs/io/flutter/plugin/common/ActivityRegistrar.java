// Stand-in for the Flutter host: the registrar of a plug-in on one Activity.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.view.FlutterNativeView;

import java.util.ArrayList;
import java.util.List;

/** Hands the activity's permission results, activity results and the view's end to the listeners. */
public class ActivityRegistrar implements PluginRegistry.Registrar {
    private final Activity activity;
    private final Messenger messenger;
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    private final List<PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();
    private final List<PluginRegistry.ViewDestroyListener> viewDestroyListeners = new ArrayList<>();

    public ActivityRegistrar(Activity activity, Messenger messenger) {
        this.activity = activity;
        this.messenger = messenger;
    }

    @Override
    public Context context() {
        return activity.getApplicationContext();
    }

    @Override
    public Activity activity() {
        return activity;
    }

    @Override
    public Messenger messenger() {
        return messenger;
    }

    @Override
    public PluginRegistry.Registrar addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
        return this;
    }

    @Override
    public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        activityResultListeners.add(listener);
        return this;
    }

    @Override
    public PluginRegistry.Registrar addViewDestroyListener(PluginRegistry.ViewDestroyListener listener) {
        viewDestroyListeners.add(listener);
        return this;
    }

    /** The activity's onRequestPermissionsResult; true when a listener handled it. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginRegistry.RequestPermissionsResultListener listener : permissionListeners) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                return true;
            }
        }
        return false;
    }

    /** The activity's onActivityResult; true when a listener handled it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener listener : activityResultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    /** The host destroys the view. */
    public void destroyView() {
        // Each call passes a new, empty view and ignores what the listeners return. Flutter's
        // registry passes the view being destroyed and reports whether any listener handled it.
        FlutterNativeView view = new FlutterNativeView();
        for (PluginRegistry.ViewDestroyListener listener : viewDestroyListeners) {
            listener.onViewDestroy(view);
        }
    }
}
