/*
 * Modal loading dialog: initAndShow binds the views, sizes them and shows a progress bar, message
 * area and native ad; showSuccess then swaps the progress bar for a Lottie animation and closes
 * the dialog. initAndShow must run before setMessage or showSuccess, since those use view fields
 * it assigns. When the animation ends, a DelayedDismissTask waits 700 ms and runCallbackAndDismiss
 * calls the completion listener and dismisses; a cancelled animation does this at once. The owning
 * activity supplies resources and the ad host, and is checked for destruction before closing.
 */
package ui.dialog;

import android.animation.Animator;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import app.anim.AnimationUtilities;
import inno.calculator.vault.R;

import kk.commonutils.AdUtils;
import kk.commonutils.DeviceUtils;
import kk.gallerylock.BaseActivity;

public class LoadingDialog extends Dialog {

    private BaseActivity ownerActivity;
    private TextView messageText;
    private ProgressBar progressBar;
    private LottieAnimationView animationView;
    private TextView titleText;

    public LoadingDialog(BaseActivity context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ownerActivity = context;
        // Not cancelable, so back does not close it; it closes only through runCallbackAndDismiss
        // or an outside dismiss call.
        setCancelable(false);
        setContentView(R.layout.dialog_loading);
    }

    /**
     * Returns without calling the listener or dismissing when the owner is null or destroyed; the
     * check is guarded at JELLY_BEAN_MR1, the level where Activity.isDestroyed appears, so below
     * it the method always proceeds. The listener runs before dismiss.
     */
    final void runCallbackAndDismiss(CompletionListener completionListener) {
        // skip when the owning activity is already gone
        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            if (ownerActivity == null || ownerActivity.isDestroyed()) {
                return;
            }
        }
        completionListener.onDone();
        dismiss();
    }

    public void initAndShow() {
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parent_layout);

        RelativeLayout loading_division = (RelativeLayout) findViewById(R.id.loading_division);
        animationView = (LottieAnimationView) findViewById(R.id.animation_view);
        titleText = (TextView) findViewById(R.id.title_txt);
        messageText = (TextView) findViewById(R.id.message_txt);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        DisplayMetrics displayMetrics = ownerActivity.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Three quarters of screen width, e.g. 1080 px gives 1080 - 270 = 810 px; the loading area
        // becomes an 810 px square and the animation a third of that, 270 px.
        int layoutWidth = screenWidth - screenWidth / 4;
        ViewGroup.LayoutParams parentLayoutParams = parentLayout.getLayoutParams();
        parentLayoutParams.width = layoutWidth;

        ViewGroup.LayoutParams loadingDivisionParams = loading_division.getLayoutParams();
        loadingDivisionParams.width = layoutWidth;
        loadingDivisionParams.height = layoutWidth;

        ViewGroup.LayoutParams animationViewParams = animationView.getLayoutParams();
        animationViewParams.width = layoutWidth / 3;
        animationViewParams.height = layoutWidth / 3;

        // INVISIBLE keeps the animation's space in the layout until showSuccess reveals it.
        animationView.setVisibility(View.INVISIBLE);
        messageText.setText("");

        final RelativeLayout adContainer = findViewById(R.id.adContainer);
        // The ad container is made visible and faded in only once AdUtils reports a ready ad view.
        AdUtils.showNativeAd(ownerActivity, adContainer, layoutWidth, Color.parseColor("#e1e1e1"), new AdUtils.ViewReadyListener() {
            @Override
            public void onViewReady(View nativeAdView) {
                adContainer.setVisibility(View.VISIBLE);
                AnimationUtilities.animateIn(adContainer, 100);
            }
        });

        show();
    }

    public void showSuccess(CompletionListener completionListener) {
        messageText.setText("");
        titleText.setText("Done!");
        // Each call adds another listener; when the animation ends it schedules the delayed
        // callback and dismissal.
        animationView.addAnimatorListener(new DismissAnimationListener(this, completionListener));
        // The progress bar fades out over 200 ms and is then removed from layout while the
        // animation fades in over the same time.
        AnimationUtilities.animateOut(progressBar, 200, new AnimationUtilities.AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                progressBar.setVisibility(View.GONE);
            }
        });
        animationView.setVisibility(View.VISIBLE);
        animationView.playAnimation();
        AnimationUtilities.animateIn(animationView, 200);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public interface CompletionListener {
        void onDone();
    }

    class DismissAnimationListener implements Animator.AnimatorListener {
        final LoadingDialog loadingDialog;
        final CompletionListener completionListener;

        DismissAnimationListener(LoadingDialog loadingDialog, CompletionListener completionListener) {
            this.loadingDialog = loadingDialog;
            this.completionListener = completionListener;
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // new Handler() binds to the calling thread's looper; the 700 ms delay keeps the
            // finished animation on screen before the callback and dismissal.
            Handler handler = new Handler();
            DelayedDismissTask delayedDismissTask = new DelayedDismissTask(this);
            handler.postDelayed(delayedDismissTask, 700);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Cancellation skips the 700 ms delay and finishes at once.
            loadingDialog.runCallbackAndDismiss(completionListener);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

        class DelayedDismissTask implements Runnable {
            final DismissAnimationListener listener;

            DelayedDismissTask(DismissAnimationListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.loadingDialog.runCallbackAndDismiss(listener.completionListener);
            }
        }
    }
}
