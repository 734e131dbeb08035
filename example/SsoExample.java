/*
 * Runs a scripted SSO session in one process. It generates SSL and signing key pairs, starts
 * SsoServerStandIn on localhost:7444 with an administrator, and pins the server by its SSL
 * thumbprint. The administrator's holder-of-key token then lets AdminHelperImpl register a
 * solution certificate, and that certificate obtains its own token. The solution key and token
 * then produce the SSO-over-REST headers for a POST. Each step needs the output of the one before,
 * so the order cannot change, and progress is printed to standard output.
 */
import com.vmware.cis.common.sso.CertificateGenerator;
import com.vmware.cis.common.sso.CertificateGenerator.CertificateAndPrivateKey;
import com.vmware.cis.common.sso.SsoOverRestHelper;
import com.vmware.cis.common.sso.SsoOverRestRequest;
import com.vmware.cis.common.sso.impl.AdminHelperImpl;
import com.vmware.cis.common.sso.impl.ClientHelperImpl;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.TreeSet;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import standin.SsoServerStandIn;

/**
 * The SSO flow end to end against the in-process SSO server stand-in from stubs/: a token for the
 * administrator, a new solution user, a token for it by its certificate, and signed REST headers.
 */
public class SsoExample {
   public static void main(String[] args) throws Exception {
      // Both certificates last 30 days. ssl is what the server presents on port 7444, and its
      // thumbprint is pinned below. signing goes to the server with its private key, so issued
      // tokens must check out against that certificate.
      CertificateAndPrivateKey ssl = CertificateGenerator.generateCertificate("CN=localhost", 30);
      CertificateAndPrivateKey signing = CertificateGenerator.generateCertificate("CN=sts", 30);
      SsoServerStandIn server = new SsoServerStandIn("sso.example", ssl.getCertificate(),
         signing.getCertificate(), signing.getPrivateKey());
      // true makes administrator an account that may manage principals, which createSolutionUser
      // below needs; a user added with false gets NoPermissionException for such changes.
      server.addPersonUser("administrator", "Admin!23", true);
      server.start("localhost", 7444);
      URL adminUrl = new URL("https://localhost:7444/sso-adminserver/sdk");
      URL stsUrl = new URL("https://localhost:7444/sts/STSService");
      System.out.println("SSO server stand-in started at " + adminUrl);

      // The verifier accepts exactly one server: verify compares the presented thumbprint with
      // this one, and any other certificate gives MISMATCH, so the connection fails.
      final String thumbprint = SslUtil.computeCertificateThumbprint(ssl.getCertificate());
      ThumbprintVerifier verifier = new ThumbprintVerifier() {
         @Override
         public Result verify(String presented) {
            return presented.equals(thumbprint) ? Result.MATCH : Result.MISMATCH;
         }

         @Override
         public void onSuccess(X509Certificate[] chain, String presented, Result result,
            boolean trustedChain, boolean verifiedAssertions) {
            System.out.println("Accepted the server's SSL certificate " + presented);
         }
      };
      // Built from the admin URL, the client connects during construction to fetch the server's
      // SSL chain and passes it through the verifier. For this server the chain holds one
      // certificate, so 1 is printed.
      ClientHelperImpl client = new ClientHelperImpl(adminUrl, stsUrl, null, null, verifier);
      System.out.println("Token client set up; SSL chain of " + client.getCertificateChain().length);

      // The token gets bound to this certificate, so its private key must travel with the token
      // wherever the token is used, as it does into AdminHelperImpl below.
      CertificateAndPrivateKey holder = CertificateGenerator.generateCertificate("CN=admin-key", 1);
      SamlToken adminToken = client.acquireHolderOfKeyToken("administrator", "Admin!23",
         holder.getCertificate(), holder.getPrivateKey(), 600);
      System.out.println("Holder-of-key token for " + adminToken.getSubjectNameId());

      CertificateAndPrivateKey solution = CertificateGenerator.generateCertificate("CN=svc", 365);
      AdminHelperImpl admin = new AdminHelperImpl(adminToken, holder.getPrivateKey(),
         adminUrl.toURI(), null, null, verifier);
      // Registers the solution certificate. acquireTokenByCertificate below is refused for a
      // certificate not registered this way, so this call must come first.
      PrincipalId solutionUser = admin.createSolutionUser("example-service", "Example service",
         solution.getCertificate());
      // dispose ends the admin session; any later call on admin would throw IllegalStateException.
      admin.dispose();
      System.out.println("Created solution user " + solutionUser);

      SamlToken solutionToken = client.acquireTokenByCertificate(solution.getCertificate(),
         solution.getPrivateKey(), 600);
      System.out.println("Token by certificate for " + solutionToken.getSubjectNameId());

      // The request is never sent; it only feeds calcAuthHeader. The charset in Content-type is
      // required, because SsoOverRestRequest rejects a body type without one.
      HttpPost post = new HttpPost("https://localhost:8443/api/things");
      post.setHeader("Content-type", "application/json; charset=UTF-8");
      post.setEntity(new StringEntity("{\"name\":\"thing\"}", "UTF-8"));
      // The headers are signed with the solution key that matches the token's subject, and the
      // token is split into parts of at most 256 characters. The TreeSet prints the header names,
      // TokenParts and the numbered TokenPart entries, in sorted order.
      System.out.println("SSO-over-REST headers: " + new TreeSet<String>(SsoOverRestHelper
         .calcAuthHeader(new SsoOverRestRequest(post), solution.getPrivateKey(), solutionToken, 256)
         .keySet()));
      // Stopping releases port 7444 so the example can be run again.
      server.stop();
   }
}
