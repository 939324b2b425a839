package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations communes d'une commande
 * 
 */
public class TCmd
{
  public int   CmdId;
  public String  EncodingType;
  public String  EncodingVersion;
  public long    Size;
  public long    Offset;
  public String  EMI;
  public boolean FieldLevel;
  public boolean NoResponse;
  public TItem[] Items;

  /**
   * Constructeur commun
   */
  public TCmd()
  {
  }
  
  /**
   * Extrait toutes les informations pertinentes pour
   * propager dans les balises du SyncML
   */
  public TMetaInf getMetaInf()
  {
    TMetaInf m = new TMetaInf();
    
    m.Type    = EncodingType;
    m.Version = EncodingVersion;
    m.EMI     = EMI;
    
    // On regarde si l'item est tronque
    if(Items[0].Truncated)
    {
      // On met a jour la taille si besoin est
      if(Size > 0)
      {
        m.Size = Long.toString(Size);
      }
      // On met a jour l'offset si besoin est
      if(Offset > 0)
      {        
        m.EMI = Long.toString(Offset);
      }
    }
    
    // On gere l'attribut fieldlevel
    if(FieldLevel)
    {
      m.FieldLevel = true;
    }
    
    return m;
  }
} // Class
