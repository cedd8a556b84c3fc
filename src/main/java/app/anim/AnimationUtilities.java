/*
 * Fades views in and out by animating their alpha with ObjectAnimator. animateIn fades from fully
 * transparent to opaque, and animateOut fades from the current alpha to zero and then calls the
 * caller's AnimationEndListener, which may be null.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fade-in and fade-out of views (property animators, so the end callback comes without drawing).
 */
public class AnimationUtilities {

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    public static void animateIn(View view, int duration) {
        // The view is made visible before the animation starts so that the fade can be seen; the
        // alpha starts at 0 whatever it was before.
        view.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        animator.setDuration(duration);
        animator.start();
    }

    public static void animateOut(View view, int duration, final AnimationEndListener listener) {
        // Starting from getAlpha() lets an interrupted fade-in fade out from where it stands.
        // Visibility is left unchanged, so the listener is the place to hide the view.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }
}
