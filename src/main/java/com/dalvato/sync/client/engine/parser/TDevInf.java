package com.dalvato.sync.client.engine.parser;

/**
 * Classe contenant les informations de la balise DevInf
 * concernant les capacitees du client / serveur
 * 
 */
public class TDevInf
{
  /**
   * BDevInfWriter does not read VersionDtd. Boolean capabilities are sent only when true.
   */
  public String  VersionDtd;
  public String  Manufacturer;
  public String  Model;
  public String  OEM;
  public String  Firmware;
  public String  Software;
  public String  Hardware;
  public String  DeviceId;
  public String  DeviceType;
  public String  Language;
  public boolean Utc;
  public boolean SupportLargeObjs;
  public boolean SupportNumberOfChanges;
  public TDataStore[] DataStores;
  
  /**
   * Constructeur commun
   */
  public TDevInf()
  {
  }
  
} // Class
