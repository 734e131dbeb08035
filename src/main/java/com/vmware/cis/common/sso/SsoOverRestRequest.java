package com.vmware.cis.common.sso;

import com.vmware.vim.sso.http.Request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Immutable request description used for signing. A null payload is stored as an empty string.
 */
public class SsoOverRestRequest implements Request {
   private final Method _method;
   private final String _uri;
   private final String _host;
   private final int _port;
   private final String _payload;

   public SsoOverRestRequest(Method method, String uri, String host, int port, String payload) {
      this._method = method;
      this._uri = uri;
      this._host = host;
      this._port = port;
      this._payload = payload != null ? payload : "";
   }

   public SsoOverRestRequest(Method method, URL url, String payload) {
      // A port of -1 means the URL gives none. The protocol default is used instead, e.g. 443 for
      // https.
      this(method, url.getPath().equals("") ? "/" : url.getPath(), // URL path may be "",
                                                                   // which is invalid!
         url.getHost(),
         url.getPort() == -1 ? getEffectivePort(url) : url.getPort(), payload);
   }

   public static int getEffectivePort(URL url) {
      // fall back to the protocol's default port when none is given in the URL
      int port = url.getPort();
      if (port == -1) {
         port = url.getDefaultPort();
      }
      return port;
   }

   /**
    * Takes Apache's HttpPost request object and extracts the URL and the payload. This may fail if
    * charset is not set in the request header.
    *
    * @param post
    * @throws IOException
    */
   public SsoOverRestRequest(HttpPost post) throws IOException {
      // The body is decoded using the charset from the Content-type header. A header without a
      // charset throws IllegalArgumentException.
      this(Method.POST, post.getURI().toURL(), IOUtils.toString(post.getEntity()
         .getContent(), getCharset(post)));
   }

   /**
    * Takes Apache's HttpGet request object and extracts the URL.
    *
    * @param get
    * @throws IOException
    */
   public SsoOverRestRequest(HttpGet get) throws IOException {
      this(Method.GET, get.getURI().toURL(), null);
   }

   @Override
   public Method method() {
      return _method;
   }

   @Override
   public String requestURI() {
      return _uri;
   }

   @Override
   public String hostName() {
      return _host;
   }

   @Override
   public int port() {
      return _port;
   }

   @Override
   public InputStream payload() {
      // The payload is always encoded as UTF-8, whatever charset it was decoded with.
      return new ByteArrayInputStream(_payload.getBytes(Charset.forName("utf-8")));
   }

   /**
    * Extracts the character set from the request's Content-type header.
    *
    * @param post
    * @return the character set name
    */
   private static String getCharset(HttpPost post) throws IllegalArgumentException{
      // Throws NullPointerException if the request has no Content-type header.
      String contentType = post.getFirstHeader("Content-type").getValue();
      String[] strings = contentType.split("charset\\s*=\\s*");
      if (strings.length < 2) {
         throw new IllegalArgumentException("Character set not found in header!");
      }
      // Everything after the first "charset=" is returned, e.g. "text/xml; charset=UTF-8" yields
      // "UTF-8". Any parameters after it stay attached, and the match is case-sensitive.
      return strings[1];
   }

}
