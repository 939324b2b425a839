package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise Status
 * 
 */
public class TStatus
{
  /** Commande concernee (PARSERENUM.SyncCmd) */
  public int      Cmd;
  public int      CmdId;
  public int      MsgRef;
  public int      CmdRef;
  public int      RetCode;
  public String   TargetRef;
  public String   SourceRef;
  public TItem[]  Items;
  /** Challenge d'authentification */
  public TMetaInf Chal;
} // Class
