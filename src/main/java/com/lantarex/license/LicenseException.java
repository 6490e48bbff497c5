/*
 * Defines the checked exception raised when a license cannot be read. It carries a fixed message
 * and an optional serial number for the affected license. The message texts are built from
 * scrambled tables when the class loads.
 */
package com.lantarex.license;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class LicenseException
  extends Exception
{
  /**
   * Each message is built once, during class initialisation, from its own row of the table in
   * decodeString.
   */
  public static final String MSG_NO_HEADER = decodeString(0, 163);
  public static final String MSG_NO_BODY = decodeString(1, 107);
  public static final String MSG_INVALID_SIGNATURE = decodeString(2, 133);
  public static final String MSG_INVALID_FORMAT = decodeString(3, 111);
  public static final String MSG_CORRUPT_CHUNK = decodeString(4, 109);
  public static final String MSG_UNSUPPORTED_VERSION = decodeString(5, 94);
  public static final String MSG_UNKNOWN_FEATURE = decodeString(6, 216);
  public static final String MSG_TRUNCATED_CHUNK = decodeString(7, 29);
  public static final String MSG_TRAILING_DATA = decodeString(8, 45);
  /**
   * Null when the error came before any serial number was known.
   */
  private SerialNumber license;
  
  public LicenseException(String message)
  {
    // Delegates with no serial number.
    this(message, null);
  }
  
  public LicenseException(String message, SerialNumber license)
  {
    super(message);
    this.license = license;
  }
  
  // Decodes a message stored as scrambled code points: sort, then XOR with the key and invert.
  private static String decodeString(int index, int key)
  {
    int[][] codepoints = 
      {{1148, 530, 4654, 5427, 2873, 1589, 3901, 4409, 1855, 3380, 819, 5673, 6200, 4152, 5178, 2607, 4988, 1328, 3641, 2105, 2354, 5938, 3196
      }, {2791, 2554, 5857, 4320, 4593, 3835, 3057, 4091, 4838, 1204, 1019, 5362, 6138, 730, 1528, 5627, 3570, 1789, 3252, 5044, 6384, 2039, 2289
      }, {1055, 4373, 1546, 4954, 1282, 7694, 3162, 5395, 8725, 7451, 2591, 2318, 5919, 6409, 4636, 3870, 9236, 559, 8975, 1823, 2846, 5657, 7002, 5142, 2073, 3604, 6164, 4186, 788, 8476, 7198, 7963, 8282, 9502, 6687, 3359
      }, {3298, 4095, 2292, 1254, 729, 1521, 3061, 2480, 1022, 2790, 1788, 3555, 4350, 2041, 3833
      }, {1523, 1020, 5350, 4854, 4343, 3313, 5107, 2294, 1790, 731, 3067, 3836, 4065, 2482, 5619, 2814, 1252, 3575, 2043, 4530
      }, {3524, 1239, 2433, 1472, 2757, 3285, 1741, 744, 2245, 3008, 1992, 975
      }, {1608, 1872, 3142, 1353, 626, 2882, 3666, 3411, 2121, 4718, 2625, 4359, 4963, 2311, 3925, 841, 4162, 1100
      }, {5767, 5006, 1937, 5526, 3467, 4495, 2699, 686, 5255, 3969, 1676, 4754, 3266, 4237, 2961, 1415, 2183, 1153, 907, 2498, 3724
      }, {9139, 6567, 1724, 2546, 8690, 1953, 5543, 4850, 2231, 7351, 8371, 6075, 5282, 7594, 6817, 1201, 5025, 9651, 1463, 9382, 955, 3260, 4027, 8886, 7154, 7846, 6333, 2737, 8096, 5792, 670, 4284, 3763, 3005, 3494, 4513
      }};
    
    // The table is rebuilt on every call, so sorting this row in place changes nothing shared
    // between calls.
    int[] ccs = codepoints[index];
    byte[] chars = new byte[ccs.length];
    Arrays.sort(ccs);
    for (int i = 0; i < chars.length; i++) {
      // Only the low 8 bits of each result survive the byte cast.
      chars[i] = ((byte)(0xFFFFFFFF ^ (ccs[i] ^ key)));
    }
    try
    {
      return new String(chars, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {}
    // Every Java platform must support UTF-8, so this empty fallback is not reached in practice.
    return "";
  }
}
