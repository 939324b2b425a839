package com.dalvato.sync.client.ab_provider.pim16;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;

/**
 * Empty sync adapter for platforms below API level 5
 *
 */
public class BSyncAdapter implements ISyncAdapterInterfaces {

	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces#getBinder(android.content.Intent)
	 */
	@Override
	public IBinder getBinder(Intent intent) {
		// No binder is returned, so on these platforms nothing is bound as sync adapter or
		// authenticator. open() does nothing.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces#open(android.content.Context)
	 */
	@Override
	public void open(Context a_Context) {
	}

}
