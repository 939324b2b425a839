package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise Cred
 * 
 */
public class TCredential
{
  public String Format;
  public String Type;
  public String Data;
} // Class
