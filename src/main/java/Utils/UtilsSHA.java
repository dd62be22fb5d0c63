/*
 * Hashes text or bytes with java.security.MessageDigest and returns the digest as text from
 * convert.toHexString. The algorithm name comes from a string that the static block XOR-decodes.
 * The main method hashes the second decoded string and prints the result.
 */
package Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilsSHA
{
  public static boolean enabled;
  /**
   * The static block fills this once. Index 0 is the algorithm name given to
   * MessageDigest.getInstance, and index 1 is the input that main hashes.
   */
  private static String[] decodedStrings;
  
  // XOR-decodes the embedded strings with a rotating 5-value key
  static
  {
    String[] strings = new String[2];
    
    char[] chars = "".toCharArray();
    int length = chars.length;
    // Each char is XORed with one of five keys picked by its position modulo 5, so position 7
    // takes the case 2 key.
    for (int index = 0; length > index; index++)
    {
      char c = chars[index];
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 32;
        break;
      case 1: 
        key = 21;
        break;
      case 2: 
        key = 57;
        break;
      case 3: 
        key = 111;
        break;
      default: 
        key = 6;
      }
      
      chars[index] = ((char)(key ^ c));
    }
    strings[0] = new String(chars).intern();
    
    char[] chars2 = "".toCharArray();
    int length2 = chars2.length;
    for (int index = 0; length2 > index; index++)
    {
      char c = chars2[index];
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 32;
        break;
      case 1: 
        key = 21;
        break;
      case 2: 
        key = 57;
        break;
      case 3: 
        key = 111;
        break;
      default: 
        key = 6;
      }
      
      chars2[index] = ((char)(key ^ c));
    }
    strings[1] = new String(chars2).intern();
    decodedStrings = strings;
  }
  
  public static void main(String[] args)
  {
    String hash = new UtilsSHA().getHash(decodedStrings[1]);
    System.out.println(hash);
  }
  
  public String getHash(String input)
  {
    byte[] digestBytes;
    try
    {
      // A new digest is made on each call; an unknown algorithm name prints the stack trace and
      // returns null.
      MessageDigest digest = MessageDigest.getInstance(decodedStrings[0]);
      
      // getBytes uses the platform default charset, so the same text can hash differently where
      // that default differs.
      digest.update(input.getBytes());
      digestBytes = digest.digest();
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
      return null;
    }
    return convert.toHexString(digestBytes);
  }
  
  /**
   * Works like the String variant but feeds the bytes unchanged, with the same null result for an
   * unknown algorithm.
   */
  public String getHash(byte[] input)
  {
    byte[] digestBytes;
    try
    {
      MessageDigest digest = MessageDigest.getInstance(decodedStrings[0]);
      
      digest.update(input);
      digestBytes = digest.digest();
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
      return null;
    }
    return convert.toHexString(digestBytes);
  }
}
