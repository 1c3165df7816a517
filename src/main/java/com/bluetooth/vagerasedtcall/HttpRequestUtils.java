package com.bluetooth.vagerasedtcall;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Plain HTTP requests to the maker's server. Its base URL comes from the system property
 * "vagerasedtcall.server" (e.g. http://127.0.0.1:8080); unset, every request throws as if the
 * server could not be reached. Each request carries the device UUID in the "Device-UUID" header.
 */
public class HttpRequestUtils
{
  public static final String SERVER_PROPERTY = "vagerasedtcall.server";

  private String deviceUUID = null;

  public void setDeviceUUID(String uuid)
  {
    deviceUUID = uuid;
  }

  /**
   * POST {server}/log with {"email","token","coordinates","log":[lines]}.
   */
  public void sendPrintLog(String email,String token,String coordinates,List<String> logLines) throws Exception
  {
    JSONObject body = new JSONObject();
    body.put("email",email);
    body.put("token",token);
    body.put("coordinates",coordinates);
    // The lines go out as a JSON array in list order.
    body.put("log",new JSONArray(logLines));
    post("/log",body.toString());
  }

  /**
   * POST {server}/decode with the request built by VAGUtils.generateUdsJson; returns the reply.
   */
  public String udsDecodeOnline(String json) throws IOException
  {
    return post("/decode",json);
  }

  private String post(String path,String body) throws IOException
  {
    String server = System.getProperty(SERVER_PROPERTY);
    // Read on every request, so the property can be set after start-up. An empty value fails the
    // same as an unset one, before any connection is opened.
    if(server == null || server.isEmpty())throw new IOException("server address not set: " + SERVER_PROPERTY);

    HttpURLConnection conn = (HttpURLConnection)new URL(server + path).openConnection();
    try
    {
      // Both connecting and waiting for the reply give up after 10 seconds.
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type","application/json; charset=utf-8");
      // The header is sent only after setDeviceUUID gave a value.
      if(deviceUUID != null)conn.setRequestProperty("Device-UUID",deviceUUID);

      OutputStream out = conn.getOutputStream();
      out.write(body.getBytes(StandardCharsets.UTF_8));
      out.close();

      // getInputStream throws for an error status, so only a 2xx reply is returned.
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while((n = in.read(buf)) > 0)reply.write(buf,0,n);
      in.close();
      return reply.toString("UTF-8");
    }
    finally
    {
      // Runs even when writing or reading throws.
      conn.disconnect();
    }
  }
}
