package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise Sync
 * 
 */
public class TStartSync
{
  public int           CmdId;
  public boolean       NoResponse;
  public TSourceTarget Source;
  public TSourceTarget Target;
} // Class
