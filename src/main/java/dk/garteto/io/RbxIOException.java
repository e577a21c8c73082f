package dk.garteto.io;

public class RbxIOException extends Exception
{   
	/**
	* Instantiate this RbxIOException with a message
	* @param msg the message for the exception.
	*/
	public RbxIOException(String msg)
	{
		super(msg);
	}
	
	public static int errorCode;
}
