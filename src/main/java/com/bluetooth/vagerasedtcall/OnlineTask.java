/*
 * Runs a background worker thread that carries out network requests one at a time through a small
 * state machine. Request methods, called from another thread, accept work only while
 * OnlineTaskState is STATE_DEFAULT: they store their inputs in fields and set a state. The run
 * loop picks up that state, does the work, and sets it back to STATE_DEFAULT, sleeping 100 ms
 * between checks while idle. Log sending and UDS decoding go through HttpRequestUtils. UDS results
 * return as Handler messages, and cancel ends the loop.
 */
package com.bluetooth.vagerasedtcall;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.util.List;

public class OnlineTask extends Thread
{
  private MscriptUtils mMscriptUtils;
  private HttpRequestUtils mHttpRequestUtils;
  private Message msg;

  /**
   * Public states can be read or set by callers; the private ones below are queued only by methods
   * of this class.
   */
  public static final int STATE_STOP = 0;
  public static final int STATE_DEFAULT = 1;
  public static final int STATE_CONNECT = 2;
  public static final int STATE_DISCONNECT = 3;

  private static final int STATE_LOGIN = 4;
  private static final int STATE_SEND_PING = 5;
  private static final int STATE_RECV_PING = 6;
  private static final int STATE_DOWNLOAD = 7;
  private static final int STATE_SEND_PRINT = 8;
  private static final int STATE_CALCULATE = 9;
  private static final int STATE_SEND_LOG = 10;
  private static final int STATE_UDS_DECODE = 11;

  public static final int STATE_GET_TREE_VERSION = 20;
  public static final int STATE_DOWNLOAD_SCRIPT = 21;
  public static final int STATE_GET_TREE_DATA = 22;
  public static final int STATE_GET_USER_DATA = 23;

  /**
   * Written from the caller's thread and read by run(); a stop is kept in stopRequest, since run()
   * sets this back to STATE_DEFAULT after a request.
   */
  public volatile int OnlineTaskState;
  private volatile boolean stopRequest = false;

  public String treeVersion = null;
  public InputStream strmTree;
  public String mAuthToken = null;
  public String mUserEmail = null;
  /**
   * Set to 1 when RemoteCalculator queues a request and to 0 when it refuses one; run never
   * changes it.
   */
  public int OnlineCalculatorStatus = 0;

  private List<String> scriptList;
  private String mScriptName = null;

  public byte[] calcBuff = null;
  private List<String> _printfLog;
  private String deviceUUID = null;
  private boolean internetState = false;
  private byte[] bufLatitude = null;
  private byte[] bufLongitude = null;
  private String udsJsonString = null;
  private Handler mHandler;
  private Context mContext;

  public OnlineTask(Context ct,Handler handl)
  {
    mHandler = handl;
    mContext = ct;
    OnlineTaskState = STATE_DEFAULT;

    mMscriptUtils = new MscriptUtils(mContext);
    mHttpRequestUtils = new HttpRequestUtils();
  }

  /**
   * Read only by sendPrintLog, which drops logs while this is false.
   */
  public void SetInternetState(boolean set)
  {
    internetState = set;
  }

  /**
   * Replaces the target of later UDS decode messages; a message already sent still goes to the old
   * handler.
   */
  public void SetHandler(Handler handl)
  {
    mHandler = handl;
  }

  public List<String> getLastScript()
  {
    return scriptList;
  }

  public void setDeviceUUID(String uuid)
  {
    deviceUUID = uuid;

    if (mHttpRequestUtils != null)mHttpRequestUtils.setDeviceUUID(uuid);
  }

  public void setUserData(String email,String token)
  {
    Log.d("MAIN","set user data onlineTask");
    mUserEmail = email;
    mAuthToken = token;
  }

  public void SetLocationData(byte[] lat,byte[] lon)
  {
    bufLatitude = lat;
    bufLongitude = lon;
  }

  /**
   * Ignored while another request is pending. With a token it clears treeVersion and queues the
   * request; a null token is only logged.
   */
  public void GetUserData(String authToken)
  {
    if(OnlineTaskState != OnlineTask.STATE_DEFAULT)return;

    mAuthToken = authToken;

    if(mAuthToken != null)
    {
      treeVersion = null;
      OnlineTaskState = OnlineTask.STATE_GET_USER_DATA;
    }
    else Log.d("MAIN","OnlineTask mAuthToken = null");
  }

  public void GetTreeViewVersion(String authToken)
  {
    if(OnlineTaskState != OnlineTask.STATE_DEFAULT)return;

    mAuthToken = authToken;

    if(mAuthToken != null)
    {
      treeVersion = null;
      OnlineTaskState = OnlineTask.STATE_GET_TREE_VERSION;
    }
    else Log.d("MAIN","OnlineTask mAuthToken = null");
  }

  /**
   * Like GetUserData, but it clears strmTree and does not log a null token.
   */
  public void GetTreeViewData(String authToken)
  {
    if(OnlineTaskState != OnlineTask.STATE_DEFAULT)return;

    mAuthToken = authToken;

    if(mAuthToken != null)
    {
      strmTree = null;
      OnlineTaskState = OnlineTask.STATE_GET_TREE_DATA;
    }
  }

  /**
   * Unlike the other requests, no token or email is required.
   */
  public void udsDecodeOnline(String udsJsonStr)
  {
    if(OnlineTaskState != OnlineTask.STATE_DEFAULT)return;
    udsJsonString = udsJsonStr;
    OnlineTaskState = STATE_UDS_DECODE;
  }

  /**
   * Needs both mAuthToken and mUserEmail already set, for example through setUserData; otherwise
   * the call returns without queuing.
   */
  public void DownloadScriptFile(String scriptName)
  {
    if(OnlineTaskState != OnlineTask.STATE_DEFAULT)return;

    Log.d("MAIN","mAuthToken - "+mAuthToken);
    Log.d("MAIN","mUserEmail - "+mUserEmail);

    if(mAuthToken == null || mUserEmail == null)return;

    mScriptName = scriptName;

    OnlineTaskState = OnlineTask.STATE_DOWNLOAD_SCRIPT;
  }

  /**
   * Returns true only when the request was queued. The buffer is kept by reference, not copied.
   */
  public boolean RemoteCalculator(byte[] calcBuff_)
  {
    if(OnlineTaskState != OnlineTask.STATE_DEFAULT)
    {
      OnlineCalculatorStatus = 0;
      return false;
    }

    if(mAuthToken == null || mUserEmail == null)
    {
      OnlineCalculatorStatus = 0;
      return false;
    }

    calcBuff = calcBuff_;
    OnlineTaskState = STATE_CALCULATE;
    OnlineCalculatorStatus = 1;

    return true;
  }

  /**
   * Silently ignored when offline, when there is nothing to send, or while another request is
   * pending.
   */
  public void sendPrintLog(List<String> logs)
  {
    if(internetState == false)return;

    if(logs == null)return;
    if(logs.size() == 0)return;

    if(OnlineTaskState != OnlineTask.STATE_DEFAULT)return;

    // Placeholder credentials only where no user data was set earlier.
    if(mUserEmail == null) mUserEmail = "email";
    if(mAuthToken == null) mAuthToken = "token";
    _printfLog = logs;
    OnlineTaskState = STATE_SEND_LOG;
  }

  @Override
  public void run()
  {
    Log.d("MAIN","--- start OnlineTask ---");

    while(true)
    {
      // Checked once per pass, so a stop requested during a network call takes effect after that
      // call returns.
      if(OnlineTaskState == STATE_STOP || stopRequest)
        break;

      switch(OnlineTaskState)
      {
          case STATE_SEND_LOG:
          {
            if(_printfLog != null)
            {
              String tmp_coordinates = null;
              // Both parts are sent as "lat@lon", each encoded with Base64_custom; if either is
              // missing, null is sent instead.
              if(bufLatitude != null && bufLongitude != null)
              {
                tmp_coordinates = BluetoothFuncs.Base64_custom.Encode(new String(bufLatitude)) + "@" + BluetoothFuncs.Base64_custom.Encode(new String(bufLongitude));
              }

              try
              {
                mHttpRequestUtils.sendPrintLog(mUserEmail,mAuthToken,tmp_coordinates,_printfLog);
              }
              catch(Exception e)
              {
                e.printStackTrace();
              }
            }
            OnlineTaskState = STATE_DEFAULT;
            break;
          }

          case STATE_DOWNLOAD_SCRIPT:
          {
            // These states only return to STATE_DEFAULT here, which frees the task for the next
            // request; no network call is made, so treeVersion, strmTree and scriptList keep their
            // current values.
            OnlineTaskState = STATE_DEFAULT;
            break;
          }

          case STATE_CALCULATE:
          {
            OnlineTaskState = STATE_DEFAULT;
            break;
          }

          case STATE_GET_TREE_DATA:
          {
            OnlineTaskState = STATE_DEFAULT;
            break;
          }

          case STATE_GET_TREE_VERSION:
          {
            OnlineTaskState = STATE_DEFAULT;
            break;
          }

          case STATE_GET_USER_DATA:
          {
            OnlineTaskState = STATE_DEFAULT;
            break;
          }

          case STATE_UDS_DECODE:
          {
            try
            {
              // Success sends MESSAGE_UDS_DECODE_OK with the decoded string under UDS_JSON; any
              // exception sends MESSAGE_UDS_DECODE_ERROR with UDS_JSON_ERROR set to 1.
              String decodeStr = mHttpRequestUtils.udsDecodeOnline(udsJsonString);
              msg = mHandler.obtainMessage(ECUListActivity.MESSAGE_UDS_DECODE_OK);
              Bundle bundle = new Bundle();
              bundle.putString(ECUListActivity.UDS_JSON,decodeStr);
              msg.setData(bundle);
              mHandler.sendMessage(msg);
            }
            catch(Exception e)
            {
              msg = mHandler.obtainMessage(ECUListActivity.MESSAGE_UDS_DECODE_ERROR);
              Bundle bundle = new Bundle();
              bundle.putInt(ECUListActivity.UDS_JSON_ERROR,1);
              msg.setData(bundle);
              mHandler.sendMessage(msg);
            }

            OnlineTaskState = STATE_DEFAULT;
            break;
          }

          case STATE_DEFAULT:
          {
            try
            {
              // This sleep is the polling interval, so a new request waits up to about 100 ms
              // before it starts.
              Thread.sleep(100);//task delay
            }
            catch(InterruptedException e) {e.printStackTrace();}
          }
          break;

          default:
            break;
      }
    }

    Log.d("MAIN","--- terminate OnlineTask ---");
  }

  /**
   * Both fields are set: a later write of STATE_DEFAULT by run cannot undo stopRequest.
   */
  public void cancel()
  {
    stopRequest = true;
    OnlineTaskState = STATE_STOP;
  }
}
