package com.priraria.secure.encryption;

/**
 * Standard Base64 (padded, one line) for HTTP Basic credentials and the proxy settings.
 */
public class Base64
{
  public static String encode(byte[] data)
  {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(String data)
  {
    return java.util.Base64.getDecoder().decode(data);
  }
}
