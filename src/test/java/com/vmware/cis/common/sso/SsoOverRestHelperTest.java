/*
 * Tests two pieces. SsoOverRestRequest reads an Apache HttpClient request into method, path, host,
 * port and payload. SsoOverRestHelper.calcAuthHeader signs such a request with a caller key and
 * splits the token into numbered headers. The token is a minimal SamlToken with fixed XML, and the
 * key comes from a certificate generated once for the class.
 */
package com.vmware.cis.common.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.cis.common.sso.SsoOverRestHelper.SsoOverRestHelperException;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.Request;

import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.BeforeClass;
import org.junit.Test;

public class SsoOverRestHelperTest {
   private static final String TOKEN_XML = "<saml2:Assertion>caller</saml2:Assertion>";
   private static final SamlToken TOKEN = token(TOKEN_XML);

   /**
    * Only toXml carries content; the test later finds that XML, Base64-encoded, in the joined
    * header parts.
    */
   private static SamlToken token(final String xml) {
      return new SamlToken() {
         @Override
         public String toXml() {
            return xml;
         }

         @Override
         public PrincipalId getSubjectNameId() {
            return null;
         }
      };
   }

   private static PrivateKey _key;

   @BeforeClass
   public static void generateKey() throws Exception {
      _key = CertificateGenerator.generateCertificate("CN=caller", 1).getPrivateKey();
   }

   private static HttpPost post(String contentType) throws Exception {
      HttpPost post = new HttpPost("https://rest.example:8443/api/things?x=1");
      post.setHeader("Content-type", contentType);
      // The body is encoded in ISO-8859-1, so the accented character takes one byte where UTF-8
      // would use two.
      post.setEntity(new StringEntity("{\"name\":\"caf\u00e9\"}", Charset.forName("ISO-8859-1")));
      return post;
   }

   @Test
   public void postGetsNumberedTokenPartsOfAtMostTheChunkSize() throws Exception {
      SsoOverRestRequest request = new SsoOverRestRequest(post("application/json; charset=ISO-8859-1"));
      assertEquals(Request.Method.POST, request.method());
      // The query ?x=1 is dropped; requestURI is the path alone.
      assertEquals("/api/things", request.requestURI());
      assertEquals("rest.example", request.hostName());
      assertEquals(8443, request.port());
      // Read back as UTF-8, the payload equals the original text. So the request re-encodes the
      // body from the charset named in Content-type into UTF-8.
      assertEquals("{\"name\":\"caf\u00e9\"}", IOUtils.toString(request.payload(), "UTF-8"));

      Map<String, String> headers = SsoOverRestHelper.calcAuthHeader(request, _key, TOKEN, 64);
      // TokenParts holds the count n, and the parts are TokenPart0 to TokenPart(n-1). With no
      // other headers the map has n + 1 entries.
      int parts = Integer.parseInt(headers.get("TokenParts"));
      assertTrue(parts > 1);
      assertEquals(parts + 1, headers.size());
      StringBuilder value = new StringBuilder();
      for (int i = 0; i < parts; i++) {
         String part = headers.get("TokenPart" + i);
         assertTrue(part.length() <= 64);
         value.append(part);
      }
      // Joining the parts in index order restores a value that contains the Base64 of the token
      // XML's UTF-8 bytes.
      assertTrue(value.toString().contains(
         Base64.encodeBase64String(TOKEN_XML.getBytes(Charset.forName("UTF-8")))));
   }

   @Test
   public void chunkSizeMustBePositiveAndGiveAtMostAThousandParts() throws Exception {
      SsoOverRestRequest request = new SsoOverRestRequest(post("text/plain; charset=UTF-8"));
      try {
         SsoOverRestHelper.calcAuthHeader(request, _key, TOKEN, 0);
         fail("chunk size 0");
      } catch (IllegalArgumentException expected) {
      }
      try {
         // A token of 1000 NUL chars is 1000 UTF-8 bytes, or 1336 Base64 characters. With chunk
         // size 1 that needs over 1000 parts, so it fails with SsoOverRestHelperException rather
         // than IllegalArgumentException.
         SsoOverRestHelper.calcAuthHeader(request, _key, token(new String(new char[1000])), 1);
         fail("more than 1000 parts");
      } catch (SsoOverRestHelperException expected) {
      }
   }

   @Test(expected = IllegalArgumentException.class)
   public void postWithoutCharsetIsRejected() throws Exception {
      // A Content-type without charset is refused already when the request is wrapped, before any
      // signing.
      new SsoOverRestRequest(post("application/json"));
   }

   @Test
   public void urlWithoutPortOrPathGetsDefaults() throws Exception {
      // With no port and no path, the request defaults to 443 for https and to /. A GET without an
      // entity yields an empty payload.
      SsoOverRestRequest request = new SsoOverRestRequest(new HttpGet("https://rest.example"));
      assertEquals(Request.Method.GET, request.method());
      assertEquals("/", request.requestURI());
      assertEquals(443, request.port());
      assertEquals("", IOUtils.toString(request.payload(), "UTF-8"));
   }
}
