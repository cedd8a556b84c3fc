package com.kk.android.lockpattern;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

import inno.calculator.vault.R;

/**
 * Pattern lock screen in compare mode: the drawn pattern is compared with the one given in
 * {@link #EXTRA_PATTERN}; the subclass decides what success, failure and back do.
 */
public abstract class LockPatternActivity extends AppCompatActivity {

    public static final String ACTION_CREATE_PATTERN = "com.kk.android.lockpattern.CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "com.kk.android.lockpattern.COMPARE_PATTERN";
    public static final String EXTRA_PATTERN = "com.kk.android.lockpattern.PATTERN";

    /** Shortest pattern accepted, in dots. */
    public static final int MIN_PATTERN_SIZE = 4;
    private static final long CLEAR_DELAY = 1000L;

    protected LockPatternView lockPatternView;
    protected TextView infoText;
    private int retryCount;

    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            lockPatternView.clearPattern();
            infoText.setText(R.string.lockpattern_draw_pattern);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockpattern_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.lockpattern_toolbar);
        setSupportActionBar(toolbar);
        infoText = (TextView) findViewById(R.id.lockpattern_info);
        infoText.setText(R.string.lockpattern_draw_pattern);
        lockPatternView = (LockPatternView) findViewById(R.id.lockpattern_view);
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<Integer> pattern) {
                comparePattern(LockPatternView.patternToChars(pattern));
            }
        });
    }

    private void comparePattern(char[] drawn) {
        lockPatternView.removeCallbacks(clearPatternRunnable);
        char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
        if (expected != null && Arrays.equals(expected, drawn)) {
            patternSuccess();
        } else {
            retryCount++;
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.WRONG);
            infoText.setText(R.string.lockpattern_wrong_pattern);
            lockPatternView.postDelayed(clearPatternRunnable, CLEAR_DELAY);
            patternFailed(retryCount);
        }
    }

    /** Hides the drawn pattern (the dots stay) while true. */
    public void setStealthMode(boolean stealthMode) {
        lockPatternView.setInStealthMode(stealthMode);
    }

    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    /** Called when the drawn pattern matches; returns true when the subclass has left the screen. */
    public abstract boolean patternSuccess();

    /** Called after each wrong pattern with the number of wrong patterns so far on this screen. */
    public abstract void patternFailed(int retryCount);

    /** Called instead of the default back handling. */
    public abstract void backPressed();
}
