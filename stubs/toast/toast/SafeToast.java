// Stand-in for an outside toast helper that no package registry serves: a plain
// android.widget.Toast.
package toast;

import android.content.Context;
import android.widget.Toast;

public final class SafeToast {
    private SafeToast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
