/*
 * Builds a full-screen, mostly opaque white overlay with a spinner and a caption, and toggles it.
 * show cancels any fade and restores full opacity, while hide either removes the overlay at once
 * or fades it out and then marks it gone.
 */
package zenbetix.hofashkelon;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A spinner with a line of text over a screen. Callers add {@link #view} to one of their
 * RelativeLayouts; it shows until hidden.
 */
public class LoadingBar {

    public final View view;

    public LoadingBar(Activity activity, String text) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xDDFFFFFF);
        layout.addView(new ProgressBar(activity));

        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(0xFF212121);
        layout.addView(label);
        view = layout;
    }

    public void show() {
        // Cancelling first stops a running fade-out from finishing and hiding the overlay right
        // after it was shown again.
        view.animate().cancel();
        view.setAlpha(1);
        view.setVisibility(View.VISIBLE);
    }

    public void hide(Boolean animate) {
        if (!animate) {
            view.setVisibility(View.GONE);
            return;
        }
        // The view stays visible but transparent until the fade ends, and its alpha stays 0
        // afterwards, which is why show resets it.
        view.animate().alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }
}
