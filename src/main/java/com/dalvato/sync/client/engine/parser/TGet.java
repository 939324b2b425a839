package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise Get specifiques
 * a cette commande
 * 
 */
public class TGet
{
  public int   CmdId;
  public int   MsgId;
  public String  Type;
  public String  Lang;
  public String  EMI;
  public boolean NoResponse;
  public TItem[] Items;
  
  /**
   * Constructeur commun
   */
  public TGet()
  {
  }
  
  /**
   * Extrait toutes les informations pertinentes pour
   * propager dans les balises du SyncML
   */
  public TMetaInf getMetaInf()
  {
    TMetaInf m = null;
    
    if(Type != null)
    {
      m = new TMetaInf();
      m.Type = Type;
    } 
    if(EMI != null)
    {
      if(m == null)
      {
        m = new TMetaInf();
      }
      m.EMI = EMI;
    }
    
    return m;
  }
  
} // Class
