/*
 * Creates the IMapping implementation that stores item mappings through Android content providers;
 * the untyped context argument must be an Android Context, or the cast fails.
 */
package com.dalvato.sync.client.mapping;

import android.content.Context;

import com.dalvato.sync.client.engine.engineclient.IMapping;
import com.dalvato.sync.client.mapping.android.BMapping;

public class BMappingFactory {

	//
	// Constructors & Destructors
	//
	public BMappingFactory() {

	}

	//
	// Methods
	//
	final public static IMapping createInstance(Object context, int dbId,
			boolean modeServer) {
		return new BMapping((Context) context, dbId, modeServer);
	}

}
