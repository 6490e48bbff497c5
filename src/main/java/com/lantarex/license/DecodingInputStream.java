/*
 * Reads the whole source up front, decodes it as base64, then serves the decoded bytes and returns
 * -1 at their end.
 */
package com.lantarex.license;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a license body, which is base64 text, into its binary chunks.
 */
public class DecodingInputStream
  extends InputStream
{
  /**
   * Holds every decoded byte in memory; the source is not read again after construction.
   */
  private final ByteArrayInputStream decoded;
  
  public DecodingInputStream(InputStream source)
    throws IOException
  {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    for (int b = source.read(); b != -1; b = source.read()) {
      text.write(b);
    }
    try
    {
      this.decoded = new ByteArrayInputStream(Base64.decode(text.toByteArray(), Base64.DEFAULT));
    }
    catch (IllegalArgumentException ex)
    {
      // Malformed base64 surfaces as the same IOException as other format errors, so callers
      // handle a single exception type.
      throw new IOException(LicenseException.MSG_INVALID_FORMAT);
    }
  }
  
  @Override
  public int read()
  {
    return this.decoded.read();
  }
  
  @Override
  public int read(byte[] buffer, int offset, int length)
  {
    return this.decoded.read(buffer, offset, length);
  }
}
