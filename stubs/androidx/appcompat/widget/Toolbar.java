// Stand-in for androidx.appcompat.widget.Toolbar: the framework Toolbar, so setSupportActionBar
// can hand it to Activity.setActionBar.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the framework Toolbar; androidx's extends ViewGroup.
 */
public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
