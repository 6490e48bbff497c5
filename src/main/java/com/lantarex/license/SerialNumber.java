/*
 * Reads exactly 16 bytes from a chunk and compares serials by content, so chunks of the same
 * license match in both equals and hashCode.
 */
package com.lantarex.license;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The 16-byte serial number that every chunk of a license repeats.
 */
public final class SerialNumber
{
  private final byte[] value = new byte[16];
  
  public SerialNumber(DataInput din)
    throws IOException
  {
    din.readFully(this.value);
  }
  
  @Override
  public boolean equals(Object other)
  {
    return (other instanceof SerialNumber) && Arrays.equals(this.value, ((SerialNumber)other).value);
  }
  
  @Override
  public int hashCode()
  {
    return Arrays.hashCode(this.value);
  }
  
  @Override
  public String toString()
  {
    StringBuffer str = new StringBuffer();
    // Prints two lowercase hex digits per byte, 32 in all, masking each byte so negative values
    // print as 80 to ff.
    for (int i = 0; i < this.value.length; i++) {
      str.append(String.format("%02x", this.value[i] & 0xFF));
    }
    return str.toString();
  }
}
