package com.dalvato.sync.client.connector;

import android.content.Context;

/**
 * Class Parameters needed by connectors
 * Note: This class will be overriden by connector type
 */
public class TConnectorParameters
{
   /**
    * Need application Context
    **/
   public Context mContext;


   /**
    * Filling mode (refresh data if empty)
    **/
   public boolean RefreshIfEmpty;


   /**
    * Constructor
    **/
   public TConnectorParameters(Context a_Context)
   {   
      // RefreshIfEmpty keeps its default of false with this constructor.
      mContext = a_Context;
   }
   
   /**
    * Constructor
    **/
   public TConnectorParameters(Context a_Context, boolean a_RefreshIfEmpty)
   {
      mContext = a_Context;

      RefreshIfEmpty = a_RefreshIfEmpty;
   }
}
