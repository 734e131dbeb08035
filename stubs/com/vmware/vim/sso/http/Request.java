// Stand-in for the SSO client library: the parts of an HTTP request that an authorization signs.
package com.vmware.vim.sso.http;

import java.io.InputStream;

public interface Request {
   enum Method {
      GET, POST
   }

   Method method();

   String requestURI();

   String hostName();

   int port();

   InputStream payload();
}
