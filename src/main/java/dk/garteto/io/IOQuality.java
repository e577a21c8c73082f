package dk.garteto.io;

/**
* This is a quality interface that defines flags on an IOItems quality.
* <p>
*/
public interface IOQuality
{
	// Constants to compare with the Quality value recived from an IO item //
	public final static int QUALITY_BAD			  = 0;
	public final static int QUALITY_UNCERTAIN = 1;
	public final static int QUALITY_GOOD		  = 3;
	
	// Bad Quality //
	public final static int BAD_NON_SPECIFIC				 = 0;		
	public final static int BAD_CONFIGURATION_ERROR	 = 1;
	public final static int BAD_NOT_CONNECTED				 = 2;
	public final static int BAD_DEVICE_FAILURE			 = 3;
	public final static int BAD_SENSOR_FAILURE			 = 4;
	public final static int BAD_LAST_KNOWN_VALUE		 = 5;
	public final static int BAD_COMM_FAILURE				 = 6;
	public final static int BAD_OUT_OF_SERVICE			 = 7;			
	
	// Uncertain Quality //
	public final static int UNCERTAIN_NON_SPECIFIC							 = 0;		
	public final static int UNCERTAIN_LAST_USABLE_VALUE					 = 1;		
	public final static int UNCERTAIN_SENSOR_NOT_ACCURATE				 = 4;		
	public final static int UNCERTAIN_ENGINEERING_UNITS_EXCEEDED = 5;		
	public final static int UNCERTAIN_SUB_NORMAL								 = 6;		
	
	// Good Quality //
	public final static int GOOD_NON_SPECIFIC 	= 0;			
	public final static int GOOD_LOCAL_OVERRIDE	= 6;			
	
	// Limit Field //
	public final static int LIMIT_NOT_LIMITED			= 0;
	public final static int LIMIT_LOWLIMITED			= 1;
	public final static int LIMIT_HIGHLIMITED			= 2;
	public final static int LIMIT_CONSTANT				= 3;
	
	/**
	* Return true if the quality is good.
	* see <code>getSubStatus()</code> for more info.
	*/
	public boolean isQualityGood();
			
	/**
	* Return an constant indicating the quality of an IOItem.
	* The quality can be checked against the <code>QUALITY_</code> constants defined in this interface.
	*/
	public int getQuality();

	/**
	* Return an constants indicating the SubStatus of an IOItem.
	*/
	public int getSubStatus();

	/**
	* Return an constant indicating the limit field of an IOItem.
	* The limit fiels can be checked against the <code>LIMIT_</code> constants defined in this interface.
	*/
	public int getLimitField();
}
