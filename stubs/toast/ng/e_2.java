// Stand-in for an outside toast helper that no package registry serves: it builds a plain
// android.widget.Toast. c shows a problem, j a confirmation.
package ng;

import android.content.Context;
import android.widget.Toast;

public final class e_2 {
    private e_2() {
    }

    public static Toast c(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast j(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
