// Stand-in for the SSO client library: makes the calculators of SSO-over-REST authorizations.
package com.vmware.vim.sso.http;

public class AuthCalculatorFactory {
   public static AuthCalculator instance(SignatureAlgorithm algorithm, int maxPartLength) {
      return new AuthCalculator(algorithm, maxPartLength);
   }
}
