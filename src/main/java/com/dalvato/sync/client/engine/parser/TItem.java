package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations d'une balise Item
 * 
 */
public class TItem
{
  public TSourceTarget Source;
  public TSourceTarget Target;
  public TSourceTarget SourceParent;
  public TSourceTarget TargetParent;
  public TMetaInf      Meta;
  public byte[]        Data;
  /** MoreData: the data continues in the next message */
  public boolean       Truncated;
  /** The device information carried as Data (Put and Results of ./devinf12) */
  public TDevInf       DevInf;
  /** Writes the data itself (a chunk of a large object), instead of Data */
  public IEncoderWriter Writer;
} // Class
