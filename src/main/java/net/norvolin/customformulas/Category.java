package net.norvolin.customformulas;

/**
 * One row of the Categories table: an id and a name.
 */
public class Category {

	private long categoryID;
	private String name;

	public Category() {
	}

	public Category(String name) {
		this.name = name;
	}

	public long getCategoryID() {
		return categoryID;
	}
	public void setCategoryID(long categoryID) {
		this.categoryID = categoryID;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return "Category [id=" + categoryID + ", name=" + name + "]";
	}
}
