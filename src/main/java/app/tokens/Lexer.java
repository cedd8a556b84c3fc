package app.tokens;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the calculator's display text into Tokens: numbers (kind 9) and the operators
 * + - * / (kind = the operator's character). The keypad's signs \u2212 \u00d7 \u00f7 are read as - * /.
 * A minus at the start or right after an operator belongs to the number that follows.
 */
class Lexer {

    static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = normalize(text.charAt(i));
            if (Character.isWhitespace(c) || c == ',') {
                i++;
            } else if (isNumberStart(text, i, tokens)) {
                int start = i;
                i++;
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                String number = text.substring(start, i).replace('\u2212', '-');
                if (number.equals(".") || number.equals("-") || number.equals("-.")) {
                    throw new IllegalArgumentException("No number at column " + start);
                }
                tokens.add(new Token(9, 1, start, 0).setNumber(Double.parseDouble(number)));
            } else if (c == '+' || c == '-' || c == '*' || c == '/') {
                tokens.add(new Token(c, 1, i, 0).setText(String.valueOf(c)));
                i++;
            } else {
                throw new IllegalArgumentException("Unexpected '" + text.charAt(i) + "' at column " + i);
            }
        }
        return tokens;
    }

    private static boolean isNumberStart(String text, int i, List<Token> tokens) {
        char c = text.charAt(i);
        if (Character.isDigit(c) || c == '.') {
            return true;
        }
        boolean unaryPlace = tokens.isEmpty() || tokens.get(tokens.size() - 1).kind != 9;
        return normalize(c) == '-' && unaryPlace;
    }

    private static char normalize(char c) {
        switch (c) {
            case '\u2212':
                return '-';
            case '\u00d7':
                return '*';
            case '\u00f7':
                return '/';
            default:
                return c;
        }
    }
}
