/*
 * Reads a signed license from a text stream and fills in its fields. load stacks three streams.
 * BlockInputStream finds a header line holding the start marker and a version, then collects
 * non-whitespace body bytes up to an end-marker line whose version must match. DecodingInputStream
 * wraps that stream, and ChunkDecryptingStream cuts the result into key-sized chunks, has the
 * subclass's decryptBlock unpack each one, and checks each chunk's own header. The payload is read
 * in a fixed order: expiry, features, requirements, provided codes, properties; any leftover byte
 * is rejected.
 */
package com.lantarex.license;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class LicenseFile
{
  /**
   * Set while the header is parsed, with -1 meaning no version read yet; every chunk header must
   * repeat this value.
   */
  private int version;
  /**
   * Built lazily by getVerifier.
   */
  private KeyInfo verifier;
  /**
   * Taken from the first chunk; every later chunk must carry an equal serial number.
   */
  private SerialNumber serialNumber;
  private ExpiryDate expiry;
  private Feature[] features;
  /**
   * One array of feature codes per requirement group; each code must pass isDefinedFeature.
   */
  private int[][] requirements;
  private int[] provides;
  /**
   * Parallel with propertyValues: the value at index i belongs to the key at index i.
   */
  private int[] propertyKeys;
  private int[] propertyValues;
  /**
   * Codes that isDefinedFeature accepts even when the file itself does not define them.
   */
  public static final Feature[] BUILTIN_FEATURES =
  {
    KnownFeatures.FEATURE_01, KnownFeatures.FEATURE_02, KnownFeatures.FEATURE_03, KnownFeatures.FEATURE_04, 
    KnownFeatures.FEATURE_05, KnownFeatures.FEATURE_06, KnownFeatures.FEATURE_07, KnownFeatures.FEATURE_08, 
    KnownFeatures.FEATURE_09, KnownFeatures.FEATURE_10, KnownFeatures.FEATURE_11, KnownFeatures.FEATURE_12, 
    KnownFeatures.FEATURE_13, KnownFeatures.FEATURE_14, KnownFeatures.FEATURE_15, KnownFeatures.FEATURE_16, 
    KnownFeatures.FEATURE_17, KnownFeatures.FEATURE_18, KnownFeatures.FEATURE_19, KnownFeatures.FEATURE_20, 
    KnownFeatures.FEATURE_21, KnownFeatures.FEATURE_22, KnownFeatures.FEATURE_23, KnownFeatures.FEATURE_24, 
    KnownFeatures.FEATURE_25, KnownFeatures.FEATURE_26, KnownFeatures.FEATURE_27, KnownFeatures.FEATURE_28, 
    KnownFeatures.FEATURE_29, KnownFeatures.FEATURE_30, KnownFeatures.FEATURE_31, KnownFeatures.FEATURE_32, 
    KnownFeatures.FEATURE_33, KnownFeatures.FEATURE_34, KnownFeatures.FEATURE_35, KnownFeatures.FEATURE_36, 
    KnownFeatures.FEATURE_37
  };
  
  /**
   * Byte patterns matched against the raw text; getBytes uses the platform default charset.
   */
  private static final byte[] START_MARKER = decodeString(0, 168).getBytes();
  private static final byte[] END_MARKER = decodeString(1, 27).getBytes();
  
  protected LicenseFile() {}
  
  public void load(InputStream in)
    throws LicenseException
  {
    // The BlockInputStream constructor must run first, because it parses the header and sets
    // version. The ChunkDecryptingStream constructor then calls getVerifier, which needs that
    // version to size its chunks.
    try
    {
      in = new DecodingInputStream(new BlockInputStream(in));
      
      in = new ChunkDecryptingStream(in);
      
      DataInputStream din = new DataInputStream(in);
      
      // The reads below must keep this order. readFeatures runs before readRequirements and
      // readProvides, so codes defined in this file already pass isDefinedFeature.
      this.expiry = new ExpiryDate(din);
      
      readFeatures(din);
      readRequirements(din);
      readProvides(din);
      readProperties(din);
      // One more byte means another chunk or data after the properties, so the license is refused.
      if (in.read() != -1) {
        throw new LicenseException(LicenseException.MSG_TRAILING_DATA);
      }
      return;
    }
    catch (IOException where)
    {
      // Stream and format errors become a LicenseException that carries the serial number, which
      // is still null if no chunk header was read. LicenseExceptions thrown inside the try pass
      // through as they are, without a serial number.
      throw new LicenseException(where.getMessage(), this.serialNumber);
    }
  }
  
  @Override
  public String toString()
  {
    // Needs a completed load, since the arrays are null until then; codes print in lowercase hex,
    // such as 0x1f.
    StringBuffer str = new StringBuffer("License v" + getVersion() + "\n");
    str.append("serial-number: " + this.serialNumber + "\n");
    str.append("not-valid-after: " + this.expiry + "\n");
    str.append("features:\n");
    for (int i = 0; i < this.features.length; i++) {
      str.append("  - " + this.features[i] + "\n");
    }
    str.append("requires:\n");
    for (int i = 0; i < this.requirements.length; i++)
    {
      StringBuffer sb = new StringBuffer();
      for (int j = 0; j < this.requirements[i].length; j++) {
        sb.append("0x" + Integer.toHexString(this.requirements[i][j]) + " ");
      }
      str.append("  - " + sb + "\n");
    }
    str.append("provides:\n");
    for (int i = 0; i < this.provides.length; i++) {
      str.append("  - 0x" + Integer.toHexString(this.provides[i]) + "\n");
    }
    str.append("properties:\n");
    for (int i = 0; i < this.propertyKeys.length; i++) {
      str.append("  - 0x" + Integer.toHexString(this.propertyKeys[i]) + ":0x" + Integer.toHexString(this.propertyValues[i]) + "\n");
    }
    return str.toString();
  }
  
  public int getVersion()
  {
    return this.version;
  }
  
  public KeyInfo getVerifier()
    throws LicenseException
  {
    // Version 1 gets a DefaultKeyInfo, created once and cached. Any other version, 0 included, is
    // rejected.
    if (this.verifier == null) {
      switch (this.version)
      {
      case 1: 
        this.verifier = new DefaultKeyInfo();
        break;
      default: 
        throw new LicenseException(LicenseException.MSG_INVALID_FORMAT);
      }
    }
    return this.verifier;
  }
  
  public int[] getProvides()
  {
    // Returns a copy so callers cannot change the loaded codes.
    int[] p = new int[this.provides.length];
    System.arraycopy(this.provides, 0, p, 0, this.provides.length);
    return p;
  }
  
  public boolean isWithinExpiry()
  {
    // Delegates to the expiry read by load, so load must have run first.
    return this.expiry.isValid();
  }
  
  /**
   * Subclasses decode one encrypted chunk from the first array into the second. They return the
   * offset where the chunk header begins, and ChunkDecryptingStream starts reading there.
   */
  protected abstract int decryptBlock(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
    throws IOException;
  
  /**
   * First scans the features defined in this file, then BUILTIN_FEATURES; both are linear
   * searches.
   */
  private boolean isDefinedFeature(int featureCodepoint)
  {
    for (int i = 0; i < this.features.length; i++) {
      if (this.features[i].getCode() == featureCodepoint) {
        return true;
      }
    }
    for (int i = 0; i < BUILTIN_FEATURES.length; i++) {
      if (BUILTIN_FEATURES[i].getCode() == featureCodepoint) {
        return true;
      }
    }
    return false;
  }
  
  void readFeatures(DataInput din)
    throws IOException
  {
    // The count is an unsigned 16-bit value, 0 to 65535. Each entry is a 4-byte code plus a
    // 16-byte description, so 2 features take 2 + 2*20 = 42 bytes.
    int cnt = din.readUnsignedShort();
    this.features = new Feature[cnt];
    for (int i = 0; i < cnt; i++)
    {
      int codepoint = din.readInt();
      byte[] description = new byte[16];
      din.readFully(description);
      this.features[i] = new Feature(codepoint, description);
    }
  }
  
  void readRequirements(DataInput din)
    throws LicenseException, IOException
  {
    int cnt = din.readUnsignedShort();
    this.requirements = new int[cnt][];
    for (int i = 0; i < cnt; i++)
    {
      // Each group has its own unsigned 16-bit length; a single unknown code aborts the whole
      // load.
      int sublen = din.readUnsignedShort();
      this.requirements[i] = new int[sublen];
      for (int j = 0; j < sublen; j++)
      {
        int code = din.readInt();
        if (!isDefinedFeature(code)) {
          throw new LicenseException(LicenseException.MSG_UNKNOWN_FEATURE);
        }
        this.requirements[i][j] = code;
      }
    }
  }
  
  void readProvides(DataInput din)
    throws LicenseException, IOException
  {
    int cnt = din.readUnsignedShort();
    this.provides = new int[cnt];
    for (int i = 0; i < cnt; i++)
    {
      int code = din.readInt();
      if (!isDefinedFeature(code)) {
        throw new LicenseException(LicenseException.MSG_UNKNOWN_FEATURE);
      }
      this.provides[i] = code;
    }
  }
  
  void readProperties(DataInput din)
    throws IOException
  {
    // Reads pairs of a 4-byte key and a 4-byte value; a count of 0 leaves both arrays empty.
    int cnt = din.readUnsignedShort();
    this.propertyKeys = new int[cnt];
    this.propertyValues = new int[cnt];
    for (int i = 0; i < cnt; i++)
    {
      this.propertyKeys[i] = din.readInt();
      this.propertyValues[i] = din.readInt();
    }
  }
  
  /**
   * Splits the incoming bytes into chunks of key size / 8 bytes, for example 256 bytes with a
   * 2048-bit key. Each chunk is unpacked by decryptBlock, and the stream serves only the bytes
   * after the returned offset.
   */
  protected class ChunkDecryptingStream
    extends InputStream
  {
    private InputStream source;
    private byte[] encryptedChunk;
    private byte[] decryptedChunk;
    private int chunkIndex = 0;
    private int readPos = 0;
    private int chunkLength = 0;
    
    public ChunkDecryptingStream(InputStream source)
      throws LicenseException, IOException
    {
      this.source = source;
      // getVerifier relies on version, which the header parse has already set; an unsupported
      // version fails here.
      int cs = getVerifier().getKeySize() / 8;
      this.encryptedChunk = new byte[cs];
      this.decryptedChunk = new byte[cs];
    }
    
    @Override
    public int read()
      throws IOException
    {
      // A new chunk is loaded only when the current one is used up.
      if (this.readPos >= this.chunkLength)
      {
        fillChunk();
        // Zero bytes at a chunk boundary is a normal end of stream.
        if (this.chunkLength == 0) {
          return -1;
        }
        // More than 25 bytes must remain past the offset for the chunk header and payload. A
        // 256-byte chunk with offset 100 passes, since 125 < 256.
        if (this.readPos + 25 >= this.chunkLength) {
          throw new EOFException(LicenseException.MSG_CORRUPT_CHUNK);
        }
        // Every chunk starts with a magic number, the version, the serial number and its own index.
        DataInput din = new DataInputStream(this);
        // din reads back through this same stream; the bytes come from the current chunk and move
        // readPos past its header.
        if (din.readInt() != 1447969572)
        {
          throw new IOException(LicenseException.MSG_CORRUPT_CHUNK);
        }
        if (din.readInt() != LicenseFile.this.version)
        {
          throw new IOException(LicenseException.MSG_CORRUPT_CHUNK);
        }
        SerialNumber thisSerialNumber = new SerialNumber(din);
        // The first chunk sets the serial number that load attaches to later errors.
        if (this.chunkIndex == 0)
        {
          LicenseFile.this.serialNumber = thisSerialNumber;
        }
        else if (!thisSerialNumber.equals(LicenseFile.this.serialNumber))
        {
          throw new IOException(LicenseException.MSG_CORRUPT_CHUNK);
        }
        // Indexes must run 0, 1, 2 and so on, so a dropped or reordered chunk fails here.
        if (din.readByte() != this.chunkIndex)
        {
          throw new IOException(LicenseException.MSG_CORRUPT_CHUNK);
        }
        this.chunkIndex += 1;
      }
      // Masks to 0..255 so that -1 stays reserved for end of stream.
      return this.decryptedChunk[(this.readPos++)] & 0xFF;
    }
    
    private void fillChunk()
      throws IOException
    {
      this.chunkLength = 0;
      // Loops because a single source read may return fewer bytes than asked. A partial chunk at
      // end of stream is an error; an empty one is a normal end.
      while (this.chunkLength < this.encryptedChunk.length)
      {
        int count = this.source.read(this.encryptedChunk, this.chunkLength, this.encryptedChunk.length - this.chunkLength);
        if (count == -1)
        {
          if (this.chunkLength == 0) {
            return;
          }
          throw new EOFException(LicenseException.MSG_TRUNCATED_CHUNK);
        }
        this.chunkLength += count;
      }
      // The payload starts at the offset that decryptBlock returns.
      this.readPos = decryptBlock(this.encryptedChunk, this.decryptedChunk);
    }
  }
  
  /**
   * Parses the whole text in its constructor and afterwards serves the collected body bytes. State
   * 0 seeks the header, 2 reads body lines, 3 holds the finished body, and 4 means the body was
   * fully read.
   */
  protected class BlockInputStream
    extends InputStream
  {
    private InputStream source;
    private byte[] buffer = new byte[1024];
    private int bufferLength = 0;
    private int readPos = 0;
    private int state;
    
    public BlockInputStream(InputStream source)
      throws LicenseException, IOException
    {
      this.source = source;
      this.state = 0;
      // Header lines are tried one at a time until one holds the start marker; body lines then
      // follow until the end marker sets state 3.
      for (;;)
      {
        switch (this.state)
        {
        case 0: 
          readHeader();
          break;
        
        case 2: 
          readBody();
          break;
        
        default: 
          return;
        }
      }
    }
    
    @Override
    public int read()
      throws IOException
    {
      // Only state 3 yields bytes; once the buffer is drained, state 4 makes every later call
      // return -1.
      if (this.state == 3)
      {
        if (this.readPos < this.bufferLength) {
          return this.buffer[(this.readPos++)] & 0xFF;
        }
        this.state = 4;
      }
      return -1;
    }
    
    // Reads one line, looking for the start marker followed by the version number.
    private void readHeader()
      throws LicenseException, IOException
    {
      LicenseFile.this.version = -1;
      int matchIndex = 0;
      // Stays in effect until whitespace, '-', '_' or end of stream after the marker stores it in
      // the field.
      int version = 0;
      for (;;)
      {
        int b = this.source.read();
        // After the marker, digits build a decimal number: '1', '2', then a space gives 12. Any
        // other non-digit is a format error.
        if (this.state == 2)
        {
          if (LicenseFile.this.version == -1)
          {
            if ((isWhitespace((char)b)) || (isSeparator((char)b)) || (b == -1))
            {
              LicenseFile.this.version = version;
            }
            else
            {
              if ((b < 48) || (b > 57)) {
                throw new LicenseException(LicenseException.MSG_INVALID_FORMAT);
              }
              version = version * 10 + b - 48;
            }
          }
        }
        // End of stream is checked after the version step, so a header cut off right after its
        // digits still fails.
        if (b == -1) {
          throw new LicenseException(LicenseException.MSG_NO_HEADER);
        }
        if (this.state == 0)
        {
          // On a mismatch the count restarts at zero.
          if (LicenseFile.START_MARKER[matchIndex] == (byte)b) {
            matchIndex++;
          } else {
            matchIndex = 0;
          }
          if (matchIndex == LicenseFile.START_MARKER.length) {
            this.state = 2;
          }
        }
        // A newline ends this line; the constructor calls again if the marker was not found.
        if (b == 10) {
          break;
        }
      }
    }
    
    // Reads one body line into the buffer; on the end-marker line, checks the trailing version and drops that line.
    private void readBody()
      throws LicenseException, IOException
    {
      // Where this line starts in the buffer, kept so the end-marker line can be removed.
      int realStartPos = this.bufferLength;
      int matchIndex = 0;
      int version = 0;
      for (;;)
      {
        int b = this.source.read();
        // After the end marker, digits form the closing version, which must equal the header's
        // version.
        if (this.state == 3) {
          if ((isWhitespace((char)b)) || (isSeparator((char)b)) || (b == -1))
          {
            if (version == LicenseFile.this.version)
            {
              this.bufferLength = realStartPos;
              return;
            }
            throw new LicenseException(LicenseException.MSG_INVALID_FORMAT);
          }
          if ((b < 48) || (b > 57)) {
            throw new LicenseException(LicenseException.MSG_INVALID_FORMAT);
          }
          version = version * 10 + b - 48;
        }
        if (b == -1) {
          throw new LicenseException(LicenseException.MSG_NO_BODY);
        }
        // All whitespace, newlines included, is left out of the body.
        if (!isWhitespace((char)b))
        {
          if (this.bufferLength == this.buffer.length)
          {
            // Capacity doubles when the buffer is full: 1024, 2048, 4096 and so on.
            byte[] copy = new byte[this.buffer.length * 2];
            System.arraycopy(this.buffer, 0, copy, 0, this.buffer.length);
            this.buffer = copy;
          }
          this.buffer[(this.bufferLength++)] = ((byte)b);
        }
        if (this.state == 2)
        {
          if (LicenseFile.END_MARKER[matchIndex] == (byte)b) {
            matchIndex++;
          } else {
            matchIndex = 0;
          }
          if (matchIndex == LicenseFile.END_MARKER.length) {
            this.state = 3;
          }
        }
        if (b == 10) {
          return;
        }
      }
    }
    
    private boolean isWhitespace(char ch)
    {
      // Matches space, codes 9 to 13 (tab to carriage return) and control codes 28 to 31.
      return (ch == ' ') || ((ch >= '\t') && (ch <= '\r')) || ((ch >= '\034') && (ch <= '\037'));
    }
    
    private boolean isSeparator(char ch)
    {
      return (ch == '-') || (ch == '_');
    }
  }
  
  private static String decodeString(int index, int key)
  {
    int[][] codepoints = 
      {{3353, 533, 2322, 2843, 786, 4882, 4628, 4382, 6007, 1040, 1310, 5380, 4123, 3959, 1911, 2053, 3073, 1561, 2582, 6145, 5650, 3604, 5145
      }, {938, 3752, 2738, 4263, 1718, 4513, 1184, 673, 2213, 4013, 5281, 3239, 5047, 2472, 2986, 5810, 1953, 4778, 3524, 5572, 1476
      }};
    
    // Same scheme as LicenseException.decodeString, with this class's own table rebuilt on each
    // call.
    int[] ccs = codepoints[index];
    byte[] chars = new byte[ccs.length];
    Arrays.sort(ccs);
    for (int i = 0; i < chars.length; i++) {
      chars[i] = ((byte)(0xFFFFFFFF ^ (ccs[i] ^ key)));
    }
    try
    {
      return new String(chars, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {}
    return "";
  }
}
