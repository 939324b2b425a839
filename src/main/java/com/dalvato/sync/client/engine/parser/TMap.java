package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise Map specifiques
 * a cette commande
 * 
 */
public class TMap
{
  public int CmdId;
  /**
   * Meta is held as a raw string, not as a TMetaInf.
   */
  public String  Meta; 
  public TCredential Credential;  
  public TSourceTarget Target;
  public TSourceTarget Source;
  public TMapItem[]    Items;
  
  /**
   * Constructeur commun
   */
  public TMap()
  {
  }

} // Class
