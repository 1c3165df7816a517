// Stand-in (stubs/): a plain stand-in for the maker's decoding and log server, not the real server.
package com.bluetooth.vagerasedtcall.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain stand-in for the maker's decoding and log server, not the real server: an HTTP server on
 * 127.0.0.1 (ephemeral port) that speaks what HttpRequestUtils sends.
 * POST /log {"log":[lines],...}: stores the lines (logLines).
 * POST /decode (VAGUtils.generateUdsJson's request, device in the "Device-UUID" header): for a
 * device not marked paid it answers {"error": 2,"url":"http://127.0.0.1:PORT/pay"} (a space after
 * the colon: VAGUtils.getJsonErrorCode reads the digit one character after "\"error\":"); for a
 * paid one, {"<asam>":[{"dtc":..}],...} with each unit's codes given back as they were sent, the
 * shape VAGUtils.parseJsonBackToUdsList reads. Every device is unpaid until a test calls markPaid.
 */
public class DecodeServer
{
  public final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
  /** The decoding requests answered as paid, as received. */
  public final List<String> decoded = Collections.synchronizedList(new ArrayList<>());
  private final Set<String> paid = ConcurrentHashMap.newKeySet();
  private final HttpServer server;

  public DecodeServer() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/log", ex -> handle(ex, body -> {
      JSONArray lines = new JSONObject(body).getJSONArray("log");
      for (int i = 0; i < lines.length(); i++) logLines.add(lines.getString(i));
      return "{\"ok\":1}";
    }));
    server.createContext("/decode", ex -> handle(ex, body -> {
      if (!paid.contains(String.valueOf(ex.getRequestHeaders().getFirst("Device-UUID"))))
        return "{\"error\": 2,\"url\":\"" + url() + "/pay\"}";
      JSONObject req = new JSONObject(body);
      JSONObject out = new JSONObject();
      JSONArray ecus = req.getJSONArray("ecu");
      for (int i = 0; i < ecus.length(); i++)
      {
        String asam = ecus.getJSONObject(i).getString("asam");
        out.put(asam, req.getJSONArray(asam));
      }
      decoded.add(body);
      return out.toString();
    }));
    server.start();
  }

  /** Base URL, the value for HttpRequestUtils.SERVER_PROPERTY. */
  public String url()
  {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Only a test's own call marks a device (its UUID text) as having paid. */
  public void markPaid(String uuid)
  {
    paid.add(uuid);
  }

  public void stop()
  {
    server.stop(0);
  }

  private interface Answer
  {
    String answer(String body) throws Exception;
  }

  /** Answers 200 with the handler's text, or 400 when the request can't be read. */
  private static void handle(HttpExchange ex, Answer answer) throws IOException
  {
    int status = 200;
    String text;
    try
    {
      text = answer.answer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      status = 400;
      text = String.valueOf(e);
    }
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream os = ex.getResponseBody())
    {
      os.write(b);
    }
  }
}
