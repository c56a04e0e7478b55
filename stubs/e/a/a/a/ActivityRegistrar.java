// Stand-in for the Flutter host: the registrar of a plug-in on one Activity.
package e.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Hands the activity's permission results, activity results and the view's end to the listeners. */
public class ActivityRegistrar implements q.Registrar {
    private final Activity activity;
    private final Messenger messenger;
    private final List<q.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    private final List<q.ActivityResultListener> activityResultListeners = new ArrayList<>();
    private final List<q.ViewDestroyListener> viewDestroyListeners = new ArrayList<>();

    public ActivityRegistrar(Activity activity, Messenger messenger) {
        this.activity = activity;
        this.messenger = messenger;
    }

    @Override
    public Context a() {
        return activity.getApplicationContext();
    }

    @Override
    public Activity b() {
        return activity;
    }

    @Override
    public Messenger c() {
        return messenger;
    }

    @Override
    public q.Registrar a(q.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
        return this;
    }

    @Override
    public q.Registrar a(q.ActivityResultListener listener) {
        activityResultListeners.add(listener);
        return this;
    }

    @Override
    public q.Registrar a(q.ViewDestroyListener listener) {
        viewDestroyListeners.add(listener);
        return this;
    }

    /** The activity's onRequestPermissionsResult; true when a listener handled it. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (q.RequestPermissionsResultListener listener : permissionListeners) {
            if (listener.a(requestCode, permissions, grantResults)) {
                return true;
            }
        }
        return false;
    }

    /** The activity's onActivityResult; true when a listener handled it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (q.ActivityResultListener listener : activityResultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    /** The host destroys the view. */
    public void destroyView() {
        io.flutter.view.k view = new io.flutter.view.k();
        for (q.ViewDestroyListener listener : viewDestroyListeners) {
            listener.a(view);
        }
    }
}
