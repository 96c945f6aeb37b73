package e.a.a.a;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** One inflation request (viewpump's InflateRequest). */
public interface b_2 {
    AttributeSet a();

    Context b();

    e.a.a.a.a c();

    String d();

    View e();
}
