/*
 * Holds flags and content-type strings that describe what a connector supports; SendMapping starts
 * true, the other flags false.
 */
package com.dalvato.sync.client.engine.engineclient;

/**
 * 
 * Contains connector capabilities infos
 *
 */
public class TConnectorCapabilities 
{
	public boolean SendMapping = true;
	public boolean UseMapping;
	public boolean UseHashCode;
	public boolean UseSoftDelete;
	public boolean OneItemPerPackage;
	public boolean SupportTruncatedItem;
	public boolean IsHierarchical;
	public String ContentType;
	public String FolderContentType;
}
