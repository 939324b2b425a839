package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise DataStore
 * 
 */
public class TDataStore
{
  public String              SourceRef;
  public String              DisplayName;
  public int                 MaxGuidSize;
  public TEncodingInf        DecodingPref;
  public TEncodingInf[]      Decoding;
  public TEncodingInf        EncodingPref;
  public TEncodingInf[]      Encoding;
  public TEncodingInf        FilterRx;
  public TSyncCapabilities[] SyncCapabilities;
  public boolean             SupportHierarchicalSync;
  public int[]               SyncModes;
  public TFilterCapabilities FilterCapabilities;
  public TDSMem              Memory;
} // Class
