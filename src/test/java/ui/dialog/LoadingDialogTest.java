package ui.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import inno.calculator.vault.R;
import kk.gallerylock.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void successAnimationEndsAndCallsBack() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.initAndShow();
        dialog.setMessage("1 of 2");
        final boolean[] done = {false};
        dialog.showSuccess(() -> done[0] = true);
        // the Lottie composition loads on a worker thread; its frames run on the main looper clock
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done[0]);
        assertFalse(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.animation_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void confirmDialogGotItConfirms() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final boolean[] confirmed = {false};
        ConfirmDialog dialog = new ConfirmDialog(activity, () -> confirmed[0] = true);
        dialog.show();
        dialog.findViewById(R.id.got_it_button).performClick();
        assertTrue(confirmed[0]);
        assertFalse(dialog.isShowing());
    }
}
