package com.dalvato.sync.client.ab_provider;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sync adapter interface definition
 *
 */
public interface ISyncAdapterInterfaces {

	/**
	 * Open sync adapter.
	 * @param a_Context
	 */
	public abstract void open(Context a_Context);
	
	/**
	 * Get sync adapter binder interface
	 * @param intent
	 * @return sync adapter binder
	 */
	public abstract IBinder getBinder(Intent intent);

}
