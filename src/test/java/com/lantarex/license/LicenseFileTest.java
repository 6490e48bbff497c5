/*
 * These tests check that RsaLicenseFile.load names each framing fault with its own
 * LicenseException message. The license text is built from the class's own START_MARKER and
 * END_MARKER bytes, read by reflection, around Base64 bodies of seeded random bytes.
 */
package com.lantarex.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenseFileTest
{
  private static final String START = marker("START_MARKER");
  private static final String END = marker("END_MARKER");
  
  private static String marker(String name)
  {
    // The marker bytes are decoded with the default charset, which is the same charset refusal
    // uses to turn text back into bytes.
    return new String((byte[])ReflectionHelpers.getStaticField(LicenseFile.class, name));
  }
  
  private static String body(int bytes)
  {
    byte[] data = new byte[bytes];
    // Seeding Random with the length makes every body of a given size the same on every run.
    new Random(bytes).nextBytes(data);
    // Base64.DEFAULT wraps lines and ends with a newline, so the END marker that follows starts on
    // its own line.
    return Base64.encodeToString(data, Base64.DEFAULT);
  }
  
  private static String refusal(String text)
  {
    LicenseException refused = assertThrows(LicenseException.class,
      () -> new RsaLicenseFile().load(new ByteArrayInputStream(text.getBytes())));
    // The message may be null, and the last test relies on that.
    return refused.getMessage();
  }
  
  @Test
  public void framingErrorsAreToldApart()
  {
    String chunk = body(256);
    // Text with no start marker is reported as having no header.
    assertEquals(LicenseException.MSG_NO_HEADER, refusal("a note\n" + chunk));
    assertEquals(LicenseException.MSG_NO_BODY, refusal(START + "1\n" + chunk));
    // In order, these cases are a start marker with no end, numbers after the two markers that
    // differ (1 and 2), markers with no number, and a body that is not Base64.
    assertEquals(LicenseException.MSG_INVALID_FORMAT, refusal(START + "1\n" + chunk + END + "2\n"));
    assertEquals(LicenseException.MSG_INVALID_FORMAT, refusal(START + "\n" + chunk + END + "\n"));
    assertEquals(LicenseException.MSG_INVALID_FORMAT, refusal(START + "1\n" + "not*base64\n" + END + "1\n"));
    // A 100-byte body, shorter than the 256 bytes used above, is reported as a truncated chunk.
    assertEquals(LicenseException.MSG_TRUNCATED_CHUNK, refusal(START + "1\n" + body(100) + END + "1\n"));
  }
  
  @Test
  public void aWellFramedLicenseIsRefusedByTheKey()
  {
    // The padding check fails without a message, past every framing check.
    assertNull(refusal("Issued to the test\n" + START + "1\n" + body(512) + END + "1\n"));
  }
}
