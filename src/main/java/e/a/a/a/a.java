package e.a.a.a;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Creates a view when no interceptor did (viewpump's FallbackViewCreator). */
public interface a {
    View onCreateView(View parent, String name, Context context, AttributeSet attrs);
}
