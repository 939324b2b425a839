package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise SyncHdr
 * 
 */
public class TSyncHeader
{
  public String  VersionDtd;
  public String  VersionProto;
  public String  SessionId;
  public int     MsgId;
  public int     MaxMsgSize;
  public int     MaxObjSize;
  public String  ResponseUri;
  public TCredential Credential;
  public TSourceTarget Source;
  public TSourceTarget Target;
  public Integer Flags;
  
  /**
   * Constructeur commun
   */
  public TSyncHeader()
  {
    
  }
  
  /**
   * Extrait toutes les informations pertinentes pour
   * propager dans les balises du SyncML
   */
  public TMetaInf getMetaInf()
  {
    TMetaInf m = new TMetaInf();
    
    boolean bEmpty = true;
    if(MaxMsgSize > 0)
    {
      bEmpty = false;
      m.MaxMsgSize = Integer.toString(MaxMsgSize); 
    }
    if(MaxObjSize > 0)
    {
      bEmpty = false;
      m.MaxObjSize = Integer.toString(MaxObjSize); 
    }
    
    if(bEmpty)
    {
      m = null;
    }    
    
    return m;
  }
    
}
