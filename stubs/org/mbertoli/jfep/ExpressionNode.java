// Stand-in for the JFEP expression library, written for this project from what its callers use;
// not the library's own code.
package org.mbertoli.jfep;

/**
 * A parsed expression tree, as returned by Parser.getTree().
 */
public abstract class ExpressionNode {

	/**
	 * Evaluates the tree. Comparisons give 1 or 0, and a variable never given a value gives NaN.
	 */
	public abstract double getValue();

	/**
	 * Gives every occurrence of the named variable in this tree the value.
	 */
	public abstract void setVariable(String name, double value);
}
