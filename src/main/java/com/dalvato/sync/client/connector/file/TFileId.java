package com.dalvato.sync.client.connector.file;

/**
 * Class Identifier of a file
 */
public class TFileId
{
   /**
    * Unique identifier of item
    **/
   public long id;


   /**
    * Type of file (see TFileParams.TYPE_xxx constants)
    **/
   public int type;


   /**
    * Constructor
    **/
   public TFileId(long a_Id, int a_Type)
   {
      id = a_Id;

      // type is stored as given and is not checked against the TFileParams constants.
      type = a_Type;
   }
}
