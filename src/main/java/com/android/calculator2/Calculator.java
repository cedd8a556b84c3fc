/*
 * A calculator screen whose display text is both the input and the state. Each key press edits
 * that text in onClick; = hands the text to ExpressionEvaluator and replaces it with the formatted
 * result or the error string, and showingResult records that the display holds such a result. A
 * PerformAction set from outside is told of the display after each digit and of each press of =.
 * Only the display text survives recreation, through the saved instance state.
 */
package com.android.calculator2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.tokens.ExpressionEvaluator;
import inno.calculator.vault.R;

/**
 * A simple calculator: a display and a keypad. The expression typed is evaluated with
 * {@link ExpressionEvaluator} when = is pressed.
 */
public class Calculator extends AppCompatActivity implements View.OnClickListener {

    /** Told about the display after each digit and about every press of =. */
    public interface PerformAction {
        void onNumberClicked(String label);

        void onEqualClicked();
    }

    /**
     * The operator signs as the keypad writes them into the display: plus, and the keypad's minus,
     * times and division signs, which Lexer reads as - * /.
     */
    private static final String OPERATORS = "+\u2212\u00d7\u00f7";
    private static final String STATE_DISPLAY = "calc_display";

    private TextView display;
    private PerformAction performAction;
    /** True while the display shows a result or an error: the next digit starts afresh. */
    private boolean showingResult;

    private static final int[] KEYS = {
            R.id.calc_digit_0, R.id.calc_digit_1, R.id.calc_digit_2, R.id.calc_digit_3, R.id.calc_digit_4,
            R.id.calc_digit_5, R.id.calc_digit_6, R.id.calc_digit_7, R.id.calc_digit_8, R.id.calc_digit_9,
            R.id.calc_dec_point, R.id.calc_op_add, R.id.calc_op_sub, R.id.calc_op_mul, R.id.calc_op_div,
            R.id.calc_del, R.id.calc_clear, R.id.calc_equal};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator);
        display = (TextView) findViewById(R.id.calc_display);
        for (int id : KEYS) {
            findViewById(id).setOnClickListener(this);
        }
        if (savedInstanceState != null) {
            display.setText(savedInstanceState.getString(STATE_DISPLAY, ""));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DISPLAY, display.getText().toString());
    }

    public void setPerformAction(PerformAction performAction) {
        this.performAction = performAction;
    }

    @Override
    public void onClick(View v) {
        String text = display.getText().toString();
        int id = v.getId();
        if (id == R.id.calc_clear) {
            display.setText("");
            showingResult = false;
        } else if (id == R.id.calc_del) {
            // After a result or an error, delete clears the whole display rather than one
            // character.
            if (showingResult) {
                text = "";
            }
            display.setText(text.isEmpty() ? "" : text.substring(0, text.length() - 1));
            showingResult = false;
        } else if (id == R.id.calc_equal) {
            onEqual(text);
        } else if (id == R.id.calc_dec_point) {
            if (showingResult) {
                text = "";
            }
            // Only one decimal point is allowed per number: for "1.5+2" the last number is "2", so
            // a point is added, while for "1.5" nothing changes.
            if (!lastNumber(text).contains(".")) {
                display.setText(text + ".");
            }
            showingResult = false;
        } else if (id == R.id.calc_op_add || id == R.id.calc_op_sub || id == R.id.calc_op_mul
                || id == R.id.calc_op_div) {
            onOperator(text, ((TextView) v).getText().toString());
        } else {
            // Every key not matched above is a digit key; after a result, the digit starts a new
            // expression instead of extending the result.
            if (showingResult) {
                text = "";
            }
            showingResult = false;
            display.setText(text + ((TextView) v).getText());
            if (performAction != null) {
                // Passes the whole display text after the digit, not just the key's label.
                performAction.onNumberClicked(display.getText().toString());
            }
        }
    }

    private void onOperator(String text, String op) {
        // An error message is discarded before an operator, but a numeric result is kept, so
        // pressing + after the result 7 gives "7+" and the calculation goes on from it.
        if (showingResult && text.equals(getString(R.string.calc_error))) {
            text = "";
        }
        showingResult = false;
        boolean endsWithOperator = !text.isEmpty() && OPERATORS.indexOf(text.charAt(text.length() - 1)) >= 0;
        // The minus sign is exempt so that it can follow another operator as the sign of the next
        // number, as in "5×−2", which Lexer reads as a negative number.
        if (endsWithOperator && !op.equals("\u2212")) {
            // a second operator replaces the first
            text = text.substring(0, text.length() - 1);
        }
        display.setText(text + op);
    }

    private void onEqual(String text) {
        // A second press of = while a result is shown leaves the result unchanged; the listener
        // below is still told of every press.
        if (!text.isEmpty() && !showingResult) {
            String result;
            try {
                result = ExpressionEvaluator.format(ExpressionEvaluator.evaluate(text));
            } catch (ArithmeticException | IllegalArgumentException e) {
                result = getString(R.string.calc_error);
            }
            display.setText(result);
            showingResult = true;
        }
        if (performAction != null) {
            performAction.onEqualClicked();
        }
    }

    /** The number being typed at the end of the display text. */
    private static String lastNumber(String text) {
        int i = text.length();
        // Scans back to the last operator sign; if there is none, the whole text is the number.
        while (i > 0 && OPERATORS.indexOf(text.charAt(i - 1)) < 0) {
            i--;
        }
        return text.substring(i);
    }
}
