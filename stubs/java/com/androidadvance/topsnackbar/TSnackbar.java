// Stand-in for TSnackbar of com.androidadvance:topsnackbar, which is not served on Maven Central
// (it was on JCenter only), so it cannot be a dependency here. Written from the app's calls
// (MediaViewModel.showSnackBar): make(view, text, LENGTH_LONG), setActionTextColor, getView, show.
// It shows its text in a bar (res/layout/topsnackbar_layout.xml, text view R.id.snackbar_text) at
// the top of the nearest FrameLayout holding the given view, and removes the bar after its duration.
package com.androidadvance.topsnackbar;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TSnackbar {

    /** Shows the bar for a long time ({@link #LONG_DURATION_MS}). */
    public static final int LENGTH_LONG = 0;

    private static final long LONG_DURATION_MS = 3500;

    private final ViewGroup parent;
    private final View view;
    private final int duration;

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        this.view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topsnackbar_layout, parent, false);
        ((TextView) view.findViewById(R.id.snackbar_text)).setText(text);
    }

    /**
     * A bar with this text for the screen holding the given view; a positive duration is taken as
     * milliseconds.
     */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        return new TSnackbar(parent, text, duration);
    }

    /** The nearest FrameLayout at or above the view (the content view of an activity is one). */
    private static ViewGroup findParent(View view) {
        ViewGroup fallback = null;
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout) {
                return (ViewGroup) current;
            }
            if (fallback == null && current instanceof ViewGroup) {
                fallback = (ViewGroup) current;
            }
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return fallback;
    }

    public TSnackbar setActionTextColor(int color) {
        ((TextView) view.findViewById(R.id.snackbar_action)).setTextColor(color);
        return this;
    }

    /** The bar itself, for colouring it or reaching its text view. */
    public View getView() {
        return view;
    }

    /**
     * Adds the bar at the top of its parent and removes it when its duration is over. Callable from
     * any thread: the views are changed on the main thread.
     */
    public void show() {
        // Each call adds its own bar with no queue, so two bars can be on screen together, whereas
        // the library's manager shows one at a time. The bar also appears and goes without the
        // library's slide animation.
        new Handler(Looper.getMainLooper()).post(this::showNow);
    }

    private void showNow() {
        if (view.getParent() != null) {
            return;
        }
        if (parent instanceof FrameLayout) {
            parent.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        } else {
            parent.addView(view, 0);
        }
        // Any duration that is not positive shows the bar for 3.5 s here. So a negative length
        // such as the library's indefinite one still disappears.
        long shownFor = duration > 0 ? duration : LONG_DURATION_MS;
        view.postDelayed(this::dismiss, shownFor);
    }

    private void dismiss() {
        if (view.getParent() == parent) {
            parent.removeView(view);
        }
    }
}
