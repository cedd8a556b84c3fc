package app.tokens;

/**
 * A visitor over tokens.
 */
abstract class TokenVisitor {
	abstract void reset();
	abstract void apply(Token token);//Applies the visitor to a token
}
