package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise MapItem
 * 
 */
public class TMapItem
{
  public TSourceTarget Source;
  public TSourceTarget Target;
} // Class
