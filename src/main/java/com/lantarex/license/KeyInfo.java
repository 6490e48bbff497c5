/*
 * Supplies a verifying key's size in bits plus its modulus and exponent bytes.
 */
package com.lantarex.license;

public abstract interface KeyInfo
{
  public abstract int getKeySize();
  
  public abstract byte[] getModulus();
  
  public abstract byte[] getExponent();
}
