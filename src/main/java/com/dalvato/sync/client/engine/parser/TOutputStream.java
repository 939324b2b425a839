package com.dalvato.sync.client.engine.parser;

import java.io.OutputStream;

/**
 * Stream receiving the data of a large object, chunk after chunk. id is the LocURI of the
 * object (its Source in the messages).
 */
public class TOutputStream
{
  public OutputStream outputStream;
  public long         currentSize;
  public long         totalSize;
  public String       id;
} // Class
