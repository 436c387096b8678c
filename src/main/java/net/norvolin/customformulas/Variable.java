/*
 * Plain mutable holder for one formula variable, read and written field by field through getters
 * and setters. The eight-argument constructor fills every field except variableID, which keeps
 * Java's default 0 until setVariableID is called. The no-argument constructor leaves every field
 * at its default: null name and description, false flags and zero numbers.
 */
package net.norvolin.customformulas;

/**
 * One row of the Variables table: an input or output of a formula. The default value is not a
 * column of its own; MySQLiteHelper packs it into the stored description.
 */
public class Variable {

	private long variableID;
	private String name;
	private long formulaID;
	private String description;
	/**
	 * True for an input and false for an output; toString prints it as the word input or output.
	 */
	private boolean isInput;
	private int order;
	/**
	 * Number of decimals for an output. In ComputeActivityTest, 0 and 2 give that many places,
	 * while -1 to -4 give hh:mm:ss, mm:ss, degrees-minutes-seconds and degrees-decimal-minutes
	 * text.
	 */
	private int precision;
	/**
	 * defaultValue only counts while this is true; toString leaves the default part out otherwise,
	 * even if defaultValue is, say, 5.
	 */
	private boolean hasDefault;
	private double defaultValue;

	public Variable() {
	}

	public Variable(String name, long formulaID, String description, boolean isInput, int order,
			int precision, boolean hasDefault, double defaultValue) {
		this.name = name;
		this.formulaID = formulaID;
		this.description = description;
		this.isInput = isInput;
		this.order = order;
		this.precision = precision;
		this.hasDefault = hasDefault;
		this.defaultValue = defaultValue;
	}

	public long getVariableID() {
		return variableID;
	}
	public void setVariableID(long variableID) {
		this.variableID = variableID;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public long getFormulaID() {
		return formulaID;
	}
	public void setFormulaID(long formulaID) {
		this.formulaID = formulaID;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getIsInput() {
		return isInput;
	}
	public void setIsInput(boolean isInput) {
		this.isInput = isInput;
	}

	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}

	public int getPrecision() {
		return precision;
	}
	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public boolean getHasDefault() {
		return hasDefault;
	}
	public void setHasDefault(boolean hasDefault) {
		this.hasDefault = hasDefault;
	}

	public double getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(double defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String toString() {
		return "Variable [id=" + variableID + ", formulaID=" + formulaID + ", name=" + name
				+ ", description=" + description + ", " + (isInput ? "input" : "output")
				+ ", order=" + order + ", precision=" + precision
				+ (hasDefault ? ", default=" + defaultValue : "") + "]";
	}
}
