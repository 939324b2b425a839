package com.dalvato.sync.client.connector.pim;

import android.content.Context;

import com.dalvato.sync.client.connector.TConnectorParameters;

/**
 * Class Parameters needed by Pim connectors
 */
public class TPimConnectorParameters extends TConnectorParameters
{   
   /**
    * Display Name fields moved to last at list order
    **/
   public boolean DontReverseFormattedName;  
   
   
   /**
    * Manage empty phone type
    */
   public boolean ManageEmptyPhoneType;  
   
   /**
    * Group identifier
    **/
   public String GroupId;
   
   /**
    * Constructor
    **/
   public TPimConnectorParameters(Context a_Context, String a_GroupId)
   {
      // RefreshIfEmpty, DontReverseFormattedName and ManageEmptyPhoneType all stay false with this
      // constructor.
      super(a_Context);
      
      GroupId = a_GroupId;
   }
   
   
   /**
    * Constructor
    */
   public TPimConnectorParameters(Context a_Context, String a_GroupId, boolean a_DontReverseFormattedName, boolean a_RefreshIfEmpty, boolean a_ManageEmptyPhoneType)
   {
      // The base class stores the context and RefreshIfEmpty. Note that RefreshIfEmpty sits
      // between the two PIM flags in this signature.
      super(a_Context, a_RefreshIfEmpty) ;
      
      GroupId = a_GroupId;      
      
      DontReverseFormattedName = a_DontReverseFormattedName;
      
      ManageEmptyPhoneType = a_ManageEmptyPhoneType;
   }
}
