package dk.garteto.io.opc.opcclient.license;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Product {

  // CONTENT
  private int version;
  private String name;
  private String code;
  private String title;
  private String expiry;
  private int limit;
  private int state;
  private Vector modules;
  private Hashtable properties;
  private LicenseInfo owner;

  /**
   * Initiate the product
   */
  public Product( LicenseInfo owner, String name, String code, String title, int version ) {
    this.owner = owner;
    this.name = name;
    this.code = code;
    this.title = title;
    this.expiry = null;
    this.version = version;
    this.modules = new Vector();
    this.properties = new Hashtable();
  }

  public void setExpiry( String expiry ) {
    this.expiry = expiry;
  }

  public String getExpiry() {
    return expiry;
  }

  public Date getExpiryDate() {
    Date d = null;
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
        d = null;
      }
    }
    return d;
  }

  /**
   * Get the version
   */
  public int getVersion() {
    return version;
  }

  /**
   * Add a module to the product
   */
  public void addModule( Module module ) {
    modules.addElement( module );
  }

  public Module[] getModules() {
    Module[] array = new Module[ modules.size() ];
    for( int i = 0; i < array.length; i++ ) {
      array[ i ] = (Module)modules.elementAt( i );
    }
    return array;
  }

  /**
   * Get the name
   */
  public String getName() {
    return name;
  }
  
  /**
   * Set the name
   */
  public void setName( String name ) {
    this.name = name;
  }

  /**
   * Get the code
   */
  public String getCode() {
    return code;
  }
  
  /**
   * Set the code
   */
  public void setCode( String code ) {
    this.code = code;
  }  

  /**
   * Get the title
   */
  public String getTitle() {
    return title;
  }
  
  /**
   * Set the title
   */
  public void setTitle( String title ) {
    this.title = title;
  }  

  /**
   * Get the limit
   */
  public int getLimit() {
    return limit;
  }

  /**
   * Set the limit
   */
  public void setLimit( int limit ) {
    this.limit = limit;
  }  
  
  /**
   * Get the state
   */
  public int getState() {
    return state;
  }

  /**
   * Set the state
   */
  public void setState( int state ) {
    this.state = state;
  }

  /**
   * Return the label for the state
   * @return String
   */
  public String getStateLabel() {
    String stateLabel = ""; 
      switch( state ) {
        case 0:
          stateLabel = "";
          break;
        case 1:
          stateLabel = "";
          break;
        case 2:
          stateLabel = "";
          break;
      }
    return stateLabel;
  }

  /**
   * Associate a value to a given property.
   */
  public void setProperty( String key, String value ) {
    properties.put( key, value );
  }

  /**
   * Get the value associated to a given property.
   */
  public String getProperty( String key ) {
    return (String)properties.get( key );
  }

  /**
   * Retrieve the property names that may exist
   */
  public String[] getPropertyNames() {
    String[] keys = new String[ properties.size() ];
    Enumeration e = properties.keys();
    for( int i = 0; i < keys.length && e.hasMoreElements(); i++ ) {
      keys[ i ] = (String)e.nextElement();
    }
    return keys;
  }

  //RUNTIME **************************************************************************************
  
  static Vector modulesOf( Product p ) {
    return p.modules;
  }

  static String nameOf( Product p ) {
    return p.name;
  }

  static int stateOf( Product p ) {
    return p.state;
  }

  public static boolean enabled;
}
