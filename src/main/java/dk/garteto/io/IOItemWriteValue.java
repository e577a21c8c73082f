/*
 * Pairs an item with a value meant for it and an error text, which stays null until setErrorText
 * is called; all three fields can be replaced after construction.
 */
package dk.garteto.io;

public class IOItemWriteValue { 

	protected IOItem item;
	protected Object value;
	protected String errorText;

	public IOItemWriteValue(IOItem item, Object value) {
		this.item = item;
		this.value = value;
	}

	public IOItem getItem() {
		return item;
	}

	public void setItem(IOItem item) {
		this.item = item;
	}

	public Object getItemValue() {
		return value;
	}

	public void setItemValue(Object value) {
		this.value = value;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}
}
