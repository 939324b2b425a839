package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations des balises Source et Target
 * 
 */
public class TSourceTarget
{
  public String  LocUri;
  public String  LocName;
  public TFilter Filter;
} // Class
