package com.dalvato.utils;

public interface ISyncDBLogger {

	public boolean isDebugMode();

	/**
	 * Is a normal log.
	 * 
	 * @param a_Text
	 *            text of the log.
	 */
	public void logD(String a_Text);

	public void logD(String a_Text, Throwable a_Throwable);

	/**
	 * Is an error log.
	 * 
	 * @param a_Text
	 *            text of the log.
	 */
	public void logE(String a_Text);
	
	public void logE(String a_Text, Throwable a_Throwable);

	/**
	 * Is an warning log.
	 * 
	 * @param a_Text
	 *            text of the log.
	 */
	public void logW(String a_Text);

}
