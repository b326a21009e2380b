package com.meltatra.xslui.tools;

import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;

/**
 * This class implements the LDAPRebind interface,
 * furnishing the LDAPConnection class with a method to
 * authenticate itself upon a referral.
 */
public class LDAPRebindImpl implements LDAPRebind
{

    /**
     * Constructor. 
     * @param authDN the authentication DN for auto rebinds
     * @param authPW the authentication password for auto rebinds
     */
    public LDAPRebindImpl(String authDN, String authPW)
    {
	// The values are stored as given and handed unchanged to every LDAPRebindAuth.
	_authDN = authDN;
	_authPW = authPW;
    }

    /**
     * Retrieves authentication privileges upon a referral.
     * This method is called automatically when an LDAPConnection
     * object follows an LDAP referral.
     * @param host the name of the alternate host
     * @param port the alternate port number
     * @return a new LDAPRebindAuth object, initialized with
     * authentication tokens.
     */
    public LDAPRebindAuth getRebindAuthentication(String host, int port)
    {
	// The same DN and password are offered for every referral; host and port are not consulted.
	return new LDAPRebindAuth(_authDN, _authPW);
    }

    private String _authDN;
    private String _authPW;

}
