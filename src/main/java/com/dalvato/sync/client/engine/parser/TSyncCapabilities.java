package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise CTCap
 * 
 */
public class TSyncCapabilities
{
  public String      ContentType;
  public String      Version;
  public boolean     FieldLevel;
  public TProperty[] Properties;
} // Class
