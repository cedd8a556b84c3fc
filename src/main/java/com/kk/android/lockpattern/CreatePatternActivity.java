/*
 * Runs the two-step creation of a pattern. onPatternDrawn keeps a first drawing of at least
 * MIN_PATTERN_SIZE dots in firstPattern, and a second drawing equal to it ends the activity with
 * the pattern as its result. A first drawing that is too short, or a second drawing that differs,
 * is shown as wrong; in the second case the process starts over.
 */
package com.kk.android.lockpattern;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

import inno.calculator.vault.R;

/**
 * Pattern lock screen in create mode: the user draws a new pattern twice; when both match the
 * activity finishes with RESULT_OK and the pattern (char[]) in {@link #EXTRA_PATTERN}.
 */
public abstract class CreatePatternActivity extends AppCompatActivity {

    /**
     * These are the same strings as LockPatternActivity's constants, so both screens share one
     * intent protocol.
     */
    public static final String ACTION_CREATE_PATTERN = LockPatternActivity.ACTION_CREATE_PATTERN;
    public static final String EXTRA_PATTERN = LockPatternActivity.EXTRA_PATTERN;

    private static final long CLEAR_DELAY = 1000L;

    protected LockPatternView lockPatternView;
    protected TextView infoText;
    /**
     * Null until a valid first drawing is kept, and set back to null when the second drawing
     * differs.
     */
    private char[] firstPattern;

    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            lockPatternView.clearPattern();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockpattern_create_activity);
        infoText = (TextView) findViewById(R.id.lockpattern_info);
        infoText.setText(R.string.lockpattern_draw_pattern);
        lockPatternView = (LockPatternView) findViewById(R.id.lockpattern_view);
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<Integer> pattern) {
                onPatternDrawn(pattern);
            }
        });
    }

    private void onPatternDrawn(List<Integer> pattern) {
        // Cancels a pending clear, so that it cannot wipe the feedback for this new drawing.
        lockPatternView.removeCallbacks(clearPatternRunnable);
        char[] drawn = LockPatternView.patternToChars(pattern);
        if (firstPattern == null) {
            // A drawing that is too short, such as three dots against the minimum of 4, is
            // rejected and nothing is kept.
            if (drawn.length < LockPatternActivity.MIN_PATTERN_SIZE) {
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.WRONG);
                infoText.setText(R.string.lockpattern_connect_4_dots);
            } else {
                firstPattern = drawn;
                infoText.setText(R.string.lockpattern_draw_again);
            }
        } else if (Arrays.equals(firstPattern, drawn)) {
            Intent result = new Intent();
            result.putExtra(EXTRA_PATTERN, drawn);
            setResult(RESULT_OK, result);
            finish();
            return;
        } else {
            firstPattern = null;
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.WRONG);
            infoText.setText(R.string.lockpattern_patterns_differ);
        }
        // After any drawing that does not finish the activity, the grid is cleared one second
        // later.
        lockPatternView.postDelayed(clearPatternRunnable, CLEAR_DELAY);
    }
}
