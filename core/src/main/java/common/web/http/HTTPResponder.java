/*
 * Wraps a Simple framework Response, passing each Response method straight through to it, and adds
 * helpers that write a whole body in one call: raw text, JSON that is gzipped when the client
 * accepts gzip, UTF-8 HTML and gzipped UTF-8 HTML. Each helper skips its write once the shared
 * ProcessState stops processing; otherwise it runs the inherited initResponse, sets headers,
 * writes the bytes and closes the stream. The two UTF-8 helpers also append their text to a buffer
 * that close, via flush, writes only if the response was never committed and flushing is enabled.
 */
package common.web.http;

import com.google.gson.Gson;

import common.api.APIRespActionHandler;
import common.simple.http.HTTPSimpleResponder;
import common.utils.GsonUtils;
import common.utils.ProcessState;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.simpleframework.http.ContentType;
import org.simpleframework.http.Cookie;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class HTTPResponder extends HTTPSimpleResponder implements Response {

  /**
   * Set once from the request's Accept-Encoding, e.g. "gzip, deflate" gives true; only
   * putJSONContent consults it.
   */
  final boolean gzip;
  APIRespActionHandler afterRequestHandler = null;
  /**
   * Shared state checked by each put helper; when isProcessing is false the body write is skipped.
   */
  ProcessState state;
  long start;
  Gson GSON;
  HTTPRequest request;
  Response resp;
  boolean flush;
  /**
   * Chooses how flush sends the buffer: 0 as plain text, 1 gzipped; any other value sends nothing.
   */
  int bufferType;
  /**
   * Collects text from the UTF-8 helpers for the deferred write in flush.
   */
  StringBuilder bufferData;

  public HTTPResponder(ProcessState _state, HTTPRequest _request, Response _resp, long _start) {
    super(_state, _request, _resp, _start);
    request = _request;
    resp = _resp;
    state = _state;
    start = _start;
    String encoding = request.getHeader("Accept-Encoding");
    gzip = (encoding != null && encoding.contains("gzip"));
    bufferData = new StringBuilder();
    bufferType = 0;
    // Flushing starts enabled, so close writes buffered text unless setFlush(false) is called
    // first.
    flush = true;
    GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;
  }

  public void putContent(String data) {
    if (!state.isProcessing) {
      return;
    }
    initResponse();
    try {
      // getBytes uses the platform charset, and no Content-Type is set here.
      byte[] b = data.getBytes();
      // Closing the stream after the single write finishes the body.
      try (OutputStream os = resp.getOutputStream()) {
        os.write(b);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public void putJSONContent(Object jsonObj) {
    if (!state.isProcessing) {
      return;
    }
    initResponse();
    try {
      // Headers are set before the body stream is opened, since writing the body commits them.
      resp.setValue("Content-Type", "application/json; charset=utf-8");
      byte[] b = GSON.toJson(jsonObj).getBytes(StandardCharsets.UTF_8);
      if (gzip) {
        resp.setValue("Content-Encoding", "gzip");
        // Closing the gzip stream writes its trailer and closes the response stream beneath it.
        try (GZIPOutputStream stream = new GZIPOutputStream(resp.getPrintStream())) {
          stream.write(b);
        }
      } else {
        try (OutputStream os = resp.getOutputStream()) {
          os.write(b);
        }
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public void putUTF8Content(String data) {
    // Text is buffered before the state check, so it is kept even when the direct write is skipped
    // and flush may send it later.
    bufferData.append(data);
    if (!state.isProcessing) {
      return;
    }
    initResponse();
    try {
      resp.setValue("Content-Type", "text/html;charset=UTF-8");
      byte[] b = data.getBytes(StandardCharsets.UTF_8);
      try (OutputStream os = resp.getOutputStream()) {
        os.write(b);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public void putGzipUTF8Content(String data) {
    bufferData.append(data);
    if (!state.isProcessing) {
      return;
    }
    initResponse();
    try {
      resp.setValue("Content-Encoding", "gzip");
      resp.setValue("Content-Type", "text/html;charset=UTF-8");
      byte[] b = data.getBytes(StandardCharsets.UTF_8);
      try (GZIPOutputStream stream = new GZIPOutputStream(resp.getPrintStream())) {
        stream.write(b);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public void setCode(int code) {
    resp.setCode(code);
  }

  public void setStatus(Status status) {
    resp.setStatus(status);
  }

  public void sendRedirect(String url) {
    // Sets 302 Found and the Location header only; no body is written.
    resp.setStatus(Status.FOUND);
    resp.setValue("Location", url);
  }

  public void setFlush(boolean value) {
    flush = value;
  }

  public void flush() throws IOException {
    // content written by a put is already sent with the response
    if (!flush || resp.isCommitted()) {
      return;
    }
    // bufferType picks the encoding; the gzip case writes the text as bytes in the platform
    // charset.
    switch (bufferType) {
      case 0:
        try (PrintStream printStream = resp.getPrintStream()) {
          printStream.print(bufferData.toString());
        }
        break;
      case 1:
        try (GZIPOutputStream stream = new GZIPOutputStream(resp.getPrintStream())) {
          stream.write(bufferData.toString().getBytes());
        }
        break;
    }
  }

  public void close() {
    try {
      // flush runs before the response is closed so buffered text can still go out; any failure is
      // printed, not rethrown.
      flush();
      resp.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * This and the overrides below hand each call unchanged to the wrapped response.
   */
  @Override
  public void setContentLength(long length) {
    resp.setContentLength(length);
  }

  @Override
  public void setContentType(String type) {
    resp.setContentType(type);
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return resp.getOutputStream();
  }

  @Override
  public OutputStream getOutputStream(int size) throws IOException {
    return resp.getOutputStream(size);
  }

  @Override
  public PrintStream getPrintStream() throws IOException {
    return resp.getPrintStream();
  }

  @Override
  public PrintStream getPrintStream(int size) throws IOException {
    return resp.getPrintStream(size);
  }

  @Override
  public WritableByteChannel getByteChannel() throws IOException {
    return resp.getByteChannel();
  }

  @Override
  public WritableByteChannel getByteChannel(int size) throws IOException {
    return resp.getByteChannel(size);
  }

  @Override
  public long getResponseTime() {
    return resp.getResponseTime();
  }

  @Override
  public boolean isKeepAlive() {
    return resp.isKeepAlive();
  }

  @Override
  public boolean isCommitted() {
    return resp.isCommitted();
  }

  @Override
  public void commit() throws IOException {
    resp.commit();
  }

  @Override
  public void reset() throws IOException {
    resp.reset();
  }

  @Override
  public List<String> getNames() {
    return resp.getNames();
  }

  @Override
  public void addValue(String name, String value) {
    resp.addValue(name, value);
  }

  @Override
  public void addInteger(String name, int value) {
    resp.addInteger(name, value);
  }

  @Override
  public void addDate(String name, long date) {
    resp.addDate(name, date);
  }

  @Override
  public void setValue(String name, String value) {
    resp.setValue(name, value);
  }

  @Override
  public void setInteger(String name, int value) {
    resp.setInteger(name, value);
  }

  @Override
  public void setLong(String name, long value) {
    resp.setLong(name, value);
  }

  @Override
  public void setDate(String name, long date) {
    resp.setDate(name, date);
  }

  @Override
  public String getValue(String name) {
    return resp.getValue(name);
  }

  @Override
  public String getValue(String name, int index) {
    return resp.getValue(name, index);
  }

  @Override
  public int getInteger(String name) {
    return resp.getInteger(name);
  }

  @Override
  public long getDate(String name) {
    return resp.getDate(name);
  }

  @Override
  public List<String> getValues(String name) {
    return resp.getValues(name);
  }

  /**
   * Builds a cookie with the given domain and expiry, registers it on the wrapped response and
   * returns what that call returns.
   */
  public Cookie setCookie(String name, String value, String domain, int maxAge) {
    Cookie cookie = new Cookie(name, value);
    cookie.setDomain(domain);
    cookie.setExpiry(maxAge);
    return resp.setCookie(cookie);
  }

  @Override
  public Cookie setCookie(Cookie cookie) {
    return resp.setCookie(cookie);
  }

  @Override
  public Cookie setCookie(String name, String value) {
    return resp.setCookie(name, value);
  }

  @Override
  public Cookie getCookie(String name) {
    return resp.getCookie(name);
  }

  @Override
  public List<Cookie> getCookies() {
    return resp.getCookies();
  }

  @Override
  public ContentType getContentType() {
    return resp.getContentType();
  }

  @Override
  public String getTransferEncoding() {
    return resp.getTransferEncoding();
  }

  @Override
  public long getContentLength() {
    return resp.getContentLength();
  }

  @Override
  public CharSequence getHeader() {
    return resp.getHeader();
  }

  @Override
  public int getCode() {
    return resp.getCode();
  }

  @Override
  public String getDescription() {
    return resp.getDescription();
  }

  @Override
  public void setDescription(String text) {
    resp.setDescription(text);
  }

  @Override
  public Status getStatus() {
    return resp.getStatus();
  }

  @Override
  public int getMajor() {
    return resp.getMajor();
  }

  @Override
  public void setMajor(int major) {
    resp.setMajor(major);
  }

  @Override
  public int getMinor() {
    return resp.getMinor();
  }

  @Override
  public void setMinor(int minor) {
    resp.setMinor(minor);
  }
}
