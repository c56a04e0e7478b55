// Stand-in for the Flutter host: the plug-in registry's types.
package e.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface q {
    interface Registrar {
        Context a();

        Activity b();

        Messenger c();

        Registrar a(RequestPermissionsResultListener listener);

        Registrar a(ActivityResultListener listener);

        Registrar a(ViewDestroyListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean a(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface ViewDestroyListener {
        boolean a(io.flutter.view.k view);
    }
}
