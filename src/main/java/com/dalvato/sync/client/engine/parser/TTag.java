package com.dalvato.sync.client.engine.parser;

/**
 * Associe un identifiant de balise a son code WBXML
 * 
 */
public class TTag
{
  public int   Id;
  /**
   * Java bytes are signed, so token values of 128 and above read back negative.
   */
  public byte Wbxml;
  
  /**
   * Constructeur commun
   */
  public TTag(final int a_Id, final byte a_Wbxml)
  {
    Id     = a_Id;
    Wbxml  = a_Wbxml;
  }
} // Class
