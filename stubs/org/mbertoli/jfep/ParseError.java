// Stand-in for the JFEP expression library, written for this project from what its callers use;
// not the library's own code.
package org.mbertoli.jfep;

/**
 * Thrown by Parser when the expression text is not valid. The message names the problem and its
 * position (1-based).
 */
public class ParseError extends Exception {

	public ParseError(String message) {
		super(message);
	}
}
