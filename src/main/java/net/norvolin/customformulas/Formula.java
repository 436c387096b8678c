/*
 * Holds the fields of one formula row, filled by its constructors or setters and read back through
 * getters and toString.
 */
package net.norvolin.customformulas;

/**
 * One row of the Formulas table: outputName = expression, run in the given order within its group.
 */
public class Formula {

	private long formulaID;
	/**
	 * FormulasActivity saves new formulas with an empty name; an import takes the name from the
	 * file.
	 */
	private String name;
	private long formulaGroupID;
	private String outputName;
	private String expression;
	/**
	 * A new formula in FormulasActivity gets the highest order in its group plus 1; for example,
	 * with orders 1 and 3 it gets 4.
	 */
	private int order;

	/**
	 * Leaves every field at its default so that it can be filled through the setters.
	 */
	public Formula() {
	}

	public Formula(String name, long formulaGroupID, String outputName, String expression, int order) {
		this.name = name;
		this.formulaGroupID = formulaGroupID;
		this.outputName = outputName;
		this.expression = expression;
		this.order = order;
	}

	public long getFormulaID() {
		return formulaID;
	}
	public void setFormulaID(long formulaID) {
		this.formulaID = formulaID;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public long getFormulaGroupID() {
		return formulaGroupID;
	}
	public void setFormulaGroupID(long formulaGroupID) {
		this.formulaGroupID = formulaGroupID;
	}

	public String getOutputName() {
		return outputName;
	}
	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}

	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}

	public String toString() {
		return "Formula [id=" + formulaID + ", groupID=" + formulaGroupID + ", name=" + name
				+ ", order=" + order + ", " + outputName + "=" + expression + "]";
	}
}
