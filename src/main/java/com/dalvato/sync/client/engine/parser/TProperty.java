package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise Property
 * 
 */
public class TProperty
{
  public String       Name;
  public TPropParam[] PropParams;
  public String[]     ValEnums;
} // Class
