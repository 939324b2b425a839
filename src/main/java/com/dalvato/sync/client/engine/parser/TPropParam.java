package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise PropParam
 * 
 */
public class TPropParam
{
  public String   Name;
  public String[] ValEnums;
} // Class
