// Stand-in for the support library's ViewCompat, for the animator library the build leaves
// un-jetified (see android.support.v4.util.ArrayMap): the one call it makes.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
