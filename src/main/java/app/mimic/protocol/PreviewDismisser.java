/*
 * Closes the clip-send screen. Mode 0 fades the preview's parent view to transparent over 150 ms
 * and sets a mode 1 instance as the animation's end action, which then finishes the activity. Any
 * other mode finishes at once. Each null check falls back to an immediate finish when no parent
 * view or animator step is available.
 */
package app.mimic.protocol;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;

import ru.zaltavan.mimic_client.ClipSendActivity;

public final class PreviewDismisser implements Runnable {
    public final int mode;
    public final ClipSendActivity activity;

    public PreviewDismisser(ClipSendActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ViewPropertyAnimator alpha;
        ViewPropertyAnimator duration;
        switch (this.mode) {
            case 0:
                View view = activity.preview;
                if (view == null) {
                    // preview must be assigned before mode 0 runs; otherwise this throws
                    // UninitializedPropertyAccessException.
                    Intrinsics.throwUninitializedPropertyAccessException("preview");
                    throw null;
                }
                ViewParent parent = view.getParent();
                View parentView = parent instanceof View ? (View) parent : null;
                // Fade out the preview container before finishing; finish at once if that is not possible.
                if (parentView != null) {
                    ViewPropertyAnimator animate = parentView.animate();
                    if (animate != null && (alpha = animate.alpha(0.0f)) != null && (duration = alpha.setDuration(150L)) != null) {
                        // The end action is a new instance with mode 1, so after the fade it only
                        // calls finish and does not start another animation.
                        ViewPropertyAnimator viewPropertyAnimator = duration.withEndAction(new PreviewDismisser(activity, 1));
                        if (viewPropertyAnimator != null) {
                            viewPropertyAnimator.start();
                            return;
                        }
                    }
                }
                activity.finish();
                return;
            default:
                activity.finish();
                return;
        }
    }
}
