package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise Results
 * 
 */
public class TResults extends TCmd
{
  public int    CmdRef;
  public int    MsgRef;
  public String TargetRef;
} // Class
