package com.dalvato.service;

/**
 * An object a component publishes under a name for the components created after it
 * (ServiceFactory.onCreate). Components subclass it as inner classes that pass themselves.
 */
public class ShareObject {

	/** Name the object is published under */
	private String mName;
	/** The shared object */
	private Object mShareObject;

	public ShareObject(String a_Name, Object a_ShareObject) {
		mName = a_Name;
		mShareObject = a_ShareObject;
	}

	public String getName() {
		return mName;
	}

	public Object getShareObject() {
		return mShareObject;
	}
}
