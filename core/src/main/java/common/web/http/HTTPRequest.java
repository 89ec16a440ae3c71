/*
 * Adapts a Simple framework request: it keeps the wrapped Request, hands it to HTTPSimpleRequest,
 * and implements Request by forwarding each method to it. On top it adds parameter lookups that
 * fall back to a default instead of failing, URL and header helpers, and a skip flag stored as a
 * request attribute for handler chains. I/O errors from the wrapped request are logged and turned
 * into null.
 */
package common.web.http;

import common.simple.http.HTTPSimpleRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.channels.ReadableByteChannel;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.simpleframework.http.Address;
import org.simpleframework.http.ContentType;
import org.simpleframework.http.Cookie;
import org.simpleframework.http.Part;
import org.simpleframework.http.Path;
import org.simpleframework.http.Query;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.transport.Certificate;

public class HTTPRequest extends HTTPSimpleRequest implements Request {

  /**
   * Wrapped request that every delegating method reads from.
   */
  private final Request req;

  public HTTPRequest(Request _req, Response _resp) {
    super(_req, _resp);
    req = _req;
  }

  public String getReferer() {
    return req.getValue("Referer");
  }

  /**
   * Cookie value, or the default when no cookie has that name.
   */
  public String getCookie(String name, String defaultValue) {
    Cookie c = req.getCookie(name);
    if (c == null) {
      return defaultValue;
    }
    return c.getValue();
  }

  public Cookie getCookie(String name) {
    return req.getCookie(name);
  }

  public List<Part> getParts() {
    return req.getParts();
  }

  public Part getPart(String name) {
    return req.getPart(name);
  }

  /**
   * Null when the part is missing or reading its content fails; the failure is logged.
   */
  public String getPartContent(String name) {
    Part part = req.getPart(name);
    if (part != null) {
      try {
        return part.getContent();
      } catch (IOException ex) {
        Logger.getLogger(HTTPRequest.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    return null;
  }

  public Address getAddress() {
    return req.getAddress();
  }

  /**
   * Path only, without the query: "/a/b?x=1" gives "/a/b".
   */
  public String getURI() {
    Address adr = req.getAddress();
    return adr.getPath().toString();
  }

  @Override
  public String getParameter(String name) {
    return req.getParameter(name);
  }

  /**
   * Missing and empty values both give the default.
   */
  public String getParameterString(String name, String defaultValue) {
    String v = req.getParameter(name);
    if (v != null && !v.isEmpty()) {
      return v;
    }
    return defaultValue;
  }

  /**
   * Integer.parseInt(null) throws NumberFormatException too, so a missing value, bad text like
   * "12x" or an overflow like "2147483648" all give the default.
   */
  public int getParameterInt(String name, int defaultValue) {
    String v = req.getParameter(name);
    try {
      return Integer.parseInt(v);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Catches every exception, so null and bad text give the default.
   */
  public long getParameterLong(String name, long defaultValue) {
    String v = req.getParameter(name);
    try {
      return Long.parseLong(v);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * Double.parseDouble(null) throws NullPointerException rather than NumberFormatException, which
   * is why this catch is broad.
   */
  public double getParameterDouble(String name, double defaultValue) {
    String v = req.getParameter(name);
    try {
      return Double.parseDouble(v);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public String getFullURL() {
    Address adr = req.getAddress();
    String query = adr.getQuery().toString();
    return "http://" + req.getValue("Host") + adr.getPath() + (query.isEmpty() ? "" : ("?" + query));
  }

  public String getUserAgent() {
    return req.getValue("User-Agent");
  }

  public void skipNextHandler() {
    putAttribute("SkipNextHandler", Boolean.TRUE);
  }

  /**
   * Tests presence only, so any value stored under the key counts as skipped.
   */
  public boolean nextHandlerIsSkipped() {
    Object skip = getAttribute("SkipNextHandler");
    return (skip != null);
  }

  /**
   * Gives access to the wrapped request for calls this class does not forward.
   */
  public Request getCoreRequest() {
    return req;
  }

  @Override
  public boolean isSecure() {
    return req.isSecure();
  }

  @Override
  public boolean isKeepAlive() {
    return req.isKeepAlive();
  }

  @Override
  public long getRequestTime() {
    return req.getRequestTime();
  }

  @Override
  public Certificate getClientCertificate() {
    return req.getClientCertificate();
  }

  @Override
  public InetSocketAddress getClientAddress() {
    return req.getClientAddress();
  }

  /**
   * Raw Map from the library, untyped as in Request.
   */
  @Override
  public Map getAttributes() {
    return req.getAttributes();
  }

  @Override
  public Object getAttribute(Object key) {
    return req.getAttribute(key);
  }

  /**
   * Returns null after logging when the wrapped request throws IOException, so callers must check
   * for it.
   */
  @Override
  public InputStream getInputStream() {
    try {
      return req.getInputStream();
    } catch (IOException ex) {
      Logger.getLogger(HTTPRequest.class.getName()).log(Level.SEVERE, null, ex);
    }
    return null;
  }

  /**
   * Same null-on-IOException rule as getInputStream.
   */
  @Override
  public ReadableByteChannel getByteChannel() {
    try {
      return req.getByteChannel();
    } catch (IOException ex) {
      Logger.getLogger(HTTPRequest.class.getName()).log(Level.SEVERE, null, ex);
    }
    return null;
  }

  @Override
  public List<String> getNames() {
    return req.getNames();
  }

  @Override
  public int getInteger(String name) {
    return req.getInteger(name);
  }

  @Override
  public long getDate(String name) {
    return req.getDate(name);
  }

  @Override
  public List<Cookie> getCookies() {
    return req.getCookies();
  }

  @Override
  public String getValue(String name) {
    return req.getValue(name);
  }

  @Override
  public String getValue(String name, int index) {
    return req.getValue(name, index);
  }

  @Override
  public List<String> getValues(String name) {
    return req.getValues(name);
  }

  @Override
  public List<Locale> getLocales() {
    return req.getLocales();
  }

  @Override
  public ContentType getContentType() {
    return req.getContentType();
  }

  @Override
  public long getContentLength() {
    return req.getContentLength();
  }

  @Override
  public CharSequence getHeader() {
    return req.getHeader();
  }

  @Override
  public String getTarget() {
    return req.getTarget();
  }

  @Override
  public Path getPath() {
    return req.getPath();
  }

  @Override
  public Query getQuery() {
    return req.getQuery();
  }

  @Override
  public int getMajor() {
    return req.getMajor();
  }

  @Override
  public int getMinor() {
    return req.getMinor();
  }

}
