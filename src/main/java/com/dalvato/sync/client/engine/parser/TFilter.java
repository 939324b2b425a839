package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise Filter
 * 
 */
public class TFilter
{
  public String      Record;
  public String      FilterType;
  public String      FieldType;
  public TProperty[] FieldProperties;
} // Class
