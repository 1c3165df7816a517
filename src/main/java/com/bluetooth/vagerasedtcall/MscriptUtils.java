/*
 * Provides the string, hex and variable helpers that a line-based script interpreter uses, plus
 * RSA decryption of an input stream. A script line has the form "COMMAND=param1 param2 ...": the
 * command is matched against command_list by prefix, and parameters are split on spaces. Variables
 * live in MAX_VARS fixed slots, each a name plus a 1024-byte region in var_data, which every
 * getter and setter reaches through FindVariablePosition. The slot byte at offset 0 holds the
 * size, and the data starts at offset 1. Reset must run before slots are reused, because it marks
 * every name empty for FindFreePosition.
 */
package com.bluetooth.vagerasedtcall;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class MscriptUtils
{
  //constants
  private final static byte[] hex_char = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
  private final static byte[] dec_char = {'0','1','2','3','4','5','6','7','8','9'};
  private final static byte[] low_case = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
  private final static byte[] up_case =  {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};

  /**
   * Also the count of slots: every lookup returns an index below this value, or MAX_VARS + 1 (101)
   * when nothing is found.
   */
  private final static int MAX_VARS      = 100;//максимальное число переменных

  /**
   * Slot names, matched without regard to case; a null or empty entry marks a free slot.
   */
  private String[] var_names;//names of variables
  /**
   * Slot i owns bytes i*1024 to i*1024+1023: byte 0 is the size (low 8 bits only), and bytes
   * 1..1023 hold the data.
   */
  private byte[] var_data;   //data of variables
  /**
   * Full length of a string value when it exceeds 255, since the size byte cannot hold it; 0 means
   * the size byte is authoritative.
   */
  private int[] var_data_length;
  private static int command_count = 48;
  /**
   * Matched in list order by prefix, so a longer name must come before any shorter name it starts
   * with (DIALOG_SHOW sits before DIALOG); the position in the list is the command number.
   */
  private static String[] command_list = {
    "PRINT",
    "DELAY",
    "ELM_BUFF",
    "ELM_SEND",
    "ELM_RECV",
    "ELM_TO",
    "ELM_CMD",
    "ELM_FLUSH",
    "GOTO",
    "IF",
    "EXIT",
    "RETURN",
    "CALL",
    "INSERT",
    "FILE_OPEN",
    "FILE_READ",
    "FILE_WRITE",
    "FILE_CLOSE",
    "FILE_SIZE",
    "ONLINE_SEND",
    "ONLINE_STATUS",
    "ONLINE_RECV",
    "DIALOG_SHOW",
    "DIALOG_CLOSE",
    "ELM_CAN_TO",
    "VAG_CONNECT",
    "VAG_SEND",
    "VAG_RECV",
    "SET_TEXT",
    "SET_VALUE",
    "GET_VALUE",
    "DIALOG",
    "DRESULT",
    "LDAA",
    "LDAB",
    "MULD",
    "DIVD",
    "STD",
    "CAN_KWP_SEND",
    "CAN_TYPE",
    "ECU_LIST",
    "DTC_LIST",
    "ECU_ID",
    "ECU_ERROR",
    "VAG_UDS_CONNECT",
    "ECU_ASAM_ID",
    "ECU_VIN",
    "VAG_UDS_ZGW_CONNECT",
  };

  public MscriptUtils(Context context)
  {
    var_names       = new String[MAX_VARS];
    var_data        = new byte[MAX_VARS * 1024];//1024 bytes buffer max for single string
    var_data_length = new int[MAX_VARS];
  }

  /**
   * Only the names and long lengths are cleared: old bytes stay in var_data until the next write
   * overwrites the size byte and data.
   */
  public void Reset()
  {
    for(int i = 0; i < MAX_VARS; i++)
    {
      var_names[i] = "";
      var_data_length[i] = 0;
    }
  }

  /**
   * For "buf[03]" the index is 3, which is decremented to read data_bytes[2], so indexes are
   * 1-based; an index of 0 also reads the first byte, and a missing name or an out-of-range index
   * gives 0.
   */
  public byte GetArrayIndexValue(String var_name)
  {
    String var_array_name = GetArrayName(var_name);
    int var_array_index = GetArrayIndex(var_name) & 0xFF;
    byte[] data_bytes = null;

    if(var_array_name != null)
    {
      data_bytes = GetVariableValueString(var_array_name);
      if(data_bytes != null)
      {
        if(var_array_index > 0)
          var_array_index--;

        if(data_bytes.length > var_array_index)
        {
          return data_bytes[var_array_index];
        }
      }
    }
    return 0;
  }

  /**
   * The text between the brackets is first looked up as a variable, whose first data byte becomes
   * the index; otherwise it is parsed as hex, with a single digit padded, so "[5]" gives 5 and
   * "[1A]" gives 26. A missing or empty bracket gives 0.
   */
  public byte GetArrayIndex(String var_name)
  {
    int array_start = var_name.indexOf("[",0);

    if(array_start == -1)
    {
      return 0;
    }

    String array_name2 = var_name.substring(array_start + 1,var_name.length());
    int array_end = array_name2.indexOf("]",0);

    if(array_end == -1 || array_end == 0)
      return 0;
    String index = array_name2.substring(0,array_end);

    int ind = FindVariablePosition(index);

    if(ind < MAX_VARS)
    {
      return GetVariableValueByte(index,1);
    }

    if(index.length() < 2)
      index = "0" + index;

    return HexStringToByte(index);
  }

  public String GetArrayName(String var_name)
  {
    int array_start = var_name.indexOf("[",0);

    if(array_start == -1)
    {
      return null;
    }

    return var_name.substring(0,array_start);
  }

  /**
   * Only the part before any '=' is checked for '[', so "X=a[1]" is not an array reference; names
   * shorter than 3 chars are rejected.
   */
  public boolean IsVariableArray(String var_name)
  {
    if(var_name == null)
      return false;
    if(var_name.length() < 3)
      return false;

    if(var_name.indexOf("=") != -1)var_name = var_name.substring(0,var_name.indexOf("="));
    int array_start = var_name.indexOf("[",0);

    if(array_start == -1)
      return false;

    return true;
  }

  /**
   * Returns the text before the first '=', or null when the line is shorter than 3 chars or has no
   * '='.
   */
  public String ExtractCommand(String str_val)
  {
    String tmp_str;

    if(str_val.length() < 3)
    {
      return null;
    }

    int ind = str_val.indexOf("=",0);

    if(ind != -1)
    {
      tmp_str = str_val.substring(0,ind);
    }
    else
    {
      return null;
    }

    return tmp_str;
  }

  /**
   * Prefix match, so "ELM_SEND=01 00" gives 3. When nothing matches, the loop ends with i ==
   * command_count and returns 49, one past the last valid number.
   */
  public int CommandToInteger(String str_val)
  {
    int i = 0;

    for(i = 0;i < command_count;i++)
    {
      if(str_val.startsWith(command_list[i], 0) == true)
      {
        return i;
      }
    }

    return i + 1;
  }

  public int FindCharPositionInString(String str,byte ch)
  {
    return str.indexOf(ch);
  }

  /**
   * Returns the whole text after the first '=' regardless of param_num, or null as in
   * ExtractCommand.
   */
  public String ExtractParams(String str_val,int param_num)
  {
    String tmp_str;

    if(str_val.length() < 3)
    {
      return null;
    }

    int ind = str_val.indexOf("=",0);

    if(ind != -1)
    {
      tmp_str = str_val.substring(ind + 1,str_val.length());
    }
    else
    {
      return null;//no parameters available
    }

    return tmp_str;
  }

  /**
   * Parameters are 1-based and separated by runs of spaces: for "X=AA  BB CC", param 2 is "BB".
   * Each pass counts one token and then cuts tmp_str past its trailing space; null when param_num
   * is beyond the count.
   */
  public String GetParam(String str_val,int param_num)
  {
    String tmp_str;

    if(str_val.length() < 3)
    {
      return null;
    }

    int ind = str_val.indexOf("=",0);

    if(ind != -1)
    {
      tmp_str = str_val.substring(ind + 1,str_val.length());
    }
    else
    {
      return null;//no parameters available
    }

    int start = 0;
    int param_count = 0;

    while(tmp_str.length() != 0)
    {
      if(tmp_str.startsWith(" ", start) == true)
      {
        start++;
        continue;//space
      }

      // The last parameter returns the whole remaining tail after the skipped spaces.
      param_count++;

      ind = tmp_str.indexOf(" ", start);
      //last parameter
      if(ind == -1)
      {
        if(param_count == param_num)
        {
          return tmp_str.substring(start);
        }
        return null;
      }
      else if(param_count == param_num)
      {
        return tmp_str.substring(start,ind);
      }

      tmp_str = tmp_str.substring(ind + 1);
      start = 0;
    }

    return null;
  }

  /**
   * Counts tokens the same way GetParam walks them: "X=A B C" gives 3, and trailing spaces add
   * nothing because the loop breaks once start reaches the end.
   */
  public int NumParams(String str_val)
  {
    String tmp_str;

    if(str_val.length() < 3)
    {
      return 0;
    }

    int ind = str_val.indexOf("=",0);

    if(ind != -1)
    {
      tmp_str = str_val.substring(ind + 1,str_val.length());
    }
    else
    {
      return 0;//no parameters available
    }

    int start = 0;
    int param_count = 0;

    while(tmp_str.length() != 0)
    {
      if(tmp_str.startsWith(" ", start))
      {
        start++;
        if(start >= tmp_str.length())break;
          continue;//space
      }

      param_count++;

      ind = tmp_str.indexOf(" ",start);
      if(ind == -1)
      {
        // The last token has been counted, so stop instead of cutting at index -1.
        if (tmp_str.length() > 0) break;
      }

      tmp_str = tmp_str.substring(ind + 1);
      start = 0;
    }

    return param_count;
  }

  /**
   * Each byte becomes two uppercase hex digits plus a space, so {0x0A,0xFF} gives "0A FF " with a
   * trailing space; an empty array gives null.
   */
  public String ByteArrayToHexStr(byte[] src_bytes)
  {
    if(src_bytes.length == 0)
    {
      return null;
    }
    int j = src_bytes.length;
    String hex_str = "";
    for(int i = 0;i < j;i++)
    {
      hex_str += ByteToHexStr(src_bytes[i]) + " ";
    }

    return hex_str;
  }

  /**
   * The nibbles are mapped by ASCII offset: 0-9 add 48 ('0'), and 10-15 add 55 so that 10 becomes
   * 'A'; for example 0x3C gives "3C".
   */
  public String ByteToHexStr(byte src_byte)
  {
    char[] hex_chars = new char[2];
    byte c1,c2;

    c1 = (byte)((src_byte & 0xF0) >> 4);
    c2 = (byte)(src_byte & 0x0F);

    if(c1 > 9) c1 += 55;
    else c1 += 48;
    if(c2 > 9) c2 += 55;
    else c2 += 48;

    hex_chars[0] = (char)c1;
    hex_chars[1] = (char)c2;

    return String.copyValueOf(hex_chars,0,2);
  }

  /**
   * Only the low 16 bits are used, high byte first: 2016 gives "07E0".
   */
  public String WordToHexStr(int val)
  {
    String res = "";
    res = ByteToHexStr((byte)(val >>> 8));
    res += ByteToHexStr((byte)(val & 0xff));
    return res;
  }

  public boolean IsCharLowCase(byte src)
  {
    for(int i = 0;i < low_case.length;i++)
    {
      if(src == low_case[i])
      {
        return true;
      }
    }

    return false;
  }

  public boolean IsCharUpCase(byte src)
  {
    for(int i = 0;i < up_case.length;i++)
    {
      if(src == up_case[i])
      {
        return true;
      }
    }

    return false;
  }

  private RSAPublicKey pubKey;
  /**
   * The key bytes must be an X.509-encoded RSA public key. The stream is read whole, with its size
   * taken from available(), and then decrypted in 256-byte blocks, one doFinal per block. The
   * plaintext is packed at the front of a buffer as long as the input, so the returned array keeps
   * zero bytes after the last decrypted byte. Any exception gives null.
   */
  public byte[] DecryptFile(InputStream src_bytes,byte[] key_value)
  {
    X509EncodedKeySpec pubKeySpec;
    KeyFactory kf;
    Cipher decryptCipher;
    byte key_buf[]  = new byte[256];
    int totalencrypted = 0;
    int totaldecrypted = 0;
    byte[] encBuff;
    byte[] encBuff2;

    if(key_value == null)
    {
      return null;
    }

    try
    {
      kf = KeyFactory.getInstance("RSA");
      pubKeySpec = new X509EncodedKeySpec(key_value);

      pubKey = (RSAPublicKey) kf.generatePublic(pubKeySpec);

      decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      decryptCipher.init(Cipher.DECRYPT_MODE, pubKey);

      int input_length_total = src_bytes.available();
      int input_length = 0;

      encBuff  = new byte[src_bytes.available()];
      encBuff2 = new byte[src_bytes.available()];

      src_bytes.read(encBuff);

      while(input_length_total > 0)
      {
        if(input_length_total > 256)
        {
          input_length = 256;
        }
        else
        {
          input_length = input_length_total;
        }

        System.arraycopy(encBuff, totalencrypted, key_buf, 0, input_length);

        byte[] decBuff = decryptCipher.doFinal(key_buf);

        System.arraycopy(decBuff, 0, encBuff2, totaldecrypted, decBuff.length);

        input_length_total -= input_length;
        totalencrypted += input_length;
        totaldecrypted += decBuff.length;
      }

      return encBuff2;
    }
    catch(Exception e)
    {
      return null;
    }
  }

  public boolean IsDigit(byte val)
  {
    for(int i = 0;i < dec_char.length;i++)
    {
      if(val == dec_char[i])
        return true;
    }
    return false;
  }

  /**
   * True only for exactly two characters that are each 0-9 or uppercase A-F.
   */
  public boolean IsHex(String val)
  {
    char hex_buf[];

    if(val.length() != 2)
    {
      return false;
    }

    hex_buf = val.toCharArray();

    for(int i = 0;i < hex_char.length;i++)
    {
      if(hex_buf[0] == hex_char[i])
      {
        for(int j = 0;j < hex_char.length;j++)
        {
          if(hex_buf[1] == hex_char[j])
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Only the first two chars are used, and a single char is treated as "0x". Chars above '9' are
   * reduced by 55 and others by 48, so "3F" gives 3*16+15 = 63; the result is cast to a signed
   * byte, so "FF" gives -1.
   */
  public byte HexStringToByte(String val)
  {
    if(val == null)
    {
      return 0;
    }

    char hex_buf[];
    if(val.length() < 2)
    {
      hex_buf = new char[2];
      char[] buf_new = val.toCharArray();
      hex_buf[0] = '0';
      hex_buf[1] = buf_new[0];
    }
    else
    {
      hex_buf = val.toCharArray();
    }

    byte data1 = (byte)hex_buf[0];
    byte data2 = (byte)hex_buf[1];

    if(data1 > 57)
    {
      if(data1 > 64 || data1 < 71)
      {
        data1 -= 55;
      }
    }
    else if(data1 > 47 || data1 < 58)
    {
      data1 -= 48;
    }

    if(data2 > 57)
    {
      if(data2 > 64 || data2 < 71)
      {
        data2 -= 55;
      }
    }
    else if(data2 > 47 || data2 < 58)
    {
      data2 -= 48;
    }

    byte ret = (byte)((data1 << 4) + data2);

    return ret;
  }

  //converts 4 digit hex id to integer
  public int HexStringToID(String val)
  {
    // Left-padded to four digits, with the first pair as the high byte: "7E0" becomes "07E0",
    // which is 7*256 + 0xE0 = 2016.
    if(val == null) return 0;

    while(val.length() < 4)
    {
      val = "0" + val;
    }

    String val2 = val.substring(2);
    int data1 = HexStringToByte(val2) & 0xFF;
    val2 = val.substring(0,2);
    int data2 = HexStringToByte(val2) & 0xFF;

    return (data2 * 256 + data1);
  }

  /**
   * Reads a pair every 3 chars, matching the "XX " layout that ByteArrayToHexStr produces: "0A 1F"
   * gives {0x0A, 0x1F}. The oversized first array is trimmed to the j bytes produced.
   */
  public byte[] HexStringToByteArray(String val)
  {
    byte[] ret_array = new byte[val.length()];
    int i = 0,j = 0;

    while(i < val.length())
    {
      ret_array[j] = HexStringToByte(val.substring(i));
      j++;
      i += 3;
    }

    byte[] ret_array2 = new byte[j];
    System.arraycopy(ret_array, 0, ret_array2, 0, j);

    return ret_array2;
  }

  /**
   * Each byte is cast to char, so only bytes 0-127 map to the same character; an empty array gives
   * "" (unlike ArrayToString, which gives null).
   */
  public String ByteArrayToString(byte[] val)
  {
    String ret = "";
    int length = val.length;

    if(length > 0)
    {
      for(int i = 0;i < val.length;i++)
      {
        ret = ret + (char)val[i];
      }
    }

    return ret;
  }

  /**
   * Byte variables are 1-based at offset var_index; an index past the stored size byte gives 0.
   */
  public byte GetVariableValueByte(String var_name,int var_index)
  {
    // Index 0 passes the size check and returns the size byte itself.
    int ind = FindVariablePosition(var_name);

    if(var_index < 0 || var_index > 1023)
    {
      return 0;
    }

    if(ind < MAX_VARS)
    {
      if((var_data[ind * 1024 + 0] & 0xFF) < var_index)
      {
        return 0;
      }

      return var_data[ind * 1024 + var_index];
    }

    return 0;
  }

  //update byte array variable or add new variable
  public int SetVariableValueByte(String var_name,int var_index,byte val)
  {
    // Returns 1 on success and 0 when the index is outside 0..1023 or no slot is free. A new
    // variable takes its size from this index; an existing one only grows its size, so writing
    // index 2 after index 5 keeps size 5.
    int ind,ind2;

    if(var_index < 0 || var_index > 1023)
    {
      return 0;//size error
    }

    // The name is cut at the first space or '=' before lookup, so a whole script line such as
    // "v=..." addresses variable "v".
    if(var_name.indexOf(" ") != -1) var_name = var_name.substring(0,var_name.indexOf(" "));
    if(var_name.indexOf("=") != -1) var_name = var_name.substring(0,var_name.indexOf("="));
    ind = FindVariablePosition(var_name);

    if(ind > MAX_VARS)
    {
      ind2 = FindFreePosition();//find free position for new variable
      if(ind2 < MAX_VARS)
      {
        //new variable
        var_names[ind2] = var_name;//set name of variable
        var_data[ind2 * 1024 + 0] = (byte)var_index;//data size
        var_data[ind2 * 1024 + var_index] = val;//data
      }
      else
      {
        return 0;//no more variables
      }
    }
    else
    {
      if((var_data[ind * 1024 + 0] & 0xFF) < var_index)//set size
        var_data[ind * 1024 + 0] = (byte)var_index;

      var_data[ind * 1024 + var_index] = val;//change data
    }

    return 1;
  }

  //get data of variable
  public byte[] GetVariableValueString(String var_name)
  {
    // Copies from offset 1. The length is var_data_length when it is set, otherwise the size byte,
    // so a 300-byte value (size byte 44) still returns all 300 bytes. Unknown names give null.
    int ind = FindVariablePosition(var_name);

    if(ind < MAX_VARS)
    {
      int result_length = var_data_length[ind];

      if(result_length == 0)
      {
        result_length = var_data[ind * 1024 + 0] & 0xFF;
      }
      byte[] rets = new byte[result_length];

      System.arraycopy(var_data, ind * 1024 + 1, rets, 0, result_length);

      return rets;
    }

    return null;
  }

  public int SetVariableValueString(String var_name,byte[] data_var)
  {
    if(var_name == null) return 0;

    // FindVariablePosition trims the name itself, so looking up before the trimming below finds
    // the same slot.
    int ind = FindVariablePosition(var_name);

    // 1023 is the room left in a slot after the size byte.
    if(data_var.length > 1023)
    {
      return 0;//size error
    }
    if(var_name.indexOf(" ") != -1) var_name = var_name.substring(0,var_name.indexOf(" "));
    if(var_name.indexOf("=") != -1) var_name = var_name.substring(0,var_name.indexOf("="));

    if(ind > MAX_VARS)
    {
      int ind2 = FindFreePosition();//find free position for new variable

      if(ind2 < MAX_VARS)
      {
        //new variable
        var_names[ind2] = var_name;//set name of variable
        var_data[ind2 * 1024 + 0] = (byte)data_var.length;//size of string

        // A length above 255 would wrap in the size byte, so the full length is kept separately; 0
        // tells the reader to trust the size byte.
        if(data_var.length > 255)
        {
          var_data_length[ind2] = data_var.length;
        }
        else
        {
          var_data_length[ind2] = 0;
        }

        System.arraycopy(data_var, 0, var_data, ind2 * 1024 + 1, data_var.length);
      }
      else
      {
        return 0;
      }
    }
    else
    {
      if(data_var.length > 255)
      {
        var_data_length[ind] = data_var.length;
      }
      else
      {
        var_data_length[ind] = 0;
      }
      //size of string
      var_data[ind * 1024 + 0] = (byte)data_var.length;
      //copy new data
      System.arraycopy(data_var, 0, var_data, ind * 1024 + 1, data_var.length);
    }

    return 1;
  }

  //converts byte array to string
  public String ArrayToString(byte[] from)
  {
    // Each byte is widened to char as in ByteArrayToString, but null or empty input gives null.
    if(from == null) return null;
    if(from.length == 0) return null;
    char[] to = new char[from.length];

    for(int i = 0;i < from.length;i++)
    {
      to[i] = (char)from[i];
    }

    return new String(to);
  }

  //converts string to byte array
  public byte[] StringtoArray(String from)
  {
    // Keeps only the low 8 bits of each char; null or empty input gives null.
    if(from == null) return null;
    if(from.length() == 0) return null;
    char[] from_data = from.toCharArray();
    int j = from.length();
    byte[] to = new byte[j];

    for(int i = 0;i < j;i++)
    {
      to[i] = (byte)from_data[i];
    }

    return to;
  }

  //find position of variable by variable name
  public int FindVariablePosition(String var_name)
  {
    // Lookups cut the name at the first space, then at the first '=', and compare without regard
    // to case, so "Speed=12" finds slot "SPEED". Not found returns MAX_VARS + 1, which is why
    // callers test "< MAX_VARS" or "> MAX_VARS".
    if(var_name == null)
      return MAX_VARS + 1;

    String var_name2 = var_name.indexOf(" ") != -1 ? var_name.substring(0,var_name.indexOf(" ")) : var_name;

    if(var_name2.indexOf("=") != -1) var_name2 = var_name2.substring(0,var_name2.indexOf("="));

    for(int i = 0;i < MAX_VARS;i++)
    {
      String var_name_local = var_names[i];

      if(var_name_local != null)
      {
        if(var_name2.equalsIgnoreCase(var_name_local))
          return i;
      }
    }

    return MAX_VARS + 1;
  }

  //find free position for new variable
  public int FindFreePosition()
  {
    // Slots start as null after construction and become "" after Reset; either counts as free, and
    // the lowest such slot is taken.
    for(int i = 0;i < MAX_VARS;i++)
    {
      String var_name = var_names[i];

      if(var_name == null)
        return i;

      if(var_name.length() == 0)
        return i;
    }

    return MAX_VARS + 1;
  }
}
