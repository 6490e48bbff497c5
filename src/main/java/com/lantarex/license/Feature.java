/*
 * Pairs a feature code with its raw description bytes, which are kept by reference.
 */
package com.lantarex.license;

/**
 * A feature code with its 16-byte description, zero-padded text.
 */
public final class Feature
{
  private final int code;
  private final byte[] description;
  
  public Feature(int code, byte[] description)
  {
    this.code = code;
    this.description = description;
  }
  
  public int getCode()
  {
    return this.code;
  }
  
  @Override
  public String toString()
  {
    // The text ends at the first zero byte, so code 0x1f with "abc" and thirteen zeros prints as
    // "0x1f abc".
    int len = 0;
    while ((len < this.description.length) && (this.description[len] != 0)) {
      len++;
    }
    return "0x" + Integer.toHexString(this.code) + " " + new String(this.description, 0, len);
  }
}
