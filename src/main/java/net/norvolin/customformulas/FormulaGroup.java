/*
 * Holds the fields of one formula group row, filled by its constructors or setters and read
 * through getters and toString.
 */
package net.norvolin.customformulas;

/**
 * One row of the FormulaGroups table: a named group of formulas inside a category.
 */
public class FormulaGroup {

	private long formulaGroupID;
	private String name;
	/**
	 * The id of the Category this group belongs to; an import uses the category chosen in the app.
	 */
	private long categoryID;
	/**
	 * An import stores "" when the GROUP line has no description field.
	 */
	private String description;

	public FormulaGroup() {
	}

	public FormulaGroup(String name, long categoryID, String description) {
		this.name = name;
		this.categoryID = categoryID;
		this.description = description;
	}

	public long getFormulaGroupID() {
		return formulaGroupID;
	}
	public void setFormulaGroupID(long formulaGroupID) {
		this.formulaGroupID = formulaGroupID;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public long getCategoryID() {
		return categoryID;
	}
	public void setCategoryID(long categoryID) {
		this.categoryID = categoryID;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String toString() {
		return "FormulaGroup [id=" + formulaGroupID + ", name=" + name + ", categoryID=" + categoryID
				+ ", description=" + description + "]";
	}
}
