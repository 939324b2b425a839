package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise FilterCap
 * 
 */
public class TFilterCapabilities
{
  public String   Type;
  public String   Version;
  public String[] KeyWords;
  public String[] PropNames;
} // Class
