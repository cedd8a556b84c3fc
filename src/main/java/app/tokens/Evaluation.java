/*
 * Evaluates the Lexer's tokens as they arrive, using one stack of numbers and one stack of pending
 * operators. apply() pushes each number; before pushing an operator it reduces the earlier
 * operators of equal or higher precedence, and result() reduces whatever remains. reset() must
 * come before the first apply(), and expectNumber enforces a strict number, operator, number
 * order.
 */
package app.tokens;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A TokenVisitor that computes the value of an infix expression of numbers and + - * /,
 * with * and / binding tighter than + and -.
 */
class Evaluation extends TokenVisitor {

    private final Deque<Double> values = new ArrayDeque<>();
    private final Deque<Token> operators = new ArrayDeque<>();
    /**
     * True where the next token must be a number: at the start and after each operator. Because of
     * it, whenever reduce() runs the values stack holds one more entry than the operators stack,
     * so reduce() always finds two operands.
     */
    private boolean expectNumber = true;

    @Override
    void reset() {
        values.clear();
        operators.clear();
        expectNumber = true;
    }

    @Override
    void apply(Token token) {
        if (token.kind == 9) {
            if (!expectNumber) {
                throw new IllegalArgumentException("Missing operator at column " + token.colNo);
            }
            values.push(token.number);
            expectNumber = false;
        } else if (token.kind == 10 || token.kind == 11) {
            throw new IllegalArgumentException("Unknown name " + token.text);
        } else {
            if (expectNumber) {
                throw new IllegalArgumentException("Operator without a number before it at column " + token.colNo);
            }
            // Reducing on >= makes operators of equal precedence group from the left: for 2-3+4
            // the minus is applied (giving -1) before + is pushed, so the result is 3, not -5. A
            // higher-precedence operator waits instead: in 2+3*4 the * stays on the stack above +,
            // and result() gives 14.
            while (!operators.isEmpty() && precedence(operators.peek()) >= precedence(token)) {
                reduce();
            }
            operators.push(token);
            expectNumber = true;
        }
    }

    /** The value of the tokens applied since the last reset. */
    double result() {
        if (expectNumber) {
            throw new IllegalArgumentException("Expression ends without a number");
        }
        while (!operators.isEmpty()) {
            reduce();
        }
        double value = values.pop();
        // Catches a value that went past the double range, such as 1e308*10, as well as any NaN.
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            throw new ArithmeticException("Overflow");
        }
        return value;
    }

    private void reduce() {
        Token operator = operators.pop();
        double right = values.pop();
        double left = values.pop();
        switch (operator.kind) {
            case '+':
                values.push(left + right);
                break;
            case '-':
                values.push(left - right);
                break;
            case '*':
                values.push(left * right);
                break;
            case '/':
                if (right == 0) {
                    throw new ArithmeticException("Division by zero");
                }
                values.push(left / right);
                break;
            default:
                throw new IllegalArgumentException("Unknown operator " + operator);
        }
    }

    private static int precedence(Token operator) {
        return operator.kind == '*' || operator.kind == '/' ? 2 : 1;
    }
}
