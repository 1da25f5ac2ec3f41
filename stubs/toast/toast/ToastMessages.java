// Stand-in for an outside toast library that no package registry serves: each kind of message
// is a plain android.widget.Toast.
package toast;

import android.content.Context;
import android.widget.Toast;

public final class ToastMessages {
    private ToastMessages() {
    }

    public static Toast info(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast error(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast success(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
