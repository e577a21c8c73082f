package dk.garteto.io.opc.opcclient.license;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Contains the client license information.
 */
public class LicenseInfo {
	/** Single user license type. */
	public static final int SINGLE_USER = 0;
	/** Limited network license type. */
	public static final int LIMITED_NETWORK	= 1;
	/** Floating network license type. */
	public static final int FLOATING_NETWORK = 2;

	/** List of {@link Product}s defined in the license. */
	private Vector editions;
	/** Name of this license. */
	private String name;
	/** The active {@link Product} defined in this license. */
	private Product selected;
	/** The license file. */
	private File file;

	/**
	 * Create an instance with specified name.
	 * @param name The name of the license.
	 */
	public LicenseInfo(String name) {
		this.name = name;
		editions = new Vector();
	}

	/**
	 * Get a list of products defined for this LicenseInfo object.
	 * @return array of defines Product objects
	 */
	public Product[] getEditions() {
		Product[] arr = new Product[editions.size()];
		for (int i = 0; i < arr.length; i++)
			arr[i] = (Product) editions.elementAt(i);
		return arr;
	}

	/**
	 * Add a product definition to this LicenseInfo object. The first Product
	 * object defined will be set as the active product, ie. the one used when
	 * data for the current license are queried.
	 * @param product The Product object to add.
	 */
	public void addEdition(Product product) {
		if (editions.size() == 0)
			selected = product;
		editions.addElement(product);
	}

	/**
	 * Find a module of the active product by name.
	 * @param name The module name.
	 * @return the matching module, or null if there is none
	 */
	public Module findModule(String name) {
		for (int i = 0; i < Product.modulesOf(selected).size(); i++) {
			if (Module.nameOf((Module) Product.modulesOf(selected).elementAt(i)).equals(name))
				return (Module) Product.modulesOf(selected).elementAt(i);
		}
		return null;
	}

	/**
	 * Checks whether the license is active and the named module of the active
	 * product has not expired.
	 * @param name The module name.
	 * @return true if the module is valid
	 */
	public boolean isModuleValid(String name) {
		boolean result = false;
		if (isLicenseActive()) {
			Module module = null;
			for (int i = 0; i < Product.modulesOf(selected).size(); i++) {
				if (Module.nameOf((Module) Product.modulesOf(selected).elementAt(i)).equals(name)) {
					module = (Module) Product.modulesOf(selected).elementAt(i);
					break;
				}
			}

			if (module != null) {
				Date curDate = Calendar.getInstance().getTime();
				result = curDate.before(module.getExpiryDate());
			}
		}

		return result;
	}

	/**
	 * Checks whether the license is active and the first module of the active
	 * product with the given level has not expired.
	 * @param type The module level.
	 * @return true if such a module is valid
	 */
	public boolean isValidForType(int type) {
		boolean result = false;
		if (isLicenseActive()) {
			Module module = null;
			for (int i = 0; i < Product.modulesOf(selected).size(); i++) {
				if (((Module) Product.modulesOf(selected).elementAt(i)).getLevel() == type) {
					module = (Module) Product.modulesOf(selected).elementAt(i);
					break;
				}
			}

			if (module != null) {
				Date curDate = Calendar.getInstance().getTime();
				result = curDate.before(module.getExpiryDate());
			}
		}

		return result;
	}

	public boolean isLicenseActive() {
		Date expiry = selected.getExpiryDate();
		Date curDate = Calendar.getInstance().getTime(); //current date

		return expiry.after(curDate);
	}

	public Module[] getModules() {
		return selected.getModules();
	}

	/**
	 * Change the currently selected {@link Product}.
	 * @param name The name of the Product to select.
	 */
	public void selectByName(String name) {
		for (int i = 0; i < editions.size(); i++) {
			if (Product.nameOf((Product) editions.elementAt(i)).equals(name))
				selected = (Product) editions.elementAt(i);
		}
	}

	public void selectByIndex(int index) {
		if ((index >= 0) && (index < editions.size()))
			selected = (Product) editions.elementAt(index);
	}

	/**
	 * Returns the name given this LicenseInfo object.
	 * @return license name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the currently active Product object.
	 * @return product definition
	 */
	public Product getSelected() {
		return selected;
	}

	/**
	 * The license file. Not guaranteed to be set.
	 * @return license file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Set the license file.
	 * @param file The license file.
	 */
	public void setFile(File file) {
		this.file = file;
	}

	private String lookupString(ResourceBundle rb, String key) {
		try {
			return rb.getString(key);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Generate a string reporting license information.
	 * @param rb localized ResourceBundle with keys for displaying
	 * @param showDetails include the expiry information
	 * @return string containing license description
	 */
	public String describe(ResourceBundle rb, boolean showDetails) {
		String result = name;
		if (getSelected() != null) {
			result += xorDecode("");
			result += getSelected().getName();
		}
		result += xorDecode("");
		
		if (showDetails) {
			DateFormat dateFormat = new SimpleDateFormat((!(lookupString(rb, xorDecode(""))==null) ? lookupString(rb, xorDecode("")) : xorDecode("")));
			result += (!(lookupString(rb, xorDecode(""))==null) ? lookupString(rb, xorDecode("")) + xorDecode("") : xorDecode(""));
			result += ((getSelected().getExpiry().equals(xorDecode(""))) ? (!(lookupString(rb, xorDecode(""))==null) ? lookupString(rb, xorDecode("")) : xorDecode("")) : dateFormat.format(getSelected().getExpiryDate()));
			result += xorDecode("");
		}

		if (getSelected() != null) {
			String detailSingle = (!(lookupString(rb, xorDecode(""))==null) ? lookupString(rb, xorDecode("")) : xorDecode(""));
			String detailLimited = (!(lookupString(rb, xorDecode(""))==null) ? lookupString(rb, xorDecode("")) : xorDecode(""));
			String detailFloating = (!(lookupString(rb, xorDecode(""))==null) ? lookupString(rb, xorDecode("")) : xorDecode(""));
			String formatExpiry = (!(lookupString(rb, xorDecode(""))==null) ? lookupString(rb, xorDecode("")) : xorDecode(""));
			
			result += (!(lookupString(rb, xorDecode(""))==null) ? lookupString(rb, xorDecode("")) + xorDecode("") : xorDecode(""));
			
			if (Product.stateOf(getSelected()) == SINGLE_USER)
				result += detailSingle;
			
			if (Product.stateOf(getSelected()) == FLOATING_NETWORK)
				result += detailLimited;
			
			if (Product.stateOf(getSelected()) == LIMITED_NETWORK) {
				if (getSelected().getLimit() == 1)
					result += detailFloating;
				else
					result += MessageFormat.format(formatExpiry, new Object[]{new Integer(getSelected().getLimit())});
			}
			
			result += xorDecode("");
		}

		if (getSelected() == null) return result;

		for (int i = 0; i < getSelected().getModules().length; i++) {
			result += getSelected().getModules()[i].getName() + xorDecode("");

			if (getSelected().getModules()[i].getPropertyNames().length > 0) {
				for (int j = 0; j < getSelected().getModules()[i].getPropertyNames().length; j++) {
					result += "\t" + getSelected().getModules()[i].getPropertyNames()[j] + xorDecode("") + getSelected().getModules()[i].getProperty(getSelected().getModules()[i].getPropertyNames()[j]) + xorDecode("");
				}

				// separates the properties from the items that follow
				if (getSelected().getModules()[i].getItems().length > 0)
					result += xorDecode("");
			}

			if (getSelected().getModules()[i].getItems().length > 0) {
				for (int j = 0; j < getSelected().getModules()[i].getItems().length; j++) {
					result += "\t" + getSelected().getModules()[i].getItems()[j].getName() + xorDecode("");

					if (getSelected().getModules()[i].getItems()[j].getAttributeNames().length > 0) {
						for (int k = 0; k < getSelected().getModules()[i].getItems()[j].getAttributeNames().length; k++) {
							result += xorDecode("") + getSelected().getModules()[i].getItems()[j].getAttributeNames()[k] + xorDecode("") + getSelected().getModules()[i].getItems()[j].getAttribute(getSelected().getModules()[i].getItems()[j].getAttributeNames()[k]) + xorDecode("");
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Decode encoded string. Uses XOR string decoding.
	 * @param s The string to decode.
	 * @return unencoded string
	 */
	static private String xorDecode(String s) {
		char[] C = s.toCharArray();
		char[] cycle = {3, 123, 7, 40, 33};
		int m = C.length;

		for (int i = 0; i < m; i++) {
			C[i] = (char) (C[i] ^ cycle[i%cycle.length]);
		}

		return new String(C);
	}
}
