package com.lantarex.license;

import java.math.BigInteger;

public abstract class RsaKey
{
  // Raises the input to the given power modulo the key and pads the result to the input's length.
  protected byte[] modPowPadded(BigInteger exp, byte[] input)
  {
    BigInteger bigIn = new BigInteger(1, input);
    byte[] out = bigIn.modPow(exp, this.modulus).toByteArray();
    // toByteArray can add a leading sign byte or drop leading zeros. A shorter result is
    // left-padded with zeros, so a 255-byte result in a 256-byte block gets one leading zero.
    if (out.length != input.length)
    {
      byte[] padded = new byte[input.length];
      // Skips the sign byte when present.
      int len = out.length - (out[0] == 0 ? 1 : 0);
      System.arraycopy(out, out.length - len, padded, padded.length - len, len);
      out = padded;
    }
    return out;
  }
  
  protected BigInteger modulus = null;
  protected BigInteger exponent = null;
}
