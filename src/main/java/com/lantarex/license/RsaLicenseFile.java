/*
 * Unpacks license chunks with an RSA public key taken from the verifier for the license version,
 * then checks each result's padding.
 */
package com.lantarex.license;

import java.io.IOException;
import java.math.BigInteger;

public class RsaLicenseFile
  extends LicenseFile
{
  private RsaPublicKey publicKey;
  
  public RsaLicenseFile() {}
  
  // Applies the public key and checks the block padding; returns the offset of the payload.
  @Override
  protected int decryptBlock(byte[] from, byte[] to)
    throws IOException
  {
    // The key is built once, on the first block, from the verifier's modulus and exponent read as
    // unsigned numbers.
    if (this.publicKey == null)
    {
      KeyInfo verifier;
      try
      {
        verifier = getVerifier();
      }
      catch (LicenseException ex)
      {
        throw new IOException("Invalid license key: " + ex);
      }
      BigInteger modulus = new BigInteger(1, verifier.getModulus());
      BigInteger exponent = new BigInteger(1, verifier.getExponent());
      this.publicKey = new RsaPublicKey(modulus, exponent);
    }
    byte[] block = this.publicKey.applyPublicKey(from);
    System.arraycopy(block, 0, to, 0, block.length);
    
    // Expected layout: 0x00, a block type, filler bytes, a 0x00 separator, then the data. Type 1
    // uses 0xFF filler bytes, as in PKCS #1 v1.5 signature padding.
    int i = 0;
    if (to[(i++)] != 0) {
      throw new IOException();
    }
    int fillerByte;
    switch (to[(i++)])
    {
    case 0: 
      fillerByte = 0;
      break;
    case 1: 
      fillerByte = -1;
      break;
    default: 
      throw new IOException();
    }
    while (i < to.length)
    {
      byte b = to[(i++)];
      if (b == 0) {
        break;
      }
      if (b != fillerByte) {
        throw new IOException();
      }
    }
    if (i == to.length) {
      throw new IOException();
    }
    // At least 8 filler bytes are required. For example, 00 01, eight FF bytes and then 00 gives
    // offset 11, the smallest value accepted.
    if (i < 11) {
      throw new IOException();
    }
    return i;
  }
}
