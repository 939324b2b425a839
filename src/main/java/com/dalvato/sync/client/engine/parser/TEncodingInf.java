package com.dalvato.sync.client.engine.parser;

/**
 * Type de contenu et sa version (Rx, Tx, Filter-Rx)
 * 
 */
public class TEncodingInf
{
  public String ContentType;
  public String Version;
} // Class
