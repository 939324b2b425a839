package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise Meta (MetInf)
 * 
 */
public class TMetaInf
{
  public String  Type;
  public String  Format;
  public String  Version;
  public String  EMI;
  public String  Size;
  public String  MaxMsgSize;
  public String  MaxObjSize;
  public String  NextNonce;
  /** Anchor of the last and of the next sync */
  public String  Last;
  public String  Next;
  public boolean FieldLevel;
} // Class
