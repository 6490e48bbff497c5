/*
 * Builds one Feature per code from 0x01 to 0x25 when the class loads, each with a generated
 * description. INJECTION is an alias of the first, and the class itself is never instantiated.
 */
package com.lantarex.license;

/**
 * The features built into every license reader, numbered by their codes. A license may require or
 * provide them without declaring them itself.
 */
public final class KnownFeatures
{
  /**
   * Constant names count in decimal, so FEATURE_10 holds code 0x0a and FEATURE_37 holds 0x25.
   */
  public static final Feature FEATURE_01 = builtin(0x01);
  public static final Feature FEATURE_02 = builtin(0x02);
  public static final Feature FEATURE_03 = builtin(0x03);
  public static final Feature FEATURE_04 = builtin(0x04);
  public static final Feature FEATURE_05 = builtin(0x05);
  public static final Feature FEATURE_06 = builtin(0x06);
  public static final Feature FEATURE_07 = builtin(0x07);
  public static final Feature FEATURE_08 = builtin(0x08);
  public static final Feature FEATURE_09 = builtin(0x09);
  public static final Feature FEATURE_10 = builtin(0x0a);
  public static final Feature FEATURE_11 = builtin(0x0b);
  public static final Feature FEATURE_12 = builtin(0x0c);
  public static final Feature FEATURE_13 = builtin(0x0d);
  public static final Feature FEATURE_14 = builtin(0x0e);
  public static final Feature FEATURE_15 = builtin(0x0f);
  public static final Feature FEATURE_16 = builtin(0x10);
  public static final Feature FEATURE_17 = builtin(0x11);
  public static final Feature FEATURE_18 = builtin(0x12);
  public static final Feature FEATURE_19 = builtin(0x13);
  public static final Feature FEATURE_20 = builtin(0x14);
  public static final Feature FEATURE_21 = builtin(0x15);
  public static final Feature FEATURE_22 = builtin(0x16);
  public static final Feature FEATURE_23 = builtin(0x17);
  public static final Feature FEATURE_24 = builtin(0x18);
  public static final Feature FEATURE_25 = builtin(0x19);
  public static final Feature FEATURE_26 = builtin(0x1a);
  public static final Feature FEATURE_27 = builtin(0x1b);
  public static final Feature FEATURE_28 = builtin(0x1c);
  public static final Feature FEATURE_29 = builtin(0x1d);
  public static final Feature FEATURE_30 = builtin(0x1e);
  public static final Feature FEATURE_31 = builtin(0x1f);
  public static final Feature FEATURE_32 = builtin(0x20);
  public static final Feature FEATURE_33 = builtin(0x21);
  public static final Feature FEATURE_34 = builtin(0x22);
  public static final Feature FEATURE_35 = builtin(0x23);
  public static final Feature FEATURE_36 = builtin(0x24);
  public static final Feature FEATURE_37 = builtin(0x25);
  
  /**
   * Provided by a license that allows the host to inject key and motion events.
   */
  public static final Feature INJECTION = FEATURE_01;
  
  private KnownFeatures() {}
  
  /**
   * Writes "builtin-" plus the code in decimal into 16 zeroed bytes. builtin(0x0a) gives
   * "builtin-10" followed by six zeros, which Feature.toString shows as "0xa builtin-10". The
   * longest name, "builtin-37", is ten bytes, so arraycopy stays inside the array.
   */
  private static Feature builtin(int code)
  {
    // Sized to the 16-byte description; unused bytes stay zero and mark the end of the text.
    byte[] description = new byte[16];
    byte[] name = ("builtin-" + code).getBytes();
    System.arraycopy(name, 0, description, 0, name.length);
    return new Feature(code, description);
  }
}
