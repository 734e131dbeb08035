// Stand-in for the SSO client library: a principal's name in its domain.
package com.vmware.vim.sso;

public class PrincipalId {
   private final String _name;
   private final String _domain;

   public PrincipalId(String name, String domain) {
      _name = name;
      _domain = domain;
   }

   public String getName() {
      return _name;
   }

   public String getDomain() {
      return _domain;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof PrincipalId && toString().equals(o.toString());
   }

   @Override
   public int hashCode() {
      return toString().hashCode();
   }

   /**
    * name@domain
    */
   @Override
   public String toString() {
      return _name + "@" + _domain;
   }
}
