package app.tokens;

import java.math.BigDecimal;
import java.math.MathContext;

/** Evaluates the calculator's display text: the Lexer's Tokens fed to an Evaluation. */
public final class ExpressionEvaluator {

    private ExpressionEvaluator() {
    }

    /**
     * @throws ArithmeticException      on division by zero or overflow
     * @throws IllegalArgumentException when the text is not a complete expression
     */
    public static double evaluate(String text) {
        Evaluation evaluation = new Evaluation();
        evaluation.reset();
        for (Token token : Lexer.tokenize(text)) {
            evaluation.apply(token);
        }
        return evaluation.result();
    }

    /** The value as the display shows it: at most 12 significant digits, no trailing zeros. */
    public static String format(double value) {
        if (value == 0) {
            return "0";
        }
        BigDecimal rounded = new BigDecimal(value).round(new MathContext(12)).stripTrailingZeros();
        double size = Math.abs(value);
        return size >= 1e-6 && size < 1e12 ? rounded.toPlainString() : rounded.toString();
    }
}
