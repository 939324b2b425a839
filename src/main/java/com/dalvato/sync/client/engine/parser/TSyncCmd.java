package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant une commande Add, Replace, Delete ou Move
 * 
 */
public class TSyncCmd extends TCmd
{
  /** PARSERENUM.SyncCmd */
  public int Cmd;

  public TSyncCmd(final int a_Cmd)
  {
    Cmd = a_Cmd;
  }
} // Class
