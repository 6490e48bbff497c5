/*
 * Holds an RSA modulus and public exponent and applies them to a block of input.
 */
package com.lantarex.license;

import java.math.BigInteger;

public final class RsaPublicKey
  extends RsaKey
{
  public RsaPublicKey(BigInteger modulus, BigInteger exponent)
  {
    this.modulus = modulus;
    this.exponent = exponent;
  }
  
  public byte[] applyPublicKey(byte[] input)
  {
    return modPowPadded(this.exponent, input);
  }
}
