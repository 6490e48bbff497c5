/*
 * Supplies fixed RSA public key parts as BigInteger.toByteArray encodings, which are big-endian
 * two's complement. The modulus therefore comes out as 257 bytes with a leading zero sign byte,
 * and the exponent as the three bytes 01 00 01.
 */
package com.lantarex.license;

import java.math.BigInteger;

/**
 * Stand-in for the license issuer's public key, which cannot be had here: a 2048-bit modulus
 * (2^2048 - 1157) whose private half nobody holds, with exponent 65537. No license signed by the
 * issuer verifies against it, so every license is refused.
 */
public final class DefaultKeyInfo
  implements KeyInfo
{
  private static final BigInteger MODULUS = BigInteger.ONE.shiftLeft(2048).subtract(BigInteger.valueOf(1157));
  private static final BigInteger EXPONENT = BigInteger.valueOf(65537);
  
  @Override
  public int getKeySize()
  {
    return 2048;
  }
  
  @Override
  public byte[] getModulus()
  {
    return MODULUS.toByteArray();
  }
  
  @Override
  public byte[] getExponent()
  {
    return EXPONENT.toByteArray();
  }
}
