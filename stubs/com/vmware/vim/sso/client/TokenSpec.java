// Stand-in for the SSO client library: what a token request asks for.
package com.vmware.vim.sso.client;

import java.util.Set;

public class TokenSpec {
   /**
    * Whether the new token may be delegated, and to whom it is delegated, or the token that the
    * requester acts as.
    */
   public static class DelegationSpec {
      private final boolean _delegable;
      private final String _delegateTo;
      private final SamlToken _actAsToken;

      public DelegationSpec(boolean delegable, String delegateTo) {
         _delegable = delegable;
         _delegateTo = delegateTo;
         _actAsToken = null;
      }

      public DelegationSpec(SamlToken actAsToken, boolean delegable) {
         _delegable = delegable;
         _delegateTo = null;
         _actAsToken = actAsToken;
      }

      public boolean isDelegable() {
         return _delegable;
      }

      public String getDelegateTo() {
         return _delegateTo;
      }

      public SamlToken getActAsToken() {
         return _actAsToken;
      }
   }

   public static class Builder {
      private final long _tokenLifetime;
      private DelegationSpec _delegationSpec = new DelegationSpec(false, null);
      private Set<String> _audienceRestriction;

      /**
       * @param tokenLifetime
       *           seconds
       */
      public Builder(long tokenLifetime) {
         _tokenLifetime = tokenLifetime;
      }

      public Builder delegationSpec(DelegationSpec delegationSpec) {
         _delegationSpec = delegationSpec;
         return this;
      }

      public Builder audienceRestriction(Set<String> audienceRestriction) {
         _audienceRestriction = audienceRestriction;
         return this;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(this);
      }
   }

   private final long _tokenLifetime;
   private final DelegationSpec _delegationSpec;
   private final Set<String> _audienceRestriction;

   private TokenSpec(Builder builder) {
      _tokenLifetime = builder._tokenLifetime;
      _delegationSpec = builder._delegationSpec;
      _audienceRestriction = builder._audienceRestriction;
   }

   public long getTokenLifetime() {
      return _tokenLifetime;
   }

   public DelegationSpec getDelegationSpec() {
      return _delegationSpec;
   }

   /**
    * Null when the token is not restricted to audiences.
    */
   public Set<String> getAudienceRestriction() {
      return _audienceRestriction;
   }
}
