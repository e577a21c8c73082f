/*
 * Holds one named license entry made of a raw string value, an integer code and a table of string
 * attributes, and turns them into display text. Callers add attributes after construction;
 * getAttributeNames and toDisplayString then read that table. getDate parses the value with a date
 * pattern and returns null when parsing fails.
 */
package dk.garteto.io.opc.opcclient.license;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class LicenseDetail {
	private LicenseInfo owner;
	private String name;
	private String value;
	/**
	 * Keys and values are Strings put by setAttribute; Hashtable rejects null for either one.
	 */
	private Hashtable attributes;
	private int code;

	public LicenseDetail(LicenseInfo owner, String name, String value, int code) {
		this.owner = owner;
		this.owner = owner;
		this.name = name;
		this.value = value;
		this.code = code;

		attributes = new Hashtable();
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	public String[] getAttributeNames() {
		String[] arr = new String[attributes.size()];
		Enumeration en = attributes.keys();
		// The order follows the Hashtable's key enumeration, not insertion order, and the
		// hasMoreElements check stops the loop if the keys run out before the array is full.
		for (int i = 0; ((i < arr.length) && (en.hasMoreElements())); i++)
			arr[i] = (String) en.nextElement();
		return arr;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	public Date getDate() {
		DateFormat dateFormat = new SimpleDateFormat(xorDecode(""));
		try {
			return dateFormat.parse(value);
		}
		catch (Exception e) {
			// Any parse failure, including a null value, returns null instead of throwing.
			return null;
		}
	}

	public String toDisplayString(ResourceBundle rb) {
		String result = "";

		String[] arr = getAttributeNames();
		for (int i = 0; i < arr.length; i++) {
			// Only the first attribute gets a leading space.
			if (i == 0) result += " ";

			String dispName = (String) arr[i];
			try {
				String key = xorDecode("");
				// The bundle key is a prefix plus the upper-cased attribute name; if the key is
				// missing, the raw attribute name is kept.
				dispName = rb.getString(key + dispName.toUpperCase());
			}
			catch (Exception ex) {
				//DisplayName not found, use name string
			}
			result += dispName + xorDecode("") + getAttribute((String) arr[i]);
		}

		return result;
	}

	/**
	 * Decodes encoded string. Uses XOR string decoding.
	 * @param s The string to decode.
	 * @return unencoded string
	 */
	static private String xorDecode(String s) {
		// XORs each char with the five-entry cycle, indexed by position modulo 5, so a second pass
		// with the same cycle restores the input.
		char[] C = s.toCharArray();
		char[] cycle = {'~', 'P', 'H', 'X', 'K'};
		int m = C.length;

		for (int i = 0; i < m; i++)
			C[i] = (char) (C[i] ^ cycle[i%cycle.length]);
		
		return new String(C);
	}
}
