package app.tokens;

/*
A Token represents an identifiable language element.
Token constants and their descriptions are:

Symbol			Value		Description
TOKEN_NUM		9			A numeric constant
TOKEN_VAR		10			A variable name
TOKEN_FUNC		11			A function name
*/
class Token {
	
	double number;		//Used if the token is a number (TOKEN_NUM)
    //Used if the token is a variable (TOKEN_VAR) or function name
	String text = null;
	final int kind;			//Designated numerical value of token (see above)
	final int lineNo, colNo;
	final byte flags;	//Numeric flags
	int rank;			//Token rank: 1 for functions, -3 for everything else
	int extra;
	
	Token(int kind, int lineNo, int colNo, int flags) {
		this.kind = kind;
		this.lineNo = lineNo;
		this.colNo = colNo;
		this.flags = (byte)flags;
		this.rank = this.kind==11 ? 1 : -3;

	}
	
	Token setNumber(double value) { number = value; return this; }
	Token setText(String value) { text = value; return this; }

	
	/**Determines if the text ends in a quote
	 * @return true if the text ends in ', and false otherwise
	 */
	public boolean endsWithQuote() {
		if((text!=null) && (text.length()>0) && (text.charAt(text.length()-1)=='\''))
			return true;
		else return false;
	}
	
	@Override
	public String toString() {
		switch(kind) {
			case 10:
				return text;
			case 9:
				return ""+number;
			case 11:
				return text+'('+rank+')';
			default:
				return ""+kind;
		}
	}
}
