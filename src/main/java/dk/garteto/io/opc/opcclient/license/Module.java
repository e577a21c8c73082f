/*
 * Models one license module: a name, a numeric level, an expiry string, string properties and an
 * ordered list of LicenseDetail items. Callers fill it through addItem and setProperty, then query
 * items by name, check whether a named item is still valid against the current clock, or turn the
 * expiry into a Date. describe builds a text line from the properties and items, using labels from
 * a ResourceBundle where the lookup succeeds and the raw names otherwise.
 */
package dk.garteto.io.opc.opcclient.license;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

public class Module {

  // CONTENT
  private Vector items;
  private Hashtable properties;
  private int level;
  private String expiry;
  private String name;
  private LicenseInfo owner;

  public Module( LicenseInfo owner, String name, int level, String expiry ) {
    this.owner = owner;
    this.name = name;
    this.level = level;
    this.expiry = expiry;
    this.items = new Vector();
    this.properties = new Hashtable();
  }

  public void addItem( LicenseDetail item ) {
    items.addElement( item );
  }

  public void setProperty( String key, String value ) {
    properties.put( key, value );
  }

  public String getProperty( String key ) {
    return (String)properties.get( key );
  }

  public LicenseDetail[] getItems() {
    LicenseDetail[] array = new LicenseDetail[ items.size() ];
    for( int i = 0; i < array.length; i++ ) {
      array[ i ] = (LicenseDetail)items.elementAt( i );
    }
    return array;
  }

  public LicenseDetail findItem( String Name ) {
    for( int i = 0; i < items.size(); i++ ) {
      if( ( (LicenseDetail)items.elementAt( i ) ).getName().equals( Name ) ) {
        return (LicenseDetail)items.elementAt( i );
      }
    }
    return null;
  }

  /**
   * True only when the first item named code has a date strictly after now; for example, an item
   * dated tomorrow passes and one dated an hour ago fails. When no item matches, the result is
   * false.
   */
  public boolean isValidFor( String code ) {
    for( int i = 0; i < items.size(); i++ ) {
      LicenseDetail item = (LicenseDetail)items.elementAt( i );
      if( item.getName().equals( code ) ) {
        Date d = item.getDate();
        return ( (Calendar.getInstance().getTime()).before( d ) );
      }
    }
    return false;
  }

  public String[] getPropertyNames() {
    String[] keys = new String[ properties.size() ];
    Enumeration e = properties.keys();
    // Keys come in Hashtable enumeration order, not the order they were set, so describe lists
    // properties in that order.
    for( int i = 0; i < keys.length && e.hasMoreElements(); i++ ) {
      keys[ i ] = (String)e.nextElement();
    }
    return keys;
  }

  public String getName() {
    return name;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel( int level ) {
    this.level = level;
  }

  public String getExpiry() {
    return expiry;
  }

  public Date getExpiryDate() {
    Date d = null;
    // When expiry has no text, the result is 100 years from now, which in practice means it does
    // not expire.
    if( expiry.equals( "" ) ) {
      Calendar cal = Calendar.getInstance();
      cal.add( Calendar.YEAR, 100 );
      d = cal.getTime();
    }
    else {
      SimpleDateFormat format = new SimpleDateFormat( "" );
  
      try {
        d = format.parse( expiry );
      }
      catch( Exception e ) {
        // An expiry that fails to parse yields the current time, so the module reads as expiring
        // at once.
        d = Calendar.getInstance().getTime();
      }
    }
    return d;
  }
  
  public String describe( ResourceBundle Labels ) {
    String text = "";
    String[] names = getPropertyNames();
    for( int i = 0; i < names.length; i++ ) {
      if( i == 0 )
        text = text + " ";

      String label = names[ i ];
      // A missing key makes getString throw, which is caught, so the raw property name stays as
      // the label.
      try {
        label = Labels.getString( "" + names[ i ].toUpperCase() );
      }catch( Exception e ) {
      }
      
      text = text + label + "" + getProperty( names[ i ] );
      if( i < names.length - 1 ) {
        text = text + "";
      }
    }
    int nb = items.size();

    if( nb > 0 ) {
      if( properties.size() > 0 ) {
        text = text + "";
      }
      String label = "";
      try {
        label = Labels.getString( "" );
      }catch( Exception e ) {
      }
      text = text + label + " ";

      LicenseDetail[] details = getItems();
      for( int i = 0; i < details.length; i++ ) {  
        String detail = details[ i ].getName();
        try {
          // If the bundle has no entry for the item's code, the item's name is shown instead.
          detail = Labels.getString( "" + details[ i ].getCode() );
        }catch( Exception e ) {
        }
        text = text + detail + details[ i ].toDisplayString( Labels );

        if( i < details.length - 1 ) {
          text = text + "";
        }
      }
    }
    return text;
  }
  
  /**
   * This package-level accessor reads the name without going through the public getter.
   */
  static String nameOf( Module m ) {
    return m.name;
  }
}
