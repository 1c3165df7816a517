/*
 * Drives an ELM327-style adapter over a Bluetooth RFCOMM socket: opening the socket, sending text
 * commands and frames written as hex text, reading replies, and reflashing the adapter.
 * ConnectThread tries several socket variants and hands the one that connects to connected(),
 * which stores the inStream and outStream that every later read and write uses. The connect
 * routines reset the shared counters and configure the adapter, and the senders (vag_can_send,
 * vag_can_send_v2, can_kwp_send, can_kwp_send_2) take request buffers whose first byte is the
 * payload length. They space their sends using LastCanTime and BluetoothCanTimeout, and parse the
 * hex text that comes back with small polling state machines. I/O errors are not thrown but
 * recorded in last_bluetooth_error, which callers test after each step; UI notices go out as
 * Handler messages.
 */
package com.bluetooth.vagerasedtcall;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothFuncs
{

	  /**
	   * Service UUID that ConnectThread passes to both the insecure and the secure service-record
	   * socket calls.
	   */
	  private static final UUID MY_UUID = 
		      UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	  // Insecure connection
	  private static final UUID MY_UUID_INSECURE =
	    	    UUID.fromString("1dd35050-a437-11e1-b3dd-0800200c9a66");
	  
	  /**
	   * Connect thread that connectionFailed() cancels and clears; cancelling closes every socket
	   * it created.
	   */
	  private ConnectThread mConnectThread = null;
	  /**
	   * Current adapter setup thread; elm327_init() cancels any previous one before it starts a
	   * new one.
	   */
	  private ELM327InitThread mELM327InitThread = null;
	  
	  private Context mContext;

	  /**
	   * Socket stored by connected() and cleared by close() and connectionFailed().
	   */
	  public BluetoothSocket btSocket = null;
	  /**
	   * Write side taken from the socket in connected(); both send_data overloads write and flush
	   * through it.
	   */
	  public OutputStream outStream = null;
	  /**
	   * Read side; every reader checks available() before read(), so a read never waits for bytes
	   * that have not arrived yet.
	   */
	  public InputStream inStream = null;
	  /**
	   * Receives the UI messages sent by printf(), connected() and connectionFailed(); connected
	   * and connectionFailed use it without a null check, so SetHandler must run before a
	   * connection attempt.
	   */
	  public Handler mHandler;

 	  /**
 	   * Error flag: 0 after a good write, 1 after an I/O exception. send_data and ElmFlushBuffer
 	   * reset it, and callers test it right after each step so they can return null at once.
 	   */
 	  public int last_bluetooth_error = 0;
 	  /**
 	   * Set to 1 while can_kwp_send, can_kwp_send_2 or vag_can_send is exchanging frames;
 	   * ElmBluetoothCommand reads it to decide whether to drain the input after a reply that
 	   * contains '?'.
 	   */
 	  public int send_recv_can_frame_active = 0;
 	  /**
 	   * Set to 1 when the gap since the last send exceeds a threshold (200 ms in
 	   * ElmBluetoothCommand, 230 ms in vag_can_send_single); vag_can_send_single and the re-ping
 	   * and acknowledgement steps in vag_can_send then send their next line without the leading
 	   * '.' and clear it.
 	   */
 	  public int no_data = 0;
 	  /**
 	   * When vag_bind_addr_set is true, the next vag_can_connect or vag_can_connect_v2 writes
 	   * vag_bind_addr into the first request byte and clears the flag, so the override applies to
 	   * one connect only.
 	   */
 	  public int vag_bind_addr = 0;
 	  /**
 	   * CAN header used by vag_uds_connect; WordToHexStr gives four hex digits and the first is
 	   * cut, so 0x7E0 becomes "7E0".
 	   */
 	  public int udsSendAddr = 0;
 	  public int udsRecvAddr = 0;
 	  /**
 	   * Set to 0 by the two VAG connect routines and to 1 by the two UDS connect routines.
 	   */
 	  public int ConnectionType = 0;
      public boolean vag_bind_addr_set = false;
 	  
	  /**
	   * Creates the log file in the app's private file area and empties it; from then on
	   * ElmBluetoothCommand writes every sent command and every reply to it.
	   */
	  public void SetContext(Context context)
	  {
		  mContext = context;
	          String absPath = mContext.getFileStreamPath("log.txt").getAbsolutePath();
	          logFuncs = new FileLogFuncs(absPath, null);
	          logFuncs.ClearLog();	 
	  }

      public void SetHandler(Handler handler)
      {
    	  mHandler = handler;
      }
	  
	  private int t_num_bytes = 0;
	  private int t_recv_status = 0;

	  private long t_time_out = 0;
	  private String t_ret_buffer;
	  
	  /**
	   * Digit set that IsHex compares each of the two characters against.
	   */
	  private static byte [] hex_char = { 0x30, 0x31, 0x32,
                                	        0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39,
                                	        0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };

	  
	  /**
	   * Null until SetContext runs; ElmBluetoothCommand checks for null, so commands still work
	   * when no log file has been set up.
	   */
	  public FileLogFuncs logFuncs = null;
	  
/**
 * Tells whether the adapter runs its application firmware: after 20 ms of draining stale input it
 * sends ATX and returns true only if the reply contains "APP".
 */
public boolean CarProgBlueAdapter()
{
	// check firmware, if it's app - true
	String VW = "";
	
	// empty input buffer
	ElmFlushBuffer(20);
	
	VW = ElmBluetoothCommand("ATX", 1000);
	
	if (VW.indexOf("APP") >= 0)
	{
		return true;
	}

	return false;
}	  

/**
 * Reads the adapter version from the ATI reply and returns it times ten, or 0 when no number can
 * be parsed.
 */
public int GetElmVersion()
{
 	  int ver = 0;
 	  String VW = "";
 	  double v = 0;
 	  
 	  VW = ElmBluetoothCommand("ATI", 1000);
 	  if (VW != null && VW.length() > 8)
 	  {
 		 // Keeps only the text after "327 v"; e.g. a reply "ELM327 v1.5" becomes "1.5", which
 		 // parses to 1.5 and returns 15.
 		 if (VW.indexOf("327 v") >= 0)  VW = VW.substring( VW.indexOf("327") + 5);  
 		 // Any reply containing "1.4b" is reported as version 1.5, i.e. 15.
 		 if (VW.indexOf("1.4b") >= 0 )  VW = "1.5";
 		 
 	  }
 	  // Replies of eight characters or fewer skip the trimming and are parsed as they are; text
 	  // that is not a plain number ends in the catch and returns 0.
 	  if (VW.length() > 0)
 	  {
 		  
 	      try
 	      { 
 	       v = Double.parseDouble(VW);
 	       
 	       // The cast truncates, so 1.5 gives 15 and a reading of 2.09 gives 20.
 	       ver = (int) (v * 10);
 	       
 	      } 
 	      catch(NumberFormatException nfe)
 	      {
 	      	return 0;
 	      }		  
 	  }
	
	return ver;   
}

/**
 * Returns 1 when ATI names the boot loader ("LPC_BOOT"); otherwise it returns the number after the
 * first 'v' of the ATX reply times one hundred, or 0 when that reply is eight characters or
 * shorter, lacks "APP" or does not parse.
 */
public int GetElmAPPVersion()
{
 	  int ver = 0;
 	  String VW = "";
 	  double v = 0;
 	  
 	  VW = ElmBluetoothCommand("ATI", 1000);
 	  if (VW != null && VW.length() >= 8 && VW.indexOf("LPC_BOOT") >= 0) return 1;

 	  VW = ElmBluetoothCommand("ATX", 1000);
 	  if (VW == null || VW.length() <= 8)
 	  {
 		  return 0;
 	  }
 	  else
 	  {
 		 if (VW.indexOf("APP") < 0)  return 0;
 		 // Everything after the first 'v' is parsed, so the version must be the last item in the
 		 // reply; e.g. "APP v1.50" gives "1.50", then 150.
 		 VW = VW.substring( VW.indexOf("v") + 1);  
 		 
 	  }
 	  if (VW.length() > 0)
 	  {
 		  
 	      try
 	      {
 	       v = Double.parseDouble(VW);
 	       
 	       ver = (int) (v * 100);
 	       
 	      } 
 	      catch(Exception nfe)
 	      {
 	      	return 0;
 	      }		  
 	  }
	
	return ver;   
}

/**
 * Writes a firmware image to the adapter: decodes it with Base64_custom, switches the adapter to
 * its boot loader unless ATI already answers "LPC_BOOT", then sends the image block by block and
 * waits briefly after each block.
 */
public void FlashProgram(String flash)
{
 	int curr_pos;
 	int i;
 	int blocks_total;
 	int block_length;
 	int block_type;
 	byte [] block;
 	String boot_ret;
 	
 	no_data = 0;

 	        // Decode appends one char per byte with a value of 0 to 255, so the cast to byte below
 	        // keeps each byte's value.
 	        flash = Base64_custom.Decode(flash);
 	        
 	        blocks_total = flash.length();
			
			byte [] temp_block = new byte[blocks_total];
		    for (i = 0; i < flash.length(); i++)
			{
		    	temp_block[i] = (byte) flash.charAt(i);
			}        
			
		    // ATI is sent with line breaks on both sides, and its reply is read back as one line
		    // within one second.
		    send_data("\n\rATI\n\r");

			// A write error stops flashing before anything has been sent to the loader.
			if (last_bluetooth_error == 1)
			{
				return;
			}
			
			boot_ret = ReadBluetoothLine(1000);
			// Only an exact "LPC_BOOT" reply counts as the loader already running; any other reply
			// starts the switch sequence.
			if (!boot_ret.equals("LPC_BOOT"))
			{
		        // Reset, drain, then send IAP and ask ATI again; a reply other than "LPC_BOOT" is
		        // only logged, and flashing continues anyway.
		        send_data("ATZ\r");

		        ElmFlushBuffer(200);
		        
				send_data("IAP\n\r");
		        
			    if (last_bluetooth_error == 1)
			    {
				    return;
			    }
			    
				ElmFlushBuffer(200);
			    send_data("ATI\n\r");
		        
			    if (last_bluetooth_error == 1)
			    {
				    return;
			    }	
			    
				boot_ret = ReadBluetoothLine(500);
				Log.d("MAIN", "IAP adapter response - " + boot_ret);
				if (!boot_ret.equals("LPC_BOOT"))
				{
					Log.d("MAIN", "unknow adapter response - " + boot_ret);
				}
			    
			}
		    
			curr_pos = 0;
			
			// Each block starts at curr_pos with its length in byte 1 and its type in byte 2; the
			// loop ends once fewer than two bytes are left.
			while (curr_pos < blocks_total - 1)
			{
				block_length = temp_block[curr_pos+1] & 0xff;
				block_type = temp_block[curr_pos+2];
				
				// blocks of these types always have a fixed length
				if (block_type == 0x10 || block_type == 0x12)
				{
					block_length = 260;
				}
				
				block = new byte[block_length];

			    for (i = 0; i < block_length; i++)
			    {
			    	try
			    	{
			    	  // A length that runs past the end of the image raises the index exception,
			    	  // and flashing stops without sending the partial block.
			    	  block[i] = temp_block[ curr_pos + i] ;
			    	}
			    	catch (ArrayIndexOutOfBoundsException e)
			    	{
			    	  Log.d("MAIN", "ArrayIndexOutOfBoundsException - " + e);	
			    	  return;
			    	}
			    }
			    
			    // Together with the curr_pos++ after the send, this moves curr_pos to the first
			    // byte after the block; e.g. a 260-byte block at 0 leaves the next block at 260.
			    curr_pos += (block_length-1);

			    send_data(block);

			    if (last_bluetooth_error == 1)
			    {
				    return;
			    }
			    
				// Up to five reply bytes are read within 200 ms and not examined; with the 20 ms
				// sleep this spaces out the blocks.
				recv_data(5, 200);
				
				try 
			    {
  	   		         Thread.sleep(20); 
			    } 
  	   		    catch (InterruptedException e) 
			    {

			    }
			    
			    curr_pos++;
			}


}

/**
 * Writes raw bytes and flushes; null input returns without touching last_bluetooth_error, and
 * otherwise the flag ends as 0 or 1 depending on the write.
 */
public void send_data(byte[] buffer)
{
	if (buffer == null) return;

	last_bluetooth_error = 0;
	
	Log.d("MAIN", "send_data - [" + buffer.length + "]" + buffer);
	
	try 
	{
		outStream.write(buffer);
		outStream.flush();
	} 
	catch (IOException e) 
	{
		Log.d("MAIN", "Exception during write.", e);
		last_bluetooth_error = 1;
	} 
	
	
}


/**
 * Forwards text to the UI as a MESSAGE_PRINTF message carrying the text under the PRINTF key;
 * without a handler nothing is sent.
 */
public void printf(String str)
{
    Message msg;
	Bundle bundle;

    if (mHandler != null)
    {
		msg = mHandler.obtainMessage(MainActivity.MESSAGE_PRINTF);
		bundle = new Bundle();
		bundle.putString(MainActivity.PRINTF, str);
		msg.setData(bundle);
		mHandler.sendMessage(msg);         	
    }
	
}

/**
 * Takes over the socket that ConnectThread connected, reads both of its streams and reports the
 * connection to the UI.
 */
public void connected(BluetoothSocket socket, BluetoothDevice device) 
{
    btSocket = socket;
    try 
    {
    	inStream = btSocket.getInputStream();
	} 
    catch (IOException e) 
	{
    	connectionFailed();
	}
    try 
	{
		outStream = btSocket.getOutputStream();
	} 
	catch (IOException e) 
	{
		connectionFailed();
	}	  

    Log.d("MAIN", "bluetooth connected");
    // Send the connection status back to the UI Activity
    Message msg = mHandler.obtainMessage(MainActivity.BLUETOOTH_STATE_CHANGE, MainActivity.BLUETOOTH_STATE_CONNECTED, -1);
    msg.sendToTarget();
}

/**
 * Cancels the connect thread, closes the current socket and reports BLUETOOTH_STATE_DISCONNECTED
 * to the UI.
 */
public void connectionFailed() 
{
	if (mConnectThread != null) 
	{
		mConnectThread.cancel(); 
	}
	mConnectThread = null;
	
	  try 
	  {
	      // A close failure is only logged, and the socket reference is cleared either way.
	      if (btSocket  != null) btSocket.close();
      } 
	  catch (IOException e2) 
      {
          Log.e("MAIN", "unable to close() socket during connection failure", e2);
      }
	  btSocket = null;
	  
	  Log.d("MAIN", "bluetooth connect error");
	  // Send a failure message back to the Activity
	  Message msg = mHandler.obtainMessage(MainActivity.BLUETOOTH_STATE_CHANGE, MainActivity.BLUETOOTH_STATE_DISCONNECTED, -1);
	  msg.sendToTarget();
}

/**
 * Sends the text in the platform default encoding and flushes; any exception, including one from a
 * stream that has not been set, sets last_bluetooth_error to 1.
 */
public void send_data(String buffer_to_send_raw)
{
	byte[] buffer;
	String buffer_to_send = buffer_to_send_raw;
	
	buffer = buffer_to_send.getBytes();
	
	if (no_data == 1 && buffer_to_send.indexOf(".") > -1) buffer_to_send = buffer_to_send.substring(1);
	
	last_bluetooth_error = 0;
		
	try 
	{
	  outStream.write(buffer);
	  outStream.flush();
	} 
	catch (Exception e) 
	{
	  Log.d("MAIN", "Exception during write.", e);
	  last_bluetooth_error = 1;
	} 
	
	
}

/**
 * Collects one adapter reply, reading one byte at a time while bytes are available. CR, LF and '>'
 * are never stored, and reading ends at a '>' right after a CR or LF, or when the timeout passes.
 * E.g. "41 00\r\r>" yields "41 00". A read error sets last_bluetooth_error, and the loop keeps
 * polling until the deadline.
 */
public synchronized String ReadBluetoothLine(long timeout) throws NullPointerException
{
	String str_out = "";
	long time_out = 0;
	byte[] buffer = new byte[1];
	char old_c = 0;
	
	buffer[0] = 0;
	old_c = 0;
	time_out = System.currentTimeMillis() + timeout;

	while (true)
	{
		if (time_out > System.currentTimeMillis())
		{
		try
		{
		  if (inStream.available() > 0)
		  {
			    inStream.read(buffer, 0, 1);
			    if (buffer[0] != (byte)'\n' && buffer[0] != (byte)'\r' && buffer[0] != (byte)'>') str_out += (char) buffer[0]; 
			    // prompt after end of line - response complete
			    if (buffer[0] == (byte)'>' && ( old_c == '\r' || old_c == '\n'))
			    {
			    	break;
			    }
			    // old_c remembers the previous byte, so a '>' that does not directly follow a line
			    // end does not end the reply.
			    old_c = (char) buffer[0];
		  }
		}
		catch (IOException e)
		{
			last_bluetooth_error = 1;
			Log.d("MAIN", "Exception during read.", e);
		}
		  
		}
		else
		{
			break;
		}
	}
	
	return str_out;
}

/**
 * Sends one command line and returns the adapter's reply, logging both. Before writing it waits
 * until BluetoothCanTimeout ms have passed since LastCanTime, the timestamp it shares with the
 * frame senders.
 */
public synchronized String ElmBluetoothCommand(String command, long timeout) throws NullPointerException
{
	// on a write error the command itself is returned
	String str_out = command + "\r\n";
	
	
	Log.d("MAIN", "[SEND][" + command.length() + "] " + command);
	
	if (logFuncs != null)
	{
	  logFuncs.WriteLog("[SEND] " + command);
	}
	
	// E.g. with BluetoothCanTimeout 50 and the last send 20 ms ago, the thread sleeps 30 ms before
	// writing.
	long time_since_command = System.currentTimeMillis() - LastCanTime;  
			
	if (time_since_command < BluetoothCanTimeout)
	{
      try 
      	{
      		Thread.sleep(BluetoothCanTimeout - time_since_command); 
      	} 
        catch (InterruptedException e) 
      	{
      	}
	}

	
	// Stamped before the write, so the next command or frame measures its gap from this point.
	LastCanTime = System.currentTimeMillis();
	
	if (time_since_command > 200)
	{
		no_data = 1;
	}
	
	send_data(str_out);
	
	// On a write error the reply is never read, and the command text with CR LF is returned
	// instead.
	if (last_bluetooth_error == 0)
	{
	  no_data = 0;
	  str_out = ReadBluetoothLine(timeout);

	  // A reply containing "STOPPED" is discarded, and the next line is read and returned in its
	  // place.
	  if (str_out.indexOf("STOPPED") >= 0)
	  {
	    str_out = ReadBluetoothLine(timeout);
	  }
	  
	  Log.d("MAIN", "[RECV] " + str_out);
	  
	  if (logFuncs != null)
	  {
	    logFuncs.WriteLog("[RECV] " + str_out);
	  }
	  
	  // While a frame exchange is running, a reply with '?' triggers 500 ms of draining, so
	  // leftover output does not reach the frame parser.
	  if (str_out.indexOf("?") > -1 && send_recv_can_frame_active == 1)
	  {
		ElmFlushBuffer(500);
	  }
	}
	
	return str_out;
	
}

/**
 * Discards incoming bytes for the whole timeout rather than stopping once the buffer is empty, so
 * late output is drained too; a read error ends the wait early. A missing stream only means
 * waiting, and last_bluetooth_error is 0 on return in every case.
 */
public synchronized void ElmFlushBuffer(long timeout)
{
	long time_out = 0;
	byte[] buffer = new byte[1];
	
	buffer[0] = 0;
	time_out = System.currentTimeMillis() + timeout;

	last_bluetooth_error = 0;
	
	while (true)
	{
		if (time_out > System.currentTimeMillis() && last_bluetooth_error == 0)
		{
		try
		{
		  if (inStream != null)
		  {
			  while (inStream.available() > 0)
			  {
			    inStream.read(buffer, 0, 1);
			  }
		  }
		}
		catch (Exception e)
		{
			last_bluetooth_error = 1;
			Log.d("MAIN", "Exception during read.", e);
		}
		  
		}
		else
		{
			break;
		}
	}
	
	last_bluetooth_error = 0;
	
	
}

/**
 * Collects up to recv_num_bytes bytes as chars within the timeout and returns whatever arrived.
 * Surplus bytes from one read are dropped: asking for 5 when 3 arrive and then 4 more keeps 3 + 2
 * and drops the last 2.
 */
public synchronized String recv_data(int recv_num_bytes, long timeout)
{
	int i = 0;
	String ret_str = "";
	byte[] byte_ret = new byte[recv_num_bytes];
	byte[] buffer = new byte[recv_num_bytes];

	long time_now = System.currentTimeMillis();
	long time_out = time_now + timeout;
	int num_bytes = 0;

    int t = 0;
    
	while (true)
	{
		if (time_out > System.currentTimeMillis())
		{			
		try
		{
		  if (inStream.available() > 0)
		  {
			    int readbytes = inStream.read(buffer);
		    for (i = 0; i < readbytes; i++)
		    {
		      if (num_bytes < recv_num_bytes)
		      {
			   num_bytes++;
			   byte_ret[t] = buffer[i];
			   ret_str += (char) buffer[i];
			   t++;
		      }
		    }
			  
			  if (num_bytes == recv_num_bytes)
			  {
				  break;
			  }
		  }
		}
		catch (IOException e)
		{
			last_bluetooth_error = 1;
			Log.d("MAIN", "Exception during read.", e);
		}		  
		}
		else
		{
			break;
		}
	}
	
	
	
	return ret_str;
}

/**
 * Reads whatever is waiting right now, up to 128 bytes, as chars and returns "" when nothing is
 * there; it resets last_bluetooth_error first, so the flag reflects only this read.
 */
public String recv_all_data(int recv_num_bytes)
{
	int i = 0;
	String ret_str = "";
	byte[] buffer = new byte[128];
        
	last_bluetooth_error = 0;
	
	try
	{
	  if (inStream.available() > 0)
	  {
		    int readbytes = inStream.read(buffer);
		    for (i = 0; i < readbytes; i++)
		    {
		   		ret_str += (char) buffer[i];
		    }
	  }
	}
	catch (IOException e)
	{
		last_bluetooth_error = 1;
		Log.d("MAIN", "Exception during read.", e);
	}
	
	return ret_str;
}

/**
 * True only for a two-character string whose characters both appear in hex_char; any other length
 * is false at once.
 */
public boolean IsHex(String str)
{
	
	int i = 0;
	
	if (str.length() != 2)
	{
		return false;
	}
	
	char [] c_str = str.toCharArray();
	
	for (i = 0; i < hex_char.length; i++)
	{
	    if (c_str[0] == (char)hex_char[i])
		{
	        for (i = 0; i < hex_char.length; i++)
	        {
		        if (c_str[1] == (char) hex_char[i])
			    {
		        	return true;
			    }
	        }			
		}	
	}
	
	return false;
}

/**
 * Splits the byte into its two nibbles and turns each into an uppercase ASCII hex digit by adding
 * 48 for 0 to 9 or 55 for 10 to 15; e.g. 0x3A gives 3+48=51 ('3') and 10+55=65 ('A'), so "3A".
 */
public String ByteToHexStr(byte byt_in)
{
    byte byt_h = 0;
    byte byt_l = 0;
    byte byt_hh = 0;
    byte byt_hl = 0;
    
    char str_out[] = new char[2];
 

    // Masking before the shift keeps the high nibble in 0 to 15 even for negative bytes, e.g.
    // (byte)0xF0 gives 15.
    byt_h = (byte) (( byt_in & 0xF0) >> 4);
    byt_l = (byte) (byt_in & 0x0F);
    
    if (byt_h > 9)
    {
    	byt_hh = (byte) (byt_h + (byte)55);
    }
    else
    {
    	byt_hh = (byte) (byt_h + (byte)48);
    }
    
    if (byt_l > 9)
    {
       	byt_hl = (byte) (byt_l + (byte)55);
    }
    else
    {
       	byt_hl = (byte) (byt_l + (byte)48);
    }
      
    str_out[0] = (char) byt_hh;
    str_out[1] = (char) byt_hl;
    
    return  String.copyValueOf(str_out, 0, 2);
}

/**
 * Each byte becomes two hex digits followed by a space, so {0x01, 0xAB} gives "01 AB "; an empty
 * array gives null.
 */
public String ByteArrayToHexStr(byte[] byte_array)
{
	String str = "";
	int i = 0;
	
	if (byte_array.length == 0) return null;
	
	for (i = 0; i < byte_array.length; i++)
	{
		str += ByteToHexStr(byte_array[i]) + " ";
	}
	
	return str;
}

/**
 * Reads the first two characters as hex digits and combines them as high*16+low; anything after
 * them is ignored, so "7F 03" gives 0x7F. Null gives 0.
 */
public byte HexStringToByte(String hex_str)
{

	char hex_str_array[] = null;
	int byte_out_hh = 0;
	int byte_out_hl = 0;
	int byte_out = 0;
	
	if (hex_str == null) return (byte)0;
	
	if (hex_str.length() < 2)
	{
	  hex_str_array = new char[2];
	  char [] temp = hex_str.toCharArray();
	  hex_str_array[0] = 0;
	  hex_str_array[1] = temp[0];
	}
	else
	{
      hex_str_array = hex_str.toCharArray();
	}
	
    // '7' minus 0x30 gives 7 and 'F' minus 0x37 gives 15, so "7F" becomes (7<<4)+15 = 127.
    byte_out_hh = (byte) hex_str_array[0];
	
	if (byte_out_hh > 0x39)  
	{
		if (byte_out_hh > 0x40 || byte_out_hh < 0x47)
		{
		  byte_out_hh -= 0x37;
		  byte_out_hh = (byte) byte_out_hh;
		}
	}
	else
	{
		if (byte_out_hh > 0x2F || byte_out_hh < 0x3A)
		{
			byte_out_hh -= 0x30;
			byte_out_hh = (byte) byte_out_hh;
		}
	}
	
    byte_out_hl = (byte) hex_str_array[1];
	
	if (byte_out_hl > 0x39)  
	{
		if (byte_out_hl > 0x40 || byte_out_hl < 0x47)
		{
		  byte_out_hl -= 0x37;
		  byte_out_hl = (byte) byte_out_hl;
		}
	}
	else
	{
		if (byte_out_hl > 0x2F || byte_out_hl < 0x3A)
		{
			byte_out_hl -= 0x30;
			byte_out_hl = (byte) byte_out_hl;
		}
	}
	
	// The cast keeps the low eight bits, so "FF" gives (15<<4)+15 = 255, stored as -1.
	byte_out = (byte) ((byte_out_hh << 4) + byte_out_hl);
	
	return (byte) byte_out;
	
}

/**
 * Four hex digits of the low 16 bits, high byte first; e.g. 0x710 gives "0710", and any higher
 * bits are dropped.
 */
public String WordToHexStr(int word)
{
	String str;
	
	str = "";
	
	str += ByteToHexStr( (byte) ((word & 0xFF00) >> 8) );
	str += ByteToHexStr( (byte) (word & 0x00FF) );
	
	return str;
}

/**
 * Parses hex pairs placed every three characters, reading two digits and skipping the separator
 * after them, then trims the result to the number of pairs read; e.g. "01 AB " gives {0x01, 0xAB}.
 */
public byte[] HexStringToByteArray(String hex_str)
{
	int cur_pos = 0;
	int temp_addr = 0;
	
	// Sized to the string length as an upper bound, because the pair count is only known after the
	// loop.
	byte[] temp_buffer1 = new byte[hex_str.length()];
	
	// "XX " groups, three characters each
	while (cur_pos < hex_str.length())
	{
	  temp_buffer1[temp_addr] = HexStringToByte(hex_str.substring(cur_pos));
	  cur_pos += 2;
	  
	  cur_pos++;
	  temp_addr++;
	}
	
	byte[] temp_buffer2 = new byte[temp_addr];
	
	System.arraycopy(temp_buffer1, 0, temp_buffer2, 0, temp_addr);
	
	return temp_buffer2;
}



/**
 * Background adapter setup: sends ATD, then ATE and ATE0 with a drain after each, checks that the
 * ATI reply names an ELM327, and finally sends ATRV.
 */
private class ELM327InitThread extends Thread
{
	  private String frame = null;
	  private String ss = null;	

	  private int elm327_state = 0;
	  
	  public ELM327InitThread()
	  {
	  }

	  public void run() 
	  {
	    ElmBluetoothCommand("ATD", 1000);  
		// ATE is written without reading a reply; the 500 ms flush that follows throws away
		// whatever comes back.
		send_data("ATE\n\r");  
		ElmFlushBuffer(500);
		
		ElmBluetoothCommand("ATE0", 1000); 
		ElmFlushBuffer(500);
		frame = ElmBluetoothCommand("ATI", 1000); 
		
		// A reply without "ELM327" ends setup here, so ATRV is not sent.
		if (frame.indexOf("ELM327") < 0)
		{
			Log.d("MAIN", "ATI FAILED");
			return;
		}
		
		ElmBluetoothCommand("ATRV", 1000); 
	  }
	  
	  public void cancel() 
	  {
		  
	    // ATPC goes out only while elm327_state is 1; the state is reset first, so a second cancel
	    // sends nothing.
	    if (elm327_state == 1)
	    {
	    	elm327_state = 0;
	      	ElmBluetoothCommand("ATPC", 1000); 
	    }
	  }
}


/**
 * Returns str from the first occurrence of input onward, "" when input does not occur, or null for
 * a null str; e.g. find_string("C0 D0 01", "D0") gives "D0 01".
 */
String find_string(String str, String input)
{
	int idx = 0;

	if (str == null) return null;
	
	Log.d("MAIN", "find [" + input + "] in [" + str + "]");
	
	idx = str.indexOf(input);
	
	Log.d("MAIN", "idx - " + idx);
	
	if (idx >= 0)
	{
		str = str.substring(idx);
	}
	else
	{
		str = "";
	}
	
	return str;
}

/**
 * Minimum gap in milliseconds between two sends; each paced sender sleeps off whatever remains
 * since LastCanTime, and at 0 there is no pause.
 */
public long BluetoothCanTimeout = 0;
/**
 * currentTimeMillis of the latest send, shared by ElmBluetoothCommand, the frame senders and the
 * connect routines.
 */
public long LastCanTime = 0;
/**
 * Four-bit counter of frames sent by vag_can_send; it wraps from 15 to 0 and each connect routine
 * resets it.
 */
public byte send_ack = 0x00;
/**
 * Counter vag_can_send builds its acknowledgements from: the unit's block counter plus one,
 * wrapped to four bits.
 */
public byte recv_ack = 0x00;

// v2
byte[] vag_can_connect_v2(byte[] send_buffer)
{
	// Connect for adapters that do the addressing themselves: ATVW1, then ATVWI with the first
	// request byte, then a "1A 01" request. The connect counts as good only if its reply parses to
	// more than two bytes, and the buffer returned is the fixed six bytes built below, not the
	// reply.
	byte [] ret_buff = null;
	String sss = "";
	
	send_ack = 0x00;
	recv_ack = 0x00;
	send_recv_can_frame_active = 0;
    ConnectionType = 0;
	
	if (send_buffer == null)
	{
		return null;
	}
	
	// Requests shorter than five bytes are refused before anything is sent.
	if (send_buffer.length < 5)
	{
		return null;
	}
	
	// Drains stale adapter output for 50 ms before the new session starts.
	ElmFlushBuffer(50);
	
	if (last_bluetooth_error == 1)
	{
		return null;
	}
	
	if (vag_bind_addr_set)
	{
		vag_bind_addr_set = false;
		send_buffer[0] = (byte) vag_bind_addr;
	}
	
	sss = ElmBluetoothCommand("ATVW1", 200);
	Log.d("MAIN", "ATVW1 - " + sss);
	// The unit address is sent as two hex digits; e.g. a first byte of 0x01 gives "ATVWI 01".
	sss = ElmBluetoothCommand("ATVWI " + ByteToHexStr(send_buffer[0]), 200);
	Log.d("MAIN", "ATVWI - " + sss);
	
	ret_buff = new byte[6];

	ret_buff[0] = (byte) 0xD0;
	ret_buff[1] = (byte) 0x00;
	ret_buff[2] = (byte) 0x03;
	ret_buff[3] = (byte) 0x50;
	ret_buff[4] = (byte) 0x07;
	ret_buff[5] = (byte) 0x01;
	
	 // Stamped so that the "1A 01" request below waits a full BluetoothCanTimeout from here.
	 LastCanTime = System.currentTimeMillis();
	 
	 sss = ElmBluetoothCommand("1A 01 ", 200);
	 Log.d("MAIN", "1A 01 - " + sss);
	 byte[] sss_a = HexStringToByteArray(sss);
	 if (sss_a == null || sss_a.length <= 2)
	 {
	 	return null;
	 }	 

	return ret_buff;
}	

// v1
byte[] vag_can_connect(byte[] send_buffer)
{
	// Connect that does the addressing on the host: the request goes out as hex text, a reply
	// containing "D0" supplies two bytes that become the ATSH header, then a fixed setup frame is
	// sent and its reply drained.
	byte [] ret_buff = null;
	String sss = "";
	String str_to_send = "";
	
	send_ack = 0x00;
	recv_ack = 0x00;
	send_recv_can_frame_active = 0;
    ConnectionType = 0;
	
	if (send_buffer == null)
	{
		return null;
	}
	
	if (send_buffer.length < 5)
	{
		return null;
	}
	
	ElmFlushBuffer(50);
	
	if (last_bluetooth_error == 1)
	{
		return null;
	}
	
	if (vag_bind_addr_set)
	{
		vag_bind_addr_set = false;
		send_buffer[0] = (byte) vag_bind_addr;
	}
	
	Log.d("MAIN", "start frame length - " + send_buffer.length);
	
	// E.g. {0x01, 0x02, 0x03, 0x04, 0x05} becomes "01 02 03 04 05 " before CR LF is appended.
	str_to_send = ByteArrayToHexStr(send_buffer);
	str_to_send += "\r\n";
	
	// Stays as eight zero bytes, and is returned that way, when the reply has 18 characters or
	// fewer or contains no "D0".
	ret_buff = new byte[8];
	
	vag_can_send_with_delay(str_to_send);
	
    if (last_bluetooth_error == 1)
    {
	    return null;
    }
    
	// Up to 64 bytes within 100 ms; the flag check after it catches read exceptions.
	sss = recv_data(64, 100);
	
    if (last_bluetooth_error == 1)
    {
	    return null;
    }	
	
	if (sss.length() > 18)
	{
	  // A reply holding "C0" is logged as a connect error and replaced by the next 30 bytes read
	  // within 200 ms.
	  if (sss.indexOf("C0") > -1)
	  {
		  Log.d("MAIN", "pagavom save, CONNECT ERROR");
		  sss = recv_data(30, 200);
	      if (last_bluetooth_error == 1)
	      {
		    return null;
	      }
	  }
	  
	  sss = find_string(sss, "D0");
	  
	  Log.d("MAIN", "vag_connect - " + sss);
	  
	  if (sss.length() > 0)
	  {	

        ret_buff = HexStringToByteArray(sss);

		sss = " ";
	    if (ret_buff.length >= 5)
		{
		   	// Bytes 4 and 3 of the reply, in that order, give four hex digits, and the first digit
		   	// is cut below; e.g. 0x07 and 0x40 give "0740", then "740". With fewer than five bytes
		   	// the text stays " " and becomes empty after the cut.
		   	sss = ByteToHexStr(ret_buff[4]) + ByteToHexStr(ret_buff[3]);
		}
	    sss = sss.substring(1);
	    Log.d("MAIN", "ID - " + sss);
	    
	    send_data(".");
        ElmFlushBuffer(50);

	    if (last_bluetooth_error == 1)
	    {
		    return null;
	    }
	    
	    sss = "ATSH " + sss + "\r\n";
	    vag_can_send_with_delay(sss);

	    if (last_bluetooth_error == 1)
	    {
	      return null;
	    }
	    
	    // Restamped, so the fixed frame below waits a full BluetoothCanTimeout from this point
	    // even though ATSH has just gone out.
	    LastCanTime = System.currentTimeMillis();
	    vag_can_send_with_delay("A0 0F 8A FF 84 FF\r\n");
	    
	    if (last_bluetooth_error == 1)
	    {
	    	return null;
	    }
	    
        // The reply to the fixed frame is only logged; the method still returns the bytes parsed
        // from the connect reply.
        sss = recv_data(20, 1000);
	    
	    if (last_bluetooth_error == 1)
        {
	    	return null;
        }
	    
        Log.d("MAIN", "vag_connect - " + sss);
        
        ElmFlushBuffer(50);
	    
	    if (last_bluetooth_error == 1)
	    {
	       return null;
	    }
	    
	  }
	}
	
	return ret_buff;
}


/**
 * Sends one frame as hex text after the pacing wait. With delay set the line normally starts with
 * '.', but after an idle gap over 230 ms the dot is left off once and no_data is cleared; e.g. a
 * 300 ms gap sends "01 02 \r\n" without the dot. Returns 0 for null and 1 otherwise, even after a
 * failed write.
 */
int vag_can_send_single(byte[] out_array, boolean delay)
{
    String str_out = "";
	long time_since_command = 0;
	
	if (out_array == null)
	{
		return 0;
	}
	
	time_since_command = System.currentTimeMillis() - LastCanTime;  
	
	if (time_since_command < BluetoothCanTimeout)
	{
      try 
      	{
      		Thread.sleep(BluetoothCanTimeout - time_since_command); 
      	} 
        catch (InterruptedException e) 
      	{
           
          Log.d("MAIN", "vag_can_send_single sleep exception - " + e);
      	}
	}
	
	str_out = ByteArrayToHexStr(out_array);
	str_out += "\r\n";

	LastCanTime = System.currentTimeMillis();
	
	Log.d("MAIN", "[vag_can_send_single] wto - " + time_since_command);
	
	// The gap was measured before the sleep above, so this compares the real idle time, not the
	// time after pacing.
	if (time_since_command > 230)
	{
		no_data = 1;
	}	
	
	if (delay)
	{
	  if (no_data == 0)
	  {
	    send_data("." + str_out);	
	  }
	  else
	  {
		no_data = 0;
		send_data(str_out);	
	  }
	}
	else
	{
	  // Without delay no dot is ever added, and no_data is left as it was set above.
	  send_data(str_out);	
	}
	
	return 1;
}

/**
 * Writes a ready text line after the same pacing wait and restamps LastCanTime; returns 0 for null
 * and 1 otherwise, with write errors only in last_bluetooth_error.
 */
int vag_can_send_with_delay(String str_to_send)
{
	long time_since_command = 0;
	
	if (str_to_send == null)
	{
		return 0;
	}
	
	time_since_command = System.currentTimeMillis() - LastCanTime;  
	
	if (time_since_command < BluetoothCanTimeout)
	{
      try 
      	{
      		Thread.sleep(BluetoothCanTimeout - time_since_command); 
      	} 
        catch (InterruptedException e) 
      	{
      	}
	}
	
	LastCanTime = System.currentTimeMillis();	
	send_data(str_to_send);	

	return 1;
}

/**
 * UDS setup: sends ATSH and ATFCSH with the three-digit header from udsSendAddr, then ATFCSM 1,
 * ATCF 7FF and ATCM 000, drains for 250 ms and passes the first request to can_kwp_send, whose
 * answer it returns.
 */
byte[] vag_uds_connect(byte[] send_buffer)
{
	String sss = "";
	
	send_ack = 0x00;
	recv_ack = 0x00;
	send_recv_can_frame_active = 0;
    ConnectionType = 1;
	
	if (send_buffer == null)
	{
		return null;
	}
	
	// At least the length byte and one payload byte are needed.
	if (send_buffer.length < 2)
	{
		return null;
	}
	
	ElmFlushBuffer(50);
	
	if (last_bluetooth_error == 1)
	{
		return null;
	}

	sss = WordToHexStr(udsSendAddr);
    // Four digits cut to three, e.g. udsSendAddr 0x7E0 gives "ATSH 7E0"; udsSendAddr 0 would give
    // "000".
    ElmBluetoothCommand("ATSH " + sss.substring(1), 200);
    ElmBluetoothCommand("ATFCSH " + sss.substring(1), 200);
    ElmBluetoothCommand("ATFCSM 1", 200);
	ElmBluetoothCommand("ATCF 7FF", 200);
	// WordToHexStr(0) is "0000", cut to "000".
	ElmBluetoothCommand("ATCM " + WordToHexStr(0).substring(1), 200); 
	ElmFlushBuffer(250);
	
    return can_kwp_send(send_buffer);
}

/**
 * Same setup as vag_uds_connect, but with the header fixed at 710 instead of taken from
 * udsSendAddr.
 */
byte[] vag_uds_connect_zgw(byte[] send_buffer)
{
	send_ack = 0x00;
	recv_ack = 0x00;
	send_recv_can_frame_active = 0;
    ConnectionType = 1;
	
	if (send_buffer == null)
	{
		return null;
	}
	
	if (send_buffer.length < 2)
	{
		return null;
	}
	
	ElmFlushBuffer(50);
	
	if (last_bluetooth_error == 1)
	{
		return null;
	}

    ElmBluetoothCommand("ATSH 710", 200);
    ElmBluetoothCommand("ATFCSH 710", 200);
    ElmBluetoothCommand("ATFCSM 1", 200);
	ElmBluetoothCommand("ATCF 7FF", 200);
	ElmBluetoothCommand("ATCM " + WordToHexStr(0).substring(1), 200); 
	
	ElmFlushBuffer(250);
	
    return can_kwp_send(send_buffer);
}

/**
 * Sends a request as one frame or as a segmented frame sequence, then reads the answer with a
 * polling state machine over the hex text the adapter returns. State 0 reads a length pair, 1
 * gathers single-frame bytes, 2 gathers consecutive-frame bytes, 3 waits for flow control, 4 sends
 * the next consecutive frame and 5 sends flow control for a long answer. Returns the answer with
 * its length at index 0, null after a write error, or the current buffer once the 2 s deadline
 * passes.
 */
byte[] can_kwp_send(byte[] send_buffer)
{
	int k = 0;

	int state = 0;
	
    byte [] temp_buffer = null;
	String sss = "";
	String recv_str = "";
	
    // flag for a multi frame answer, also marks the first flow control frame while sending
    boolean ff_multiblock = false;
	
    int total_to_send = 0;
    int num_bytes_to_send = 0;
    int frame_seq = 0;
    int send_buff_counter = 0;
    int left_to_send = 0;

    int total_recv = 0;
    int frame_counter = 0;
    int recv_pos = 0;
    
    long time_now = 0;
    long time_out = 0;
                      
	byte[] recv_buffer_raw = null;

	
	// Tells ElmBluetoothCommand that a frame exchange is in progress.
	send_recv_can_frame_active = 1;
	
	if (send_buffer == null)
	{
		return null;
	}
	
	ElmFlushBuffer(10);
	
	if (last_bluetooth_error == 1)
	{
		return null;
	}
	
    // The first byte is the payload length; e.g. {0x02, 0x10, 0x03} sends two payload bytes.
    total_to_send = send_buffer[0];              
	
	recv_buffer_raw = new byte[8];
	
    Log.d("MAIN", "sending kwp len - " + total_to_send);	

    // Up to seven bytes fit in one frame: the length byte, then the payload padded with zeros to
    // eight bytes; e.g. {0x02, 0x10, 0x03} goes out as "02 10 03 00 00 00 00 00 ".
    if (total_to_send < 8)
    {
           left_to_send = total_to_send;
   	    
           send_buff_counter = 1;
           frame_seq = 0;

           state = 0;

           temp_buffer = new byte[8];
           temp_buffer[0] = (byte) left_to_send;

           System.arraycopy(send_buffer, 1, temp_buffer, 1, left_to_send);           

           vag_can_send_single(temp_buffer, true);
           
           if (last_bluetooth_error == 1)
       	   {
       	      return null;
       	   }
           
    }
    else
    {
           // Longer requests open with a 0x10 frame carrying the length and the first six bytes;
           // e.g. for 20 bytes, 14 remain, copying resumes at index 7 with sequence number 1, and
           // state 3 waits for flow control.
           left_to_send = total_to_send - 6;

           send_buff_counter = 7;
           frame_seq = 1;

           state = 3;

           byte[] frame_buffer = new byte[8];

           frame_buffer[0] = (byte) 0x10;
           frame_buffer[1] = (byte) total_to_send;

           System.arraycopy(send_buffer, 1, frame_buffer, 2, 6);           

           vag_can_send_single(frame_buffer, true);

           if (last_bluetooth_error == 1)
       	   {
       	      return null;
       	   }
    }

    time_now = System.currentTimeMillis(); 
    // Fixed 2 s deadline, moved forward only when a response-pending answer arrives.
    time_out = time_now + 2000;
    recv_pos = 1;
    total_recv = 0;
    frame_counter = 6;
    recv_str = "";
    
    // Each pass either appends newly read text or, when nothing new arrived, advances the state
    // machine by at most one pair, so a burst is collected completely before it is parsed.
    while (time_out > System.currentTimeMillis())
    {
    	sss = recv_all_data(1);
    	if (sss.length() > 0)
    	{
    		recv_str += sss;
    		
    		Log.d("MAIN", "[" + recv_str + "]");
    		
    	}
    	else
    	{
    		switch (state)
    		{
    		case 0:
    			// More than two characters are needed so that a pair is never split; a non-hex
    			// first character is dropped one at a time, which skips spaces and line ends.
    			if (recv_str.length() > 2)
    			{
    				if (IsHex(recv_str.substring(0, 2)))
    				{
    				  k = HexStringToByte(recv_str.substring(0, 2));

    				  Log.d("MAIN", "kwp catch length - " + k);
    				  k = (k & 0xFF);
    				  total_recv = k;
    				  
    				  // Only 1 to 0x8F counts as a length; any other pair is consumed and ignored.
    				  if (k < 0x90 && k > 0)
    				  {
    					if (ff_multiblock == false)
    					{
    						// 0x10 opens a multi-frame answer: the flag is set and the next pair
    						// read here is taken as its total length.
    						if (k != 0x10)
    						{
    							 // a single frame is always read as 7 data bytes
    							 if (total_recv < 7) total_recv = 7;
    							 // Sized length+1 with the length kept at index 0; e.g. 0x03 is
    							 // raised to 7, giving eight slots and seven more pairs to read.
    							 recv_buffer_raw = new byte[(total_recv & 0xFF)+1];
    							 recv_buffer_raw[0] = (byte) k;
    	    					 state = 1;
    						}
    						else
    						{
    							ff_multiblock = true;
    						}
    					}
    					else
    					{
    						 // The pair after 0x10 is the total length; the buffer gets that many
    						 // slots plus one, and state 5 sends flow control before state 2
    						 // gathers the data.
    						 recv_buffer_raw = new byte[(k & 0xFF)+1];
   							 recv_buffer_raw[0] = (byte) k;
    						 state = 5;
    						 frame_counter = 6;
    					}
    				  }
    				  
    				  recv_str = recv_str.substring(2);
    				  
    				}
    				else
    				{
    					recv_str = recv_str.substring(1);
    				}
    			}
    			
    		break;
    		
    		case 1:
    			if (recv_str.length() > 2)
    			{
    				if (IsHex(recv_str.substring(0, 2)))
    				{
    				  k = HexStringToByte(recv_str.substring(0, 2));

    				  Log.d("MAIN", "kwp catch byte - " + k);

    				  // recv_pos starts at 1, so data lands after the stored length byte.
    				  recv_buffer_raw[recv_pos] = (byte) k;
					  recv_pos++;
    				  total_recv--;
    				  
    				  recv_str = recv_str.substring(2);
                    
					  // Once the counted bytes are in, the frame is returned, unless it is a
					  // pending answer, which sends parsing back to state 0 for the next frame.
					  if (total_recv == 0)
    				  {

						// response pending - wait for the real answer
						if (recv_buffer_raw[1] == 0x7F && recv_buffer_raw[3] == 0x78)
						{
							sss = "03 7F xx 78";
		                    time_now = System.currentTimeMillis(); 
		    			    time_out = time_now + 2000;
						    
						    // report to main screen
						    printf(sss);
						    
						    Log.d("MAIN", "KWP wait frame detected " + sss);
						    
						    recv_pos = 1;
						    state = 0;
						    ff_multiblock = false;
						}
						else
						{
    				         // The caller finds the length byte at index 0 and the payload from
    				         // index 1.
    				         return recv_buffer_raw;
						}
    				  	
    				  }
    				
    				}
    				else
    				{
    					recv_str = recv_str.substring(1);
    				}
    			}
    			
    		break;

    		case 2:
    			
    			// With nothing left to collect, state becomes 100, which no case handles, so
    			// passes do nothing until the deadline.
    			if (total_recv < 1)
    			{
    				state = 100;
    				recv_str = "";
    			}
    			
    			if (recv_str.length() > 2)
    			{
    				if (IsHex(recv_str.substring(0, 2)))
    				{
   				      k = HexStringToByte(recv_str.substring(0, 2));
   				      
				      Log.d("MAIN", "kwp multi catch byte - " + k);
				      
  				      // frame_counter starts at 6, so the decrements give 5 down to 0 for the six
  				      // data bytes of the first frame. At 0 it is set to 8, so the next decrement
  				      // gives 7 on the sequence byte of each consecutive frame, which is skipped,
  				      // and 6 down to 0 then cover that frame's seven data bytes.
  				      frame_counter--;
				      if (frame_counter == 7)
				      {
				    	  // first byte of a consecutive frame
 				    	  if ((k & 0xFF) == 0xED)
					      {
 				    		// An ED in the sequence position puts the counter back at 8, so the
 				    		// pair after it is treated as the sequence byte instead.
 				    		frame_counter++;
				    	    Log.d("MAIN", "ED - end of STOPPED, resore state");
					      }
				          else
		    		      {
		      	 		    Log.d("MAIN", "skip first frame byte ack - " + k);
					
		      	 	        if ((k & 0xF0) == 0x20)
					    	{
					    	   Log.d("MAIN", "ack - " + (k & 0xF));
					    	}
					      }
				      }
				      else if (frame_counter >= 0)
				      {
				          recv_buffer_raw[recv_pos] = (byte) k;
				          recv_pos++;
				          total_recv--;
				          if (frame_counter == 0) frame_counter = 8;
				      }
				      else
				      {
				          // A count below zero is reset to 8, so the next pair is again treated as
				          // a sequence byte.
				          frame_counter = 8;
				      }
   				    
				        recv_str = recv_str.substring(2);
				        
				        if (total_recv == 0)
    				    {   
    				        // Returned as soon as the announced number of bytes is stored; padding
    				        // in the last frame stays in the stream until the next flush.
    				        return recv_buffer_raw;
    				    }
				        
    				}
    				else
    				{
    					recv_str = recv_str.substring(1);
    				}
    			}
    		break;

    		case 3:
    			if (recv_str.length() > 2)
    			{
    				if (IsHex(recv_str.substring(0, 2)))
    				{
     				  k = HexStringToByte(recv_str.substring(0, 2));
     				  Log.d("MAIN", "FC: catch - " + k);
	   		   
     				  // The first 0x30 after a first frame, or after a run of consecutive frames
     				  // that ends with a wrapped sequence number, is taken as flow control; pairs
     				  // seen before it are consumed without effect.
     				  if (k == 0x30 && ff_multiblock == false)
     				  {
     					 ff_multiblock = true;  // catch first fc
     					 // skip the rest of the flow control frame
     					 total_recv = 7;
     				  }
     				  else
     				  {
    					total_recv--;
                        if (total_recv == 0)
                        {
                      	  state = 4;
                        }
                      }
    				  
                      recv_str = recv_str.substring(2);
                      
    				}
    				else
    				{
    					recv_str = recv_str.substring(1);
    				}
    			}
    			
    		break;

    		case 4:
    			
    			// Sends one consecutive frame: 0x20 plus the sequence number, then up to seven
    			// request bytes; e.g. a 20-byte request sends 7 bytes from index 7 and 7 from
    			// index 14, after which 0 remain.
    			temp_buffer = new byte[8];
 	   		    
    			temp_buffer[0] = (byte) (frame_seq + 0x20);
    			
  	   		    if (left_to_send < 7)
  	   		    {
  	   		    	num_bytes_to_send = left_to_send;
  	   		    }
  	   		    else
  	   		    {
  	   		    	num_bytes_to_send = 7;
  	   		    }  
  	   		    
  	   		    System.arraycopy(send_buffer, send_buff_counter, temp_buffer, 1, num_bytes_to_send);  	   		      
    			vag_can_send_single(temp_buffer, true);
 	   		    if (last_bluetooth_error == 1)
 	        	{
 	      	      return null;
 	        	} 	  
 	      
 	            send_buff_counter += num_bytes_to_send;
 	            left_to_send -= num_bytes_to_send;
 	            frame_seq++;
 	            // The sequence number wraps in four bits, so 15 is followed by 0.
 	            frame_seq = frame_seq & 0xF;
 	            
  	            // Whenever the sequence wraps to 0 with data still left, sending pauses until
  	            // another flow-control frame is read in state 3.
  	            if (frame_seq == 0 && left_to_send > 0)
  	            {
  	              ff_multiblock = false;
  	          	  state = 3;  // go catch FC
  	            }
  	            
  	          	 // With everything sent, parsing returns to state 0 to read the answer's length.
  	          	 if (left_to_send == 0)
  	             {
    	             state = 0;  
    	             ff_multiblock = false;
  	            }
  	            
    		break;
    		
    		case 5:
    			
    			// flow control for the multi frame answer
     			temp_buffer = new byte[8];
  	   		    
     			// The flow-control frame goes out as 30 00 20 padded to eight bytes, through the
     			// same dotted send as data frames.
     			temp_buffer[0] = (byte) (0x30);
     			temp_buffer[1] = (byte) 0x00;
     			temp_buffer[2] = (byte) 0x20;
     			
   			    vag_can_send_single(temp_buffer, true);
  	   		    if (last_bluetooth_error == 1)
  	        	{
  	      	      return null;
  	        	}
   			    
    			state = 2;
    			
    		break;
    		
    		}    		
    	}
    																  
    }

	// Reached only when the deadline passes; the buffer holds whatever was gathered, or eight zero
	// bytes if no length was read.
	send_recv_can_frame_active = 0;	

    return recv_buffer_raw;
}

/**
 * Same exchange as can_kwp_send, with two differences in state 0: any pair from 0x10 to 0x1F opens
 * a multi-frame answer and its low nibble is reported as sizeHiByte, and the length pair that
 * follows leads straight to state 2 without sending flow control.
 */
byte[] can_kwp_send_2(byte[] send_buffer)
{
	int k = 0;

	int state = 0;
	
    byte [] temp_buffer = null;
	String sss = "";
	String recv_str = "";
    
    // flag for a multi frame answer, also marks the first flow control frame while sending
    boolean ff_multiblock = false;
	
	int sizeHiByte = 0;
	
    int total_to_send = 0;
    int num_bytes_to_send = 0;
    int frame_seq = 0;
    int send_buff_counter = 0;
    int left_to_send = 0;

    int total_recv = 0;
    int frame_counter = 0;
    int recv_pos = 0;
    
    long time_now = 0;
    long time_out = 0;
                      
	byte[] recv_buffer_raw = null;

	
	send_recv_can_frame_active = 1;
	
	if (send_buffer == null)
	{
		return null;
	}
	
	ElmFlushBuffer(10);
	
	if (last_bluetooth_error == 1)
	{
		return null;
	}
	
    // Length byte first; fewer than eight bytes go in one frame, longer requests as a first frame
    // followed by consecutive frames paced by flow control.
    total_to_send = send_buffer[0];              
    
	recv_buffer_raw = new byte[8];
	
	Log.d("MAIN", "sending kwp len - " + total_to_send);
	
    if (total_to_send < 8)
    {
           left_to_send = total_to_send;
   	    
           send_buff_counter = 1;
           frame_seq = 0;

           state = 0;

           temp_buffer = new byte[8];
           temp_buffer[0] = (byte) left_to_send;

           System.arraycopy(send_buffer, 1, temp_buffer, 1, left_to_send);           

           vag_can_send_single(temp_buffer, true);
           
           if (last_bluetooth_error == 1)
       	   {
       	      return null;
       	   }
           
    }
    else
    {
           left_to_send = total_to_send - 6;

           send_buff_counter = 7;
           frame_seq = 1;

           state = 3;

           byte[] frame_buffer = new byte[8];

           frame_buffer[0] = (byte) 0x10;
           frame_buffer[1] = (byte) total_to_send;

           System.arraycopy(send_buffer, 1, frame_buffer, 2, 6);           

           vag_can_send_single(frame_buffer, true);

           if (last_bluetooth_error == 1)
       	   {
       	      return null;
       	   }
    }

    // Same 2 s polling loop as can_kwp_send; the deadline moves forward only for a pending answer.
    time_now = System.currentTimeMillis(); 
    time_out = time_now + 2000;
    recv_pos = 1;
    total_recv = 0;
    frame_counter = 6;
    recv_str = "";
    
    while (time_out > System.currentTimeMillis())
    {
    	sss = recv_all_data(1);
    	if (sss.length() > 0)
    	{
    		recv_str += sss;
    		
    		Log.d("MAIN", "[" + recv_str + "]");
    		
    	}
    	else
    	{
    		switch (state)
    		{
    		case 0:
    			if (recv_str.length() > 2)
    			{
    				if (IsHex(recv_str.substring(0, 2)))
    				{
    				  k = HexStringToByte(recv_str.substring(0, 2));

    				  Log.d("MAIN", "kwp catch length - " + k);
    				  k = (k & 0xFF);
    				  total_recv = k;
    				  
    				  if (k < 0x90 && k > 0)
    				  {
    					if (ff_multiblock == false)
    					{
    						// Masking to the high nibble lets 0x10 to 0x1F all open a multi-frame
    						// answer, where can_kwp_send accepts only 0x10.
    						if ((k&0xF0) != 0x10)
    						{
    							 // a single frame is always read as 7 data bytes
    							 if (total_recv < 7) total_recv = 7;
    							 recv_buffer_raw = new byte[(total_recv & 0xFF)+1];
    							 recv_buffer_raw[0] = (byte) k;
    	    					 state = 1;
    						}
    						else
    						{
    							// E.g. 0x12 gives 2*256 = 512, which is shown on screen; the
    							// buffer below is sized from the next pair alone.
    							sizeHiByte = (k & 0xF) * 0x100;
    						    if (sizeHiByte != 0) printf("sizeHiByte - " + sizeHiByte);
    							
    							ff_multiblock = true;
    						}
    					}
    					else
    					{
    						 recv_buffer_raw = new byte[(k & 0xFF)+1];
   							 recv_buffer_raw[0] = (byte) k;
    				
    						 // Goes straight to gathering consecutive frames, because no
    						 // flow-control frame is sent for the answer here.
    						 state = 2;
    						 frame_counter = 6;
    					}
    				  }
    				  
    				  recv_str = recv_str.substring(2);
    				  
    				}
    				else
    				{
    					recv_str = recv_str.substring(1);
    				}
    			}
    			
    		break;
    		
    		case 1:
    			if (recv_str.length() > 2)
    			{
    				if (IsHex(recv_str.substring(0, 2)))
    				{
    				  k = HexStringToByte(recv_str.substring(0, 2));

    				  recv_buffer_raw[recv_pos] = (byte) k;
					  recv_pos++;
    				  total_recv--;
    				  
    				  recv_str = recv_str.substring(2);
                    
					  // A full single frame is returned unless it is a pending answer, which
					  // restarts state 0 with a new 2 s deadline and a notice to the UI.
					  if (total_recv == 0)
    				  {

						// response pending - wait for the real answer
						if (recv_buffer_raw[1] == 0x7F && recv_buffer_raw[3] == 0x78)
						{
							sss = "03 7F xx 78";
		                    time_now = System.currentTimeMillis(); 
		    			    time_out = time_now + 2000;
						    recv_pos = 1;
						    state = 0;
						    ff_multiblock = false;
						    
						    // report to main screen
						    printf(sss);
						}
						else
						{
    				         return recv_buffer_raw;
						}
    				  	
    				  }
    				
    				}
    				else
    				{
    					recv_str = recv_str.substring(1);
    				}
    			}
    			
    		break;

    		case 2:
    			
    			if (total_recv < 1)
    			{
    				state = 100;
    				recv_str = "";
    			}
    			
    			if (recv_str.length() > 2)
    			{
    				if (IsHex(recv_str.substring(0, 2)))
    				{
   				      k = HexStringToByte(recv_str.substring(0, 2));
   				      
  				      // Same countdown as can_kwp_send: 7 marks a consecutive frame's sequence
  				      // byte, and 6 down to 0 its data bytes.
  				      frame_counter--;
				      if (frame_counter == 7)
				      {
				    	  // first byte of a consecutive frame
 				    	  if ((k & 0xFF) == 0xED)
					      {
 				    		frame_counter++;

				    	    Log.d("MAIN", "ED - end of STOPPED, resore state");

					      }

					      else
		    		      {
		      	 		    Log.d("MAIN", "skip first frame byte ack - " + k);
					
		      	 	        if ((k & 0xF0) == 0x20)
					    	{
					    	   Log.d("MAIN", "ack - " + (k & 0xF));
					    	}
					      }
				      }
				      else if (frame_counter >= 0)
				      {
				          recv_buffer_raw[recv_pos] = (byte) k;
				          recv_pos++;
				          total_recv--;
				          if (frame_counter == 0) frame_counter = 8;
				      }
				      else
				      {
				          frame_counter = 8;
				      }
   				    
				        recv_str = recv_str.substring(2);
				        
				        if (total_recv == 0)
    				    {   
    				        return recv_buffer_raw;
    				    }
				        
    				}
    				else
    				{
    					recv_str = recv_str.substring(1);
    				}
    			}
    		break;

    		case 3:
    			if (recv_str.length() > 2)
    			{
    				if (IsHex(recv_str.substring(0, 2)))
    				{
     				  k = HexStringToByte(recv_str.substring(0, 2));
     				  Log.d("MAIN", "FC: catch - " + k);
	   		   
     				  if (k == 0x30 && ff_multiblock == false)
     				  {
     					 ff_multiblock = true;  // catch first fc
     					 // skip the rest of the flow control frame
     					 total_recv = 7;
     				  }
     				  else
     				  {
    					total_recv--;
                        if (total_recv == 0)
                        {
                      	  state = 4;
                        }
                      }
    				  
                      recv_str = recv_str.substring(2);
                      
    				}
    				else
    				{
    					recv_str = recv_str.substring(1);
    				}
    			}
    			
    		break;

    		case 4:
    			
    			temp_buffer = new byte[8];
 	   		    
    			// Consecutive frames go out in the same way as in can_kwp_send, 0x20 plus the
    			// sequence number, then up to seven bytes.
    			temp_buffer[0] = (byte) (frame_seq + 0x20);
    			
  	   		    if (left_to_send < 7)
  	   		    {
  	   		    	num_bytes_to_send = left_to_send;
  	   		    }
  	   		    else
  	   		    {
  	   		    	num_bytes_to_send = 7;
  	   		    }  
  	   		    
  	   		    System.arraycopy(send_buffer, send_buff_counter, temp_buffer, 1, num_bytes_to_send);  	   		      
    			vag_can_send_single(temp_buffer, true);
 	   		    if (last_bluetooth_error == 1)
 	        	{
 	      	      return null;
 	        	} 	  
 	      
 	            send_buff_counter += num_bytes_to_send;
 	            left_to_send -= num_bytes_to_send;
 	            frame_seq++;
 	            frame_seq = frame_seq & 0xF;
 	            
  	            if (frame_seq == 0 && left_to_send > 0)
  	            {
  	              ff_multiblock = false;
  	          	  state = 3;  // go catch FC
  	            }
  	            
  	          	 if (left_to_send == 0)
  	             {
    	             state = 0;  
    	             ff_multiblock = false;
  	            }
  	            
    		break;
    		
    		case 5:
    			
    			// flow control for the multi frame answer
     			temp_buffer = new byte[8];
  	   		    
     			temp_buffer[0] = (byte) (0x30);
     			temp_buffer[1] = (byte) 0x00;
     			temp_buffer[2] = (byte) 0x20;
     			
   			    vag_can_send_single(temp_buffer, true);
  	   		    if (last_bluetooth_error == 1)
  	        	{
  	      	      return null;
  	        	}
   			    
    			state = 2;
    			
    		break;
    		
    		}    		
    	}
    																  
    }

	// Reached only when the deadline passes, returning the buffer gathered so far, or eight zero
	// bytes if no length was read.
	send_recv_can_frame_active = 0;	

    return recv_buffer_raw;
}

/**
 * Sends the payload as a single hex command line through ElmBluetoothCommand and leaves the
 * framing to the adapter; returns the reply bytes after the first two, or null for a null request
 * or a reply of two bytes or fewer.
 */
byte[] vag_can_send_v2(byte[] data)
{
	 String str_tx = "";
	 String str_rx = "";
	 int actual_data_length = 0;
	 
	 byte [] temp_buff3 = null;
	 byte [] temp_buff2 = null;
	 byte [] temp_buff1 = null;
	 
	 if (data == null)
	 {
		 return null;
	 }
	 
	 ElmFlushBuffer(5);
	
	 if (last_bluetooth_error == 1)
	 {
		return null;
	 }	 
	 
	 actual_data_length = data[0];
	 
	 temp_buff1 = new byte[actual_data_length];
	 // data[0] sets how many bytes are copied from index 1; e.g. {0x02, 0x1A, 0x9B} sends "1A 9B
	 // ".
	 System.arraycopy(data, 1, temp_buff1, 0, actual_data_length);
	 
     str_tx = ByteArrayToHexStr(temp_buff1);

     // check for last time call
     long time_since_command = System.currentTimeMillis() - LastCanTime;  
     
     if (time_since_command < BluetoothCanTimeout)
     {
      try 
     	{
     	  Thread.sleep(BluetoothCanTimeout - time_since_command); 
     	} 
       catch (InterruptedException e) 
     	{
     	}
     }	 
     
     // After an idle gap over 200 ms the line gets a leading '.'; the sleep above has already
     // served the pacing, so ElmBluetoothCommand's own check finds the gap long enough.
     if (time_since_command > 200) str_tx = "." + str_tx;

     str_rx = ElmBluetoothCommand(str_tx, 2000);
     
     Log.d("MAIN", "vag_can_send_v2 - " + str_rx);
     
     temp_buff3 = HexStringToByteArray(str_rx);
     
     if (temp_buff3 == null || temp_buff3.length <= 2)
	 {
    	return null;
	 }	 

     // E.g. a reply "5A 9B 01 02 " yields {0x01, 0x02}.
     temp_buff2 = new byte[temp_buff3.length-2];
     System.arraycopy(temp_buff3, 2, temp_buff2, 0, temp_buff3.length-2);
	 
	 return temp_buff2;
}

/**
 * Block exchange with sequence counters: the request goes out in frames tagged with send_ack, the
 * unit's acknowledgement is awaited (state 0), the answer header (1) and data (2) are read, each
 * block is acknowledged (3), and the result is returned (4). Silence is bridged by A3 re-pings,
 * and an acknowledgement of the previous counter sends the whole request again.
 */
byte[] vag_can_send(byte[] send_buffer)
{
     // first sequence number that could be requested for retransmission
     int retransmit_start = send_ack + 1;
     int esp_state = 0;
     int datalength = 0;
     int left_to_send = 0;
     int buffer_segment_start = 0;
     int ack_sent = 0;
     int first_reping = 0;
     int reping = 0;
     int reping_pending = 0;
     int ready_for_ack = 0;
     int recv_pos = 0;
     int recv_len = 0;
     int len_lo = 0;
     int len_hi = 0;
     
     boolean ff_reading_multi = false;
     
     String sss = "";
     String recv_buff = "";
     String send_ack_ok_str = "";
     String send_ack_str = "";
     String send_ack_zero_str = "";
     String send_ack_ok_str_old = "";
     
     byte [] ret_buff3 = new byte[8];
     byte [] recv_buff3 = null;
     byte [] temp_buff1 = null;
 
     long time_out = 0;
     long timeSpaceSpace = 0;
     long last_reping_time = 0;

	 send_recv_can_frame_active = 1;
	 
     if (send_buffer == null)
	 {
		return null;
	 }
	 ElmFlushBuffer(5);
	
	 if (last_bluetooth_error == 1)
	 {
		return null;
	 }
 
	 // Length byte first, as in the other senders.
	 datalength = send_buffer[0];
 
     // Up to five bytes fit in one frame: 0x10 plus send_ack, a zero, the length, then the
     // payload; e.g. send_ack 2 and {0x02, 0x21, 0x01} give "12 00 02 21 01 ".
     if (datalength < 6)
	 {
		 byte [] temp_buff2 = new byte[3+datalength];
		 temp_buff2[0] = (byte) ((0x10|send_ack) & 0xFF);
		 temp_buff2[1] = (byte) 0x00;
		 temp_buff2[2] = (byte) (datalength);
		 
		 System.arraycopy(send_buffer, 1, temp_buff2, 3, datalength);

		 vag_can_send_single(temp_buff2, true);
		 
		 if (last_bluetooth_error == 1)
		 {
			return null;
		 }
		 
		 // The counter advances once per frame and wraps in four bits.
		 send_ack++;
		 send_ack = (byte) (send_ack & 0xF);
		 
	 }
	 else
	 {
		 // Longer requests: the first frame is 0x20 plus send_ack, a zero, the length and five
		 // payload bytes; middle frames carry seven bytes under 0x20 plus the counter, and the
		 // last frame carries the rest under 0x10 plus the counter. E.g. 15 bytes split 5+7+3.
		 byte [] temp_buff2 = new byte[8];
		 temp_buff2[0] = (byte) ((0x20|send_ack) & 0xFF);
		 temp_buff2[1] = (byte) 0x00;
		 temp_buff2[2] = (byte) (datalength);
		 System.arraycopy(send_buffer, 1, temp_buff2, 3, 5);
		 
		 vag_can_send_single(temp_buff2, true);
		 
		 
		 if (last_bluetooth_error == 1)
		 {
			return null;
		 }
		 
 		 send_ack++;
 		 send_ack = (byte) (send_ack & 0xF);
		 left_to_send = datalength - 5;
 		 buffer_segment_start = 6;

		 while (left_to_send > 0)
		 {
			 
			 if (left_to_send > 7)
			 {
				 temp_buff2[0] = (byte) ((0x20|send_ack) & 0xFF);
			     System.arraycopy(send_buffer, buffer_segment_start, temp_buff2, 1, 7);

				 vag_can_send_single(temp_buff2, true);
				 
				 if (last_bluetooth_error == 1)
				 {
					return null;
				 }
				 
			 	 buffer_segment_start+= 7;
			 	 left_to_send -= 7;
			 }
			 else
			 {
				 temp_buff2 = new byte[left_to_send+1];
				 temp_buff2[0] = (byte) ((0x10|send_ack) & 0xFF);
			     System.arraycopy(send_buffer, buffer_segment_start, temp_buff2, 1, left_to_send);

				 vag_can_send_single(temp_buff2, true);
				 
				 if (last_bluetooth_error == 1)
				 {
					return null;
				 }
				 
			 	 left_to_send = 0;
			 }
			 
			 send_ack++;
			 send_ack = (byte) (send_ack & 0xF);
		 }
	 }	  
	 
	 // wait for send finished message
	 time_out = System.currentTimeMillis() + 2000;
	 timeSpaceSpace = System.currentTimeMillis();
	 
	 // A good acknowledgement is 0xB0 plus the counter after the last frame; e.g. after frames 0
	 // and 1 send_ack is 2, so "B2" is awaited.
	 send_ack_ok_str = ByteToHexStr((byte) (send_ack | 0xB0));
	 send_ack_str = ByteToHexStr((byte) (send_ack | 0x90));
	 send_ack_zero_str = ByteToHexStr((byte) 0x90);
	 // acknowledgement of the previous frame means it has to be repeated
	 if (send_ack_str.equals(send_ack_zero_str)) send_ack_ok_str_old = "9F";
	 else
	 {
		// Otherwise the previous-frame acknowledgement is 0x90 plus send_ack-1, e.g. send_ack 2
		// gives "91"; send_ack 0 is mapped to "9F" above, because 0-1 would produce "FF".
		send_ack_ok_str_old = ByteToHexStr((byte) ((send_ack - 1) | 0x90));
	 }
	 
	 while (time_out > System.currentTimeMillis())
	 {
		 sss = recv_all_data(1);
		 if (sss.length() > 0)
		 {
			 timeSpaceSpace = System.currentTimeMillis();
			 
			 recv_buff += sss;
			 
			 Log.d("MAIN", "[" + recv_buff + "]");
		 
		 }
		 else
		 {
			 // no answer for a while - ping the control unit
			 if (esp_state == 1 && timeSpaceSpace + 150 < System.currentTimeMillis())
			 {
				  // A re-ping waits for 150 ms of silence in state 1 and goes out as ".A3", or as
				  // plain "A3" right after a long gap; more than five in a row give up with null.
				  if (no_data == 0) vag_can_send_with_delay(".A3" + "\r\n");				
				  else
				  {
				    no_data = 0;
				    vag_can_send_with_delay("A3" + "\r\n");				
				  }
        		  if (last_bluetooth_error == 1)
        		  {
        			  return null;
        		  }
				  
				  reping++;
				  if (reping > 5) return null;
				  
			      timeSpaceSpace = System.currentTimeMillis();
			      reping_pending = 0;
			      first_reping = 0;
			 }
			 
			 // After a pending answer, one extra re-ping is sent once 100 ms have passed since
			 // last_reping_time, and the request is then cleared.
			 if (reping_pending == 1 && esp_state == 1 && last_reping_time + 100 < System.currentTimeMillis())
			 {
				  if (no_data == 0) vag_can_send_with_delay(".A3" + "\r\n");				
				  else
				  {
				    no_data = 0;
				    vag_can_send_with_delay("A3" + "\r\n");				
				  }
        		  if (last_bluetooth_error == 1)
        		  {
        			  return null;
        		  }
        		  
        		  last_reping_time = System.currentTimeMillis();
        		  reping_pending = 0;
			 }
		 }
		 
		 // Unlike the KWP senders, the state machine runs on every pass, whether or not bytes
		 // arrived.
		 switch (esp_state)
		 {
		 case 0:
			//catch ack of the sent frames
			 if (recv_buff.length() > 2)
			 {
				if (IsHex(recv_buff.substring(0, 2)))
				{
                    if (recv_buff.startsWith("ED"))
                    {
                        recv_buff = recv_buff.substring(2);
                        Log.d("MAIN", "SKIP ED - end of STOPPED");
                    }
                    else
                    {
                        // The good acknowledgement is searched for anywhere in the buffer, and
                        // everything up to and including it is dropped.
                        if (recv_buff.indexOf(send_ack_ok_str) > -1)
                        {
                            Log.d("MAIN", "ACK ok - " + send_ack_ok_str);
                            recv_buff = recv_buff.substring(recv_buff.indexOf(send_ack_ok_str)+2);

                            esp_state = 1;
                            reping = 0;
                        }
                        else if (recv_buff.indexOf(send_ack_ok_str_old) > -1)
                        {
                            Log.d("MAIN", "repeat last frame");
                            // send_ack steps back one, with 0 wrapping to 15, and the request is
                            // sent again by a recursive call whose retransmit_start follows from
                            // the lowered counter.
                            if (send_ack == 0) send_ack = 0x0f;
                            else
                            {
                                send_ack = (byte) (send_ack - 1);
                            }
                
                            return vag_can_send(send_buffer);
                        }
                        else
                        {
                            String strToFindResponse = "";
                            // Each counter from retransmit_start up to send_ack is checked for a
                            // matching 0xB0-based request in the buffer, and any match is logged.
                            for (int ss = retransmit_start; ss != send_ack; ss = (ss + 1) & 0xF)
                            {
                                strToFindResponse = ByteToHexStr((byte) (0xB0 | ss));
                                if (recv_buff.indexOf(strToFindResponse) > -1)
                                {
                                    Log.d("MAIN", "found request of retransmit - " + strToFindResponse);
                                }
                            }
                        }
                    }
			    }
			    else
			    {
				   recv_buff = recv_buff.substring(1);
			    }
			 }
			 
		 break;
		 
		 case 1:
		 	if (recv_buff.length() > 2)
			{
				if (IsHex(recv_buff.substring(0, 2)))
				{
				  // In state 1 an A3 pair is dropped, a pair with high nibble 1 or 2 opens an
				  // answer block, and other pairs are dropped. After a re-ping, an A1 pair stays
				  // at the front for five passes before reping is cleared, and it is then dropped
				  // as an ordinary pair.
				  if (HexStringToByte(recv_buff.substring(0, 2)) == (byte)(0xA3) && reping == 0)
				  {
					    Log.d("MAIN", "A3 REPING required");
					    recv_buff = recv_buff.substring(2);
				  }
				  else if ((HexStringToByte(recv_buff.substring(0, 2))&0xF0) == 0x10 && reping == 0)
				  {
					  // recv_ack becomes the block's counter plus one, wrapped to four bits; e.g.
					  // a header 1A gives 11.
					  recv_ack = (byte) (HexStringToByte(recv_buff.substring(0, 2))&0x0F);
					  Log.d("MAIN", "recv_ack_ok - " + recv_ack);
					  recv_ack = (byte) (recv_ack + 1);
					  recv_ack = (byte) (recv_ack & 0xF);
					  
					  // The header stays in the buffer until more than ten characters are there.
					  // Pair 2 is the high length byte, where 0x80 marks a multi-block answer and
					  // counts as 0, and pair 3 is the low byte; e.g. "1A 00 05 " gives length 5.
					  if (recv_buff.length() > 10)
					  {
						len_lo = HexStringToByte(recv_buff.substring(6, 8))&0xFF;
						len_hi = HexStringToByte(recv_buff.substring(3, 5))&0xFF;
					    if (len_hi == 128)
					    {
					    	len_hi = 0;
					    	ff_reading_multi = true;
					    }
					    else
					    {
					    	ff_reading_multi = false;
					    }
					    recv_len = len_lo + len_hi * 256;
					    recv_buff = recv_buff.substring(8);
					    
					    // Sized to the announced length exactly; the header is not stored.
					    ret_buff3 = new byte[recv_len];
						esp_state = 2;
						recv_pos = 0;
					  }
					  reping_pending = 0;
				  }
				  else if (((HexStringToByte(recv_buff.substring(0, 2))&0xF0) == 0x20) && reping == 0)
				  {
					  // A header with high nibble 2 is parsed the same way as one with high nibble
					  // 1.
					  recv_ack = (byte) (HexStringToByte(recv_buff.substring(0, 2))&0x0F);
					  Log.d("MAIN", "recv_ack_ok - " + recv_ack);
					  recv_ack = (byte) (recv_ack + 1);
					  recv_ack = (byte) (recv_ack & 0xF);
					  
					  if (recv_buff.length() > 10)
					  {
						len_lo = HexStringToByte(recv_buff.substring(6, 8))&0xFF;
						len_hi = HexStringToByte(recv_buff.substring(3, 5))&0xFF;
					    if (len_hi == 128)
					    {
					    	Log.d("MAIN", "0x80 multiblock frame detected");
					    	len_hi = 0;
					    	ff_reading_multi = true;
					    }
					    else
					    {
					    	ff_reading_multi = false;
					    }
					    recv_len = len_hi * 256 + len_lo;
					    Log.d("MAIN", "r>recv len - " + recv_len);
					    recv_buff = recv_buff.substring(8);
					    
					    ret_buff3 = new byte[recv_len];
						esp_state = 2;
						recv_pos = 0;
					  }
					  reping_pending = 0;
				  }
				  else
				  {
					  // after a re-ping skip the answer to it
					  if (reping > 0)
					  {
						  if (HexStringToByte(recv_buff.substring(0, 2)) == (byte)(0xA1) && first_reping == 0)
						  {
							  first_reping = 5;
						  }
						  else if (first_reping > 0)
						  {
							  first_reping--;
							  if (first_reping == 0) reping = 0;
						  }
						  else
						  {
							  recv_buff = recv_buff.substring(2);
						  }
					  }
					  else
					  {
					    recv_buff = recv_buff.substring(2);
					  }
				  }
			    }
			    else
			    {
				  recv_buff = recv_buff.substring(1);
			    }
			  
			}
		
		break;
		 
		case 2:
			if (recv_buff.length() > 2)
			{
				// Non-hex characters track line boundaries: a CR or LF (or a '>' once an
				// acknowledgement was sent) arms ready_for_ack, so the first pair of the next line
				// is read as a frame counter rather than data.
				if (!IsHex(recv_buff.substring(0, 2)))
				{
					byte skipped = (byte) recv_buff.charAt(0);
					recv_buff = recv_buff.substring(1);
					Log.d("MAIN", "skip byte - " + ByteToHexStr(skipped));
					if (ack_sent == 0)
					{
						if (skipped == '\r' || skipped == '\n')
						{
							Log.d("MAIN", "get ready for next ack");
							ready_for_ack = 1;
						}
						else
						{
							ready_for_ack = 0;
						}
					}
					else if (skipped == '>')
					{
						ack_sent = 0;
						ready_for_ack = 1;
					}
					else
					{
						ready_for_ack = 0;
					}
				}
				else if (ready_for_ack != 0)
				{
					// first byte of a new line is the block counter
					recv_ack = HexStringToByte(recv_buff.substring(0, 2));
					Log.d("MAIN", "check ack - " + recv_ack);
					recv_buff = recv_buff.substring(2);
					// For a counter with high nibble other than 2, an acknowledgement of counter+1
					// plus 0xB0 is sent while more than seven bytes are still expected; e.g. pair
					// 1D with 20 bytes expected and none stored sends ".BE". An A3 pair in this
					// position is dropped and changes nothing else.
					if ((recv_ack & 0xFF) != 0xA3)
					{
						if ((recv_ack & 0xF0) == 0x20)
						{
							recv_ack = (byte) ((recv_ack + 1) & 0xF);
						}
						else
						{
							recv_ack = (byte) ((recv_ack + 1) & 0xF);
							if (recv_pos + 7 < recv_len)
							{
								vag_can_send_with_delay("." + ByteToHexStr((byte)(recv_ack+(byte)(0xB0))) + "\r\n");
								ack_sent = 1;
							}
						}
						reping_pending = 0;
						ready_for_ack = 0;
					}
				}
				else if (recv_buff.startsWith("ED") && ack_sent == 1)
				{
					recv_buff = recv_buff.substring(2);
				}
				else
				{
					try
					{
					  // Every other pair is answer data; state 3 follows once recv_len bytes are
					  // in, and pairs beyond the buffer are swallowed by the index exception.
					  ret_buff3[recv_pos] = HexStringToByte(recv_buff.substring(0, 2));
					  Log.d("MAIN", "byte add - " + ret_buff3[recv_pos]);
						  
					  recv_pos++;
					  recv_buff = recv_buff.substring(2);
					  Log.d("MAIN", "str now - " + recv_buff);
					  if (recv_pos == recv_len)
					  {
						 esp_state = 3;
					  }
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
					}
				}
			}
			
			break;
			
		// Runs once per block: it acknowledges the block using recv_ack, then either waits again
		// or moves on to finishing.
		case 3:
			
			// acknowledge the received block
			if (no_data == 0)
			{
			  vag_can_send_with_delay("." + ByteToHexStr((byte)(recv_ack+(byte)(0xB0))) + "\r\n");				
			}
			else
			{
			    no_data = 0;
			    vag_can_send_with_delay(ByteToHexStr((byte)(recv_ack+(byte)(0xB0))) + "\r\n");				
			}
			
			// response pending - wait for the real answer
			if (ret_buff3.length == 3 && ret_buff3[0] == 0x7f && ret_buff3[2] == 0x78)
			{
				// A three-byte answer 7F xx 78 resets the deadline to 2 s and returns to state 1,
				// drops any chained blocks, and schedules one re-ping 100 ms later.
				time_out = System.currentTimeMillis() + 2000;
				esp_state = 1;
				reping_pending = 1;
				last_reping_time = time_out - 2000;
				recv_buff = "";	
				ff_reading_multi = false;
				recv_buff3 = null;
			}
			else
			{
  			  esp_state = 4;
  			  reping_pending = 0;
			}
			
			// A multi-block answer is chained into recv_buff3: the first block is kept whole and
			// each later block loses its first byte, e.g. blocks of 5 and 4 bytes give 8. State 1
			// then waits for the next block with a fresh 2 s deadline.
			if (ff_reading_multi == true) // multipacket received
			{
				if (recv_buff3 == null)
				{
					temp_buff1 = new byte[ret_buff3.length];
				    System.arraycopy(ret_buff3, 0, temp_buff1, 0, ret_buff3.length);
				}
				else
				{
				  temp_buff1 = new byte[recv_buff3.length + ret_buff3.length - 1];
				  System.arraycopy(recv_buff3, 0, temp_buff1, 0, recv_buff3.length);
				  System.arraycopy(ret_buff3, 1, temp_buff1, recv_buff3.length, ret_buff3.length - 1);
				}
				recv_buff3 = temp_buff1;
				
			  time_out = System.currentTimeMillis() + 2000;
			  last_reping_time = time_out - 2000;
			  esp_state = 1;
			}
			
		break;
		 
		case 4:
			send_recv_can_frame_active = 0;
			
			// A single-block answer is returned as it is; otherwise the last block is chained in
			// the same way before returning.
			if (recv_buff3 == null) return ret_buff3;
			
			temp_buff1 = new byte[recv_buff3.length + ret_buff3.length - 1];
			System.arraycopy(recv_buff3, 0, temp_buff1, 0, recv_buff3.length);
			System.arraycopy(ret_buff3, 1, temp_buff1, recv_buff3.length, ret_buff3.length - 1);
			
			return temp_buff1;
		}
	 }
	 
	 // Reached only after the 2 s deadline passes; the partly filled answer buffer is returned.
	 send_recv_can_frame_active = 0;
	 return ret_buff3;

}

/**
 * Cancels the previous setup thread and starts a new ELM327InitThread, so the setup commands run
 * on that thread and the caller does not wait for them.
 */
public void elm327_init()
{
	if (mELM327InitThread != null) 
	{
		mELM327InitThread.cancel(); 
		mELM327InitThread = null;
	}
	
    mELM327InitThread = new ELM327InitThread();
    mELM327InitThread.start();
}

public void start(BluetoothDevice device) 
{
}

/**
 * Closes the socket, then nulls it and both streams, so a new connected() call is needed before
 * more I/O.
 */
public void close() 
{
	// Closing the socket closes its streams too.
	try 
	{
		if (btSocket != null) btSocket.close();
	} 
	catch (IOException e) 
	{
		Log.e("MAIN", "unable to close() socket", e);
	}
	inStream = null;
	outStream = null;
	btSocket = null;
}

/**
 * Builds up to three candidate RFCOMM sockets for one device; run() connects the first one that
 * works and passes it to connected(), or calls connectionFailed() when none connects.
 */
private class ConnectThread extends Thread 
{
    private BluetoothSocket mmSocket_new;
    private BluetoothSocket mmSocket;
    private BluetoothSocket mmSocket_16;
    private BluetoothDevice mmDevice;
    private int sdk_build = 0;

    public ConnectThread(BluetoothDevice device) 
    {
        mmDevice = device;
        mmSocket = null;
        mmSocket_new = null;
        mmSocket_16 = null;
        
        sdk_build = Build.VERSION.SDK_INT;
        Log.d("MAIN", "SDK Build Version - " + Build.VERSION.SDK_INT);
        	
        
        // The insecure service-record socket and the channel-1 socket are created by reflection in
        // one try, so an exception from the first means the second is never created.
        try {
        	// create a new RFCOMM Socket
            mmSocket_new =
                (BluetoothSocket) mmDevice.getClass().getMethod(
                    "createInsecureRfcommSocketToServiceRecord", new Class[] {
                    UUID.class }).invoke(mmDevice, MY_UUID);

            Log.d("MAIN", "mmSocket_new - OK");
            
            // Channel 1 is given directly, with no service lookup.
            mmSocket_16 = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);

            Log.d("MAIN", "mmSocket_16 - OK");
            
        } catch (Exception e) {
        	  Log.d("MAIN", "call->createInsecureRfcommSocketToServiceRecord() failed " + e);        	
        }
        
    	try
    	{
    	  // Secure socket from the public API, created in its own try so it exists even when
    	  // reflection failed.
    	  mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
    	  Log.d("MAIN", "mmSocket - OK");
    	}
    	catch (Exception e)
    	{
    		Log.d("MAIN", "call->createRfcommSocketToServiceRecord() failed " + e);
    	}
     	    	
    }
 
    public void run() 
    {
        // Below SDK level 10 only the secure socket is tried.
        if (sdk_build < 10)
        {
          try 
          {
        	if (mmSocket == null)
        	{
        		connectionFailed();
        		return;
        	}
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            mmSocket.connect();
            connected(mmSocket, mmDevice);
            return;	    
          } 
          catch (IOException e) 
          {
        	Log.d("MAIN", "Socket failed");
        	connectionFailed();
        	return;  
          }
          
        }
        else
        {
     	    if (mmSocket == null && mmSocket_new == null && mmSocket_16 == null) 
     	    {
     	       Log.d("MAIN", "all sockets null");
     		   connectionFailed();
     		   return;
     	    }
          
    	    // Attempts run in the order insecure, channel 1, secure; a failed attempt ends in
    	    // connectionFailed() straight away when no later socket exists.
    	    if (mmSocket_new != null)
    	    {
                      try 
                      {
                	    mmSocket_new.connect();
                        connected(mmSocket_new, mmDevice);
                        return;
                      } 
                      catch (IOException e) 
                      {
                    	Log.d("MAIN", "Socket_new failed, try Socket");    
                        if (mmSocket == null && mmSocket_16 == null)
                        {
                        	connectionFailed();
                        	return;
                        }	            	
                      }
    	    }
    	   if (mmSocket_16 != null)
    	    {
                      try 
                      {
                       mmSocket_16.connect();
                       connected(mmSocket_16, mmDevice);
                       return;
                      } 
            	      catch (IOException e) 
                      {
                    	Log.d("MAIN", "Socket_16 failed, try Socket");
                    	if (mmSocket == null)
                    	{
                    		connectionFailed();
                    		return;
                    	}	            	
                      }
            	      
    	    }
      	   try 
           {
       	   	  mmSocket.connect();
       	   	  connected(mmSocket, mmDevice);
       	   	  return;
           }
           catch (IOException e) 
           {
 	          Log.d("MAIN", "Socket failed");
 	        connectionFailed();
 	        return;
           }          
        }
    }
 
    /** Will cancel an in-progress connection, and close the socket */
    public void cancel() 
    {
    	// Each socket is closed in its own try, so one failing close does not leave the others
    	// open.
    	try
    	{
    	  if (mmSocket != null) 
    	  {
    		  mmSocket.close();
    	  }
    	}
    	catch (IOException e)
    	{
    	   Log.d("MAIN", "mmSocket->close() failed", e);	
    	}
      
    	try
    	{
    	  if (mmSocket_new != null) 
    	  {
    		  mmSocket_new.close();
    	  }
    	}
    	catch (IOException e)
    	{
    	   Log.d("MAIN", "mmSocket_new->close() failed", e);	
    	}
    	
    	try
    	{
    	  if (mmSocket_16 != null) 
    	  {
    		  mmSocket_16.close();
    	  }
    	}
    	catch (IOException e)
    	{
    	   Log.d("MAIN", "mmSocket_16->close() failed", e);	
    	}  	
    	
    }
}

/**
 * Text encoding with 64 symbols taken from Codes64; bits are packed most significant first and no
 * padding is added.
 */
public static class Base64_custom
{
	/**
	 * Symbol i stands for the six-bit value i: '0' to '9' are 0 to 9, 'A' to 'Z' 10 to 35, 'a' to
	 * 'z' 36 to 61, '*' 62 and '-' 63.
	 */
	static String Codes64 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz*-";

	public static String Encode(String Data)
	{
		StringBuilder sb = new StringBuilder();
		int c;
		int d = 0;
		int dlen = 0;
		int i;
		// Each input char contributes its low eight bits, and whenever six or more bits are
		// pending the top six are emitted. E.g. a single char 0xFF: six bits give 63 ('-') and 2
		// bits remain with value 3, padded at the end to 3<<4 = 48 ('m'), so "-m".
		for (i = 0; i < Data.length(); i++)
		{
			c = Data.charAt(i) & 0xFF;
			dlen += 8;
			d = d * 256 + c;
			while (dlen >= 6)
			{
				dlen -= 6;
				int f = 1 << dlen;
				c = d / f;
				// Keeps only the bits not yet emitted, so d stays below 2^dlen and never grows
				// large.
				d = d % f;
				sb.append(Codes64.charAt(c));
			}
		}

		if (dlen > 0) sb.append(Codes64.charAt(d << (6 - dlen)));

		return sb.toString();
	}

	/**
	 * Reverses Encode: each known symbol adds six bits, and a char is emitted whenever eight are
	 * pending. Leftover bits under eight are dropped, and the first character not in Codes64 ends
	 * decoding. E.g. "-m" gives 12 bits, emits 0xFF and drops 4.
	 */
	public static String Decode(String Data)
	{
		StringBuilder sb = new StringBuilder();
		int c;
		int d = 0;
		int dlen = 0;

		int i;
		for (i = 0; i < Data.length(); i++)
		{
			c = Codes64.indexOf(Data.charAt(i));
			if (c < 0) break;

			dlen += 6;
			d = d * 64 + c;
			if (dlen >= 8)
			{
				dlen -= 8;
				c = d >> dlen;
				// Keeps only the bits not yet emitted, so d stays below 2^dlen and cannot
				// overflow.
				d = d % (1 << dlen);
				sb.append((char)(c % 256));
			}
		}

		return sb.toString();
	}
}


public BluetoothFuncs() 
{
	super();
}
}
