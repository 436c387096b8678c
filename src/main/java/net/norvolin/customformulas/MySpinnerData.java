package net.norvolin.customformulas;

//spinner item: a display string plus an id value

public class MySpinnerData {

	String spinnerText;
	long value;
	
	public MySpinnerData(String spinnerText,long value) {
		super();
		this.spinnerText=spinnerText;
		this.value=value;
		
	}
	
	public String getSpinnerText() {
		return spinnerText;
	}

	public long getValue() {
		return value;
	}
    
	/**
	 * ArrayAdapter shows each item through toString, so only the display text is returned.
	 */
	public String toString()
	{
		return spinnerText;
	}
	
}
