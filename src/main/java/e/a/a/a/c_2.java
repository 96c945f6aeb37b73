package e.a.a.a;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The view an inflation request gave (viewpump's InflateResult). */
public final class c_2 {
    public final View view;
    public final String name;
    public final Context context;
    public final AttributeSet attrs;

    public c_2(View view, String name, Context context, AttributeSet attrs) {
        this.view = view;
        this.name = name;
        this.context = context;
        this.attrs = attrs;
    }
}
