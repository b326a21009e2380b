package com.meltatra.xslui.tools;

import java.util.Vector;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

/**
 * Provides a pool of LDAPConnections for use with the LDAP API.
 */

public class LDAPPool
{

    /** 
     * Constructs a pool of LDAPConnections.
     * @param min The minimum number of connections for the pool
     * @param max The maximum number of connections for the pool
     * @param timeout The timeout, in seconds if positive, in
     *                milliseconds if negative
     * @param host The host to use for creating new connections
     * @param port The port to use for creating new connections
     * @param authdn The authentication distinguished name used for
     *               connections museed internally in this pool.
     * @param authpw The password used for connections used internally
     * in this pool.
     * @param ldapVersion The LDAP protocol version to connect with
     * @throws LDAPException if an error occurs during pool
     * creation.
     */
    public LDAPPool(int min, int max, int timeout, String host, int port, String authdn, String authpw, int ldapVersion) throws LDAPException
    {
	// Validate pool sizes
	if (min < 0) {
	    // A min of 0 is accepted. If max is also 0, no connections are ever pooled.
	    throw new LDAPException("ConnectionPoolSize invalid:" + min);
	} else if (max < min) {
	    throw new LDAPException("ConnectionPoolSize invalid: max = " + max + " < min = " + min);
	} else {
	    _poolMin = min;
            _poolMax = max;
	    // A max of 0 switches to unpooled mode: every get opens a fresh connection and close
	    // disconnects it.
	    if (_poolMax == 0) {
		_noPool = true;
	    }
	}
	// Negative timeouts are taken as milliseconds,
	// positive ones as seconds
	if (timeout < 0) {
	    // Example: a timeout of 30 gives 30000 ms and a timeout of -500 gives 500 ms; 0 stays 0.
	    _timeout = -timeout;
	} else {
	    _timeout = timeout * 1000;
	}

	_host = host;
	_port = port;
	_authdn = authdn;
	_authpw = authpw;
	_ldapVersion = ldapVersion;
	_pool = new Vector();
	_poolIsFull = false;
	
	// The min connections are opened now; if any connect fails, the LDAPException propagates out
	// of the constructor.
	setUpPool(_poolMin);
    }
   
    
    /**
     * retrieves an LDAPConnection instance
     * This method waits up to the timeout for a free LDAPConnection
     * instance to become available.
     * @return an LDAPConnection instance from LDAPPool,
     * or null if none became available.
     */
    public LDAPConnection getConnection() throws LDAPException 
    {
	LDAPConnection con = null;
	if (!_noPool) {
	    boolean timedout = false;
	    while (!timedout) {
		synchronized(_pool) {
		    // The thread waits only when the last attempt found nothing free and the pool could
		    // not grow. With a timeout of 0, Object.wait blocks until close() notifies.
		    if (_poolIsFull) {
			try {
			    _pool.wait(_timeout);
			} catch (InterruptedException e) {
			    // The interrupt is kept for the caller to see.
			    Thread.currentThread().interrupt();
			}
			// If the pool is still full after waking, whether by timeout or interrupt, one last
			// attempt is made below, then the loop ends and null is returned.
			if (_poolIsFull) { // timed out
			    timedout = true;
			}
		    }
		    if ((con = getConnFromPool()) != null) {
			return con;
		    }
		    // The pool is marked exhausted so the next pass waits instead of spinning.
		    _poolIsFull = true;
		}
	    }
	} else {
	    con = new LDAPConnection();
	    
	    // Set timeout limit for this connection
	    Integer newLimit = new Integer((int) _timeout);
	    // The pool timeout, in milliseconds, is handed to the connection as an Integer.
	    con.setOption(LDAPConnection.TIMELIMIT, newLimit);
	    con.setOption(LDAPConnection.REFERRALS, Boolean.TRUE);
	    // Each connection gets its own rebind object holding the pool's DN and password.
	    LDAPRebindImpl reBindObj = new LDAPRebindImpl(_authdn,_authpw);
	    con.setOption(LDAPConnection.REFERRALS_REBIND_PROC, reBindObj);
	    con.connect(_ldapVersion, _host, _port, _authdn, _authpw);

	    return con;
	}
	return con;
    }

    
    /**
     * retrieves an LDAPConnection instance
     * This method returns immediately if there is no LDAPConnection
     * instances available.
     * @return an LDAPConnection instance from LDAPPool,
     * or null if no instance is available.
     */
    public LDAPConnection getConnectionNoWait() throws LDAPException 
    {
	LDAPConnection con = null;
	if (!_noPool) {
	    synchronized(_pool) {
		// This never waits and never grows a pool already flagged full; null means no connection
		// was handed out.
		if (!_poolIsFull) {
		    con = getConnFromPool();
		}
	    }
	} else {
	    con = new LDAPConnection();
	    
	    Integer newLimit = new Integer((int) _timeout);
	    con.setOption(LDAPConnection.TIMELIMIT, newLimit);
	    con.setOption(LDAPConnection.REFERRALS, Boolean.TRUE);
	    LDAPRebindImpl reBindObj = new LDAPRebindImpl(_authdn,_authpw);
	    con.setOption(LDAPConnection.REFERRALS_REBIND_PROC, reBindObj);
	    con.connect(_ldapVersion, _host, _port, _authdn, _authpw);
	}
	return con;
    }

    /**
     * close an LDAPConnection instance
     * @param ld the LDAPConnection instance to be closed.
     */
    public void close(LDAPConnection ld) 
    {
	// Null connection, no need to disconnect it
	if (ld == null) {
	    return;
	}
	if (!_noPool) {
	    int index = -1;
	    // The match is by identity, so in pooled mode a connection that did not come from this
	    // pool is ignored.
	    for (int i=0; i < _pool.size(); i++) {
		LDAPConnectionObject co =
		    (LDAPConnectionObject)_pool.elementAt(i);
		if (co.getLDAPConn() == ld) {
		    index = i;
		    break;
		}
	    }
	    if (index != -1) {
		LDAPConnectionObject co =
		    (LDAPConnectionObject)_pool.elementAt(index);
		synchronized(_pool) {
		    // Releasing the entry, clearing the full flag and waking one waiting getConnection all
		    // happen under the pool lock, so a waiter cannot miss the notify.
		    co.setInUse(false);
		    _poolIsFull = false;
		    _pool.notify();
		}
	    }
	} else {
	    try {
		// In unpooled mode each connection serves one caller, so it is disconnected here; errors
		// are ignored.
		ld.disconnect();
	    } catch (LDAPException le) {}
	}
    }

    /**
     * destroy all LDAPConnection objects in this LDAPPool
     */
    public void destroy() {
	synchronized(_pool) {
	    for(int i=0; i < _pool.size(); i++) {
		// disconnect() skips entries still marked in use, so each is released first; otherwise it
		// would leave the pool still connected, where no later close could find it.
		((LDAPConnectionObject)_pool.elementAt(i)).setInUse(false);
		disconnect((LDAPConnectionObject)_pool.elementAt(i));
	    }
	    _pool.removeAllElements();
	}
    }
    /* gets an LDAPConnection from Pool, returns null if pool 
     * hasn't any more free connection
     */
    private LDAPConnection getConnFromPool() throws LDAPException 
    {
	// Both getters call this while holding the _pool lock.
	LDAPConnection con = null;
	LDAPConnectionObject ldapconnobj = null;
	int i;
        int pSize = _pool.size();
	for(i=0;i<pSize;i++) {
	    LDAPConnectionObject co =
		(LDAPConnectionObject)_pool.elementAt(i);
	    if (co.isAvailable()) {
		ldapconnobj = co;
		break;
	    }
	}
	// The pool grows by one only when no entry is free and it is below max.
	if (ldapconnobj == null && pSize < _poolMax) {
	    i = addConnection();
	    if (i >= 0) {
		ldapconnobj = 
		    (LDAPConnectionObject)_pool.elementAt(i);
	    }
	}
	if (ldapconnobj != null) {
	    ldapconnobj.setInUse(true);
	    con = ldapconnobj.getLDAPConn();
	}
	// A pooled connection may have dropped since its last use, so it is reconnected before being
	// handed out. If that fails, the entry is released so that a later get tries it again.
	if ((con != null) &&
	    !con.isConnected()) {
	    try {
		con.connect(_ldapVersion, _host, _port, _authdn, _authpw);
	    } catch (LDAPException le) {
		ldapconnobj.setInUse(false);
		throw le;
	    }
	}
	return con;
    }

    private void disconnect(LDAPConnectionObject ldapconnObject) {
	if ((ldapconnObject != null)
	    && ldapconnObject.isAvailable()) {

	    LDAPConnection ld = ldapconnObject.getLDAPConn();
	    if (ld != null) {
		if (ld.isConnected()) {
		    try {
			ld.disconnect();
		    } catch (LDAPException e) {}
		}
	    }
	    ldapconnObject.setLDAPConn(null);
	}
    }

    /* add a connection to the pool, returns its index or -1 */
    private int addConnection() throws LDAPException 
    {
        int index = -1;
	int size = _pool.size() + 1;
	setUpPool(size);
	// setUpPool either adds exactly one entry here or throws, so the new entry is the last one.
	if (size == _pool.size()) {
	    index = size - 1;
	}
	return index;
    }

    // Fills the pool with new connections up to the given size.
    private void setUpPool(int size) throws LDAPException

    {
	// New entries start connected and marked not in use.
	while (_pool.size() < size) {
	    LDAPConnectionObject co = new LDAPConnectionObject();
	    LDAPConnection newConn = new LDAPConnection();

	    // Set timeout limit for this connection
	    Integer newLimit = new Integer((int) _timeout);
	    newConn.setOption(LDAPConnection.TIMELIMIT, newLimit);
	    newConn.setOption(LDAPConnection.REFERRALS, Boolean.TRUE);
	    LDAPRebindImpl reBindObj = new LDAPRebindImpl(_authdn,_authpw);
	    newConn.setOption(LDAPConnection.REFERRALS_REBIND_PROC, reBindObj);

	    newConn.connect(_ldapVersion, _host, _port, _authdn, _authpw);

	    co.setLDAPConn(newConn);
	    co.setInUse(false);
	    _pool.addElement(co);
	}
    }
    private String _host;
    private int _port;    
    private String _authdn;
    private String _authpw;
    private int _poolMin;
    private int _poolMax;
    private long _timeout;
    private Vector _pool;
    private boolean _poolIsFull;
    private int _ldapVersion;
    private boolean _noPool;

    /** 
     * LDAPConnectionObject contains an LDAPConnection and
     * an associated flag.
     */
    class LDAPConnectionObject 
    {

	/**
	 * Gets the associated LDAPConnection
	 * @return the LDAPConnection, or null if there is
	 * no associated LDAPConnection.
	 */
	LDAPConnection getLDAPConn() 
	{
	    return ld;
	}
    
	/**
	 * Sets the associated LDAPConnection
	 * @param ldc The associated LDAPConnection
	 */
	void setLDAPConn(LDAPConnection ldc)  
	{
	    ld = ldc;
	}

	/** 
	 * Sets the 'in use' flag.
	 * @param curr The new value of the flag.
	 */
	void setInUse(boolean curr) 
	{
	    inUse = curr;
	}

	/**
	 * Checks the 'in use' flag
	 * @return <CODE>true</CODE> if associated LDAPConnection
	 * is currently not in use, <CODE>false</CODE> if it is.
	 */
	boolean isAvailable() {
	    return !inUse;
	}
    
	private LDAPConnection ld;
	private boolean inUse;
    }

}
