package dk.garteto.io;

/** An item whose value a test sets, as a caller's own DefaultIOItem does. */
class ValueItem extends DefaultIOItem {
	/**
	 * volatile because the group's polling thread reads the value while the test thread writes it.
	 */
	volatile Object value;

	ValueItem(IOGroup group, String actionCommand, Object value) {
		super(group, actionCommand, IOItem.DATATYPE_INT, true, actionCommand);
		this.value = value;
	}

	/**
	 * Returns the stored value for every read mode, so a device read and a cache read always
	 * agree.
	 */
	public Object readValue() { return value; }
	public void writeIntValue(int v) { value = v; }
	public void writeValue(int v) { value = v; }
	public void writeValue(float v) { value = v; }
	public void writeValue(double v) { value = v; }
	public void writeValue(boolean v) { value = v; }
	public void writeValue(Boolean v) { value = v; }
	public void writeValue(String v) { value = v; }
}
