/*
 * Public string constants whose dotted values are message keys, grouped by area: login faults,
 * health errors and read-only errors.
 */
package com.vmware.cis.common.resourcebundle;

public class CisResourceBundleKeys {
   // SSO library
   public final static String LOGIN_ALREADY_AUTHENTICATED_MSGKEY = "cis.exception.invalidLoginFault.alreadyAuthenticated";
   public final static String LOGIN_TOKEN_NOT_FOUND_MSGKEY = "cis.exception.invalidLoginFault.tokenNotFound";
   public final static String LOGIN_RESTRICTED_AUDIENCE_MSGKEY = "cis.exception.invalidLoginFault.restrictedAudience";
   /**
    * This value is the prefix that each of the three more specific login keys above extends.
    */
   public final static String LOGIN_INVALID_LOGIN_MSGKEY = "cis.exception.invalidLoginFault";

   // Health
   public final static String VMDIR_CONNECTION_FAILED = "cis.health.error.vmdirConnectionFailed";

   // Read-only errors
   public final static String ERROR_READONLY_PARAM = "cis.error.readonly";
}
