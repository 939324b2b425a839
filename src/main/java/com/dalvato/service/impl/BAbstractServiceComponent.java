/*
 * Gives service components default behavior: onStart does nothing, isStarted always reports true,
 * and onBind, getShareObject and getDatabaseComponents return null, so subclasses override only
 * what they need.
 */
package com.dalvato.service.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.ShareObject;

import java.util.List;

public abstract class BAbstractServiceComponent implements IServiceComponent {
  
  public void onStart(Bundle a_Params) {
    //do nothing
  }

  public boolean isStarted() {
    return true;
  }

  public IBinder onBind(Intent a_Intent) {
    return null;
  }

  public ShareObject getShareObject() {
    return null;
  }

  public List<IDatabaseComponent> getDatabaseComponents() {
    return null;
  }

}
