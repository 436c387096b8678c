// Stand-in for the JFEP expression library, written for this project from what its callers use;
// not the library's own code.
package org.mbertoli.jfep;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses an expression into an ExpressionNode tree. From lowest to highest precedence:
 * comparisons &lt; &gt; = ! (not equal) # (&lt;=) $ (&gt;=) giving 1 or 0, then + and -, then * and /,
 * then unary + and -, then ^ (right-associative, so -2^2 is -4 and 2^3^2 is 512). Operands are
 * numbers such as 2, .5 or 1.5E3, the constants pi and e, variable names, parenthesised
 * expressions and one-argument functions: sqrt, abs, exp, ln, log (base 10), sin, cos, tan, asin,
 * acos, atan (radians) and sindeg, cosdeg, tandeg, asindeg, acosdeg, atandeg (degrees).
 */
public class Parser {

	private static final List<String> FUNCTIONS = Arrays.asList("sqrt", "abs", "exp", "ln", "log",
			"sin", "cos", "tan", "asin", "acos", "atan",
			"sindeg", "cosdeg", "tandeg", "asindeg", "acosdeg", "atandeg");

	private final String text;
	private int pos = 0;
	private final Set<String> parsedVariables = new LinkedHashSet<String>();
	private final ExpressionNode tree;

	public Parser(String expression) throws ParseError {
		text = expression;
		tree = comparison();
		if (more())
			throw error("Unexpected '" + text.charAt(pos) + "'");
	}

	public ExpressionNode getTree() {
		return tree;
	}

	/**
	 * The variable names used in the expression, in order of first use. Constants and function
	 * names are not included.
	 */
	public Set<String> getParsedVariables() {
		return parsedVariables;
	}

	private ExpressionNode comparison() throws ParseError {
		ExpressionNode node = sum();
		while (more() && "<>=!#$".indexOf(text.charAt(pos)) >= 0) {
			char op = text.charAt(pos++);
			node = new Op(op, node, sum());
		}
		return node;
	}

	private ExpressionNode sum() throws ParseError {
		ExpressionNode node = product();
		while (more() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
			char op = text.charAt(pos++);
			node = new Op(op, node, product());
		}
		return node;
	}

	private ExpressionNode product() throws ParseError {
		ExpressionNode node = unary();
		while (more() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
			char op = text.charAt(pos++);
			node = new Op(op, node, unary());
		}
		return node;
	}

	private ExpressionNode unary() throws ParseError {
		if (more() && text.charAt(pos) == '-') {
			pos++;
			return new Op('~', unary(), null);
		}
		if (more() && text.charAt(pos) == '+') {
			pos++;
			return unary();
		}
		return power();
	}

	private ExpressionNode power() throws ParseError {
		ExpressionNode node = primary();
		if (more() && text.charAt(pos) == '^') {
			pos++;
			// The exponent is a unary, so it may itself carry a sign or another ^.
			node = new Op('^', node, unary());
		}
		return node;
	}

	private ExpressionNode primary() throws ParseError {
		if (!more())
			throw error("Unexpected end of expression");
		char c = text.charAt(pos);

		if (c == '(') {
			pos++;
			ExpressionNode node = comparison();
			expect(')');
			return node;
		}

		if (Character.isDigit(c) || c == '.') {
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			// An exponent is taken only when digits follow, optionally signed.
			if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
				int p = pos + 1;
				if (p < text.length() && (text.charAt(p) == '+' || text.charAt(p) == '-'))
					p++;
				if (p < text.length() && Character.isDigit(text.charAt(p))) {
					pos = p;
					while (pos < text.length() && Character.isDigit(text.charAt(pos)))
						pos++;
				}
			}
			try {
				return new Num(Double.parseDouble(text.substring(start, pos)));
			} catch (NumberFormatException e) {
				pos = start;
				throw error("Invalid number");
			}
		}

		if (Character.isLetter(c) || c == '_') {
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
				pos++;
			String name = text.substring(start, pos);

			if (more() && text.charAt(pos) == '(') {
				if (!FUNCTIONS.contains(name)) {
					pos = start;
					throw error("Unknown function '" + name + "'");
				}
				pos++;
				ExpressionNode arg = comparison();
				expect(')');
				return new Function(name, arg);
			}
			if (name.equals("pi"))
				return new Num(Math.PI);
			if (name.equals("e"))
				return new Num(Math.E);
			parsedVariables.add(name);
			return new Variable(name);
		}

		throw error("Unexpected '" + c + "'");
	}

	/**
	 * Skips spaces and tells whether any text is left.
	 */
	private boolean more() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		return pos < text.length();
	}

	private void expect(char c) throws ParseError {
		if (!more() || text.charAt(pos) != c)
			throw error("'" + c + "' expected");
		pos++;
	}

	private ParseError error(String message) {
		return new ParseError(message + " at position " + (pos + 1) + " in \"" + text + "\"");
	}

	private static class Num extends ExpressionNode {
		private final double value;

		Num(double value) {
			this.value = value;
		}

		public double getValue() {
			return value;
		}

		public void setVariable(String name, double value) {
		}
	}

	private static class Variable extends ExpressionNode {
		private final String name;
		private double value = Double.NaN;

		Variable(String name) {
			this.name = name;
		}

		public double getValue() {
			return value;
		}

		public void setVariable(String name, double value) {
			if (this.name.equals(name))
				this.value = value;
		}
	}

	/**
	 * A binary operator, or unary minus ('~') with right null.
	 */
	private static class Op extends ExpressionNode {
		private final char op;
		private final ExpressionNode left;
		private final ExpressionNode right;

		Op(char op, ExpressionNode left, ExpressionNode right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		public double getValue() {
			double a = left.getValue();
			if (op == '~')
				return -a;
			double b = right.getValue();
			switch (op) {
			case '+': return a + b;
			case '-': return a - b;
			case '*': return a * b;
			case '/': return a / b;
			case '^': return Math.pow(a, b);
			case '<': return a < b ? 1 : 0;
			case '>': return a > b ? 1 : 0;
			case '=': return a == b ? 1 : 0;
			case '!': return a != b ? 1 : 0;
			case '#': return a <= b ? 1 : 0;
			default:  return a >= b ? 1 : 0; // '$'
			}
		}

		public void setVariable(String name, double value) {
			left.setVariable(name, value);
			if (right != null)
				right.setVariable(name, value);
		}
	}

	private static class Function extends ExpressionNode {
		private final String name;
		private final ExpressionNode arg;

		Function(String name, ExpressionNode arg) {
			this.name = name;
			this.arg = arg;
		}

		public double getValue() {
			double x = arg.getValue();
			switch (name) {
			case "sqrt": return Math.sqrt(x);
			case "abs": return Math.abs(x);
			case "exp": return Math.exp(x);
			case "ln": return Math.log(x);
			case "log": return Math.log10(x);
			case "sin": return Math.sin(x);
			case "cos": return Math.cos(x);
			case "tan": return Math.tan(x);
			case "asin": return Math.asin(x);
			case "acos": return Math.acos(x);
			case "atan": return Math.atan(x);
			case "sindeg": return Math.sin(Math.toRadians(x));
			case "cosdeg": return Math.cos(Math.toRadians(x));
			case "tandeg": return Math.tan(Math.toRadians(x));
			case "asindeg": return Math.toDegrees(Math.asin(x));
			case "acosdeg": return Math.toDegrees(Math.acos(x));
			default: return Math.toDegrees(Math.atan(x)); // atandeg
			}
		}

		public void setVariable(String name, double value) {
			arg.setVariable(name, value);
		}
	}
}
