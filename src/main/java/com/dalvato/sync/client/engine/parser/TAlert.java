package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise Alert.
 * Without Items, the writer sends one item made of Target and Source.
 * 
 */
public class TAlert
{
  public int           CmdId;
  public int           SyncMode;
  public TSourceTarget Source;
  public TSourceTarget Target;
  public TItem[]       Items;
} // Class
