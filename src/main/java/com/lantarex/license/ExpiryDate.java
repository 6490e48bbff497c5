/*
 * Reads an expiry instant from a license chunk as an 8-byte big-endian long and compares it with
 * the system clock.
 */
package com.lantarex.license;

import java.io.DataInput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The last moment a license is valid, stored as milliseconds since the epoch (UTC).
 */
public final class ExpiryDate
{
  private final long notValidAfter;
  
  public ExpiryDate(DataInput din)
    throws IOException
  {
    this.notValidAfter = din.readLong();
  }
  
  public boolean isValid()
  {
    // The comparison is inclusive: a clock reading equal to notValidAfter still counts as valid.
    return System.currentTimeMillis() <= this.notValidAfter;
  }
  
  @Override
  public String toString()
  {
    // Formatted in UTC whatever the device's own time zone is.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(this.notValidAfter));
  }
}
