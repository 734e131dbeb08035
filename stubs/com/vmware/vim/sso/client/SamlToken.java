// Stand-in for the SSO client library: a SAML token issued by the token service.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

public interface SamlToken {
   /**
    * The signed assertion as XML text.
    */
   String toXml();

   /**
    * The token's subject.
    */
   PrincipalId getSubjectNameId();
}
