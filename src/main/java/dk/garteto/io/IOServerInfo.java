package dk.garteto.io;

/** 
* Interface for getting basic information about a data Source
* that can be used for human readable identification (name) of that Source.
*/
public interface IOServerInfo
{
/**
* The unique server identifier as returned by the browser service.
* @return a name
*/
String getName();
 
/**
* The general server description.
* @return a desription
*/
String getDescription();
 
/**
* The server's vendor name.
* @return a vendor name
*/
String getVendor();

String toString();
}
