/*
 * Tests LDAPPool against two in-memory UnboundID servers on loopback ports chosen by the system.
 * serverA allows anonymous operations, while serverB demands a bind before any search. So the
 * referral test passes only if the pool follows referrals bound with its own credentials. Both
 * servers accept the admin DN, and each test builds its own pool, mostly through pool(), which
 * points at serverA and fixes the last argument at 3.
 */
package com.meltatra.xslui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LDAPPoolTest {
    private static final String BASE = "dc=example,dc=com";
    private static final String ADMIN = "cn=admin";
    private static final String PASSWORD = "secret";
    private InMemoryDirectoryServer serverA;
    private InMemoryDirectoryServer serverB;

    /**
     * Port 0 lets the system pick a free port; the base entry has to exist before entries under it
     * can be added.
     */
    private static InMemoryDirectoryServer start(OperationType... authenticationRequired) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials(ADMIN, PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        config.setAuthenticationRequiredOperationTypes(authenticationRequired);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: example");
        server.startListening();
        return server;
    }

    private LDAPPool pool(int min, int max, int timeout, String password) throws LDAPException {
        return new LDAPPool(min, max, timeout, "127.0.0.1", serverA.getListenPort(), ADMIN, password, 3);
    }

    @Before
    public void setUp() throws Exception {
        serverA = start();
        serverB = start(OperationType.SEARCH);
    }

    @After
    public void tearDown() {
        serverA.shutDown(true);
        serverB.shutDown(true);
    }

    @Test
    public void pooledConnectionsAreSharedUpToMax() throws Exception {
        // The test expects a timeout of -300 to give pooled connections a search time limit of
        // 300, and two distinct connections before a pool of at most two runs dry.
        LDAPPool pool = pool(1, 2, -300, PASSWORD);
        LDAPConnection first = pool.getConnection();
        assertTrue(first.isConnected());
        assertEquals(ADMIN, first.getAuthenticationDN());
        assertEquals(300, first.getSearchConstraints().getTimeLimit());
        LDAPConnection second = pool.getConnection();
        assertNotSame(first, second);

        long start = System.currentTimeMillis();
        // With both connections out, getConnection waits at least 250 ms and then gives null,
        // while getConnectionNoWait gives null at once.
        assertNull(pool.getConnection());
        assertTrue(System.currentTimeMillis() - start >= 250);
        assertNull(pool.getConnectionNoWait());

        pool.close(first);
        // A returned connection is handed out again as the same object.
        assertSame(first, pool.getConnectionNoWait());
        pool.close(first);
        pool.destroy();
        // destroy disconnects every connection, including one that was never returned.
        assertFalse(first.isConnected());
        assertFalse(second.isConnected());
    }

    @Test
    public void aFailedReconnectReleasesItsEntry() throws Exception {
        String user = "cn=pool," + BASE;
        serverA.add("dn: " + user, "objectClass: person", "cn: pool", "sn: pool", "userPassword: " + PASSWORD);
        // A dedicated user lets the test change the bind password without touching the admin
        // credentials.
        LDAPPool pool = new LDAPPool(1, 1, 1, "127.0.0.1", serverA.getListenPort(), user, PASSWORD, 3);
        LDAPConnection con = pool.getConnection();
        // Returning a dropped connection makes the next getConnection reconnect, which fails while
        // the password differs.
        con.disconnect();
        pool.close(con);
        serverA.modify("dn: " + user, "changetype: modify", "replace: userPassword", "userPassword: other");
        try {
            pool.getConnection();
            fail();
        } catch (LDAPException e) {
            assertEquals(LDAPException.INVALID_CREDENTIALS, e.getLDAPResultCode());
        }
        serverA.modify("dn: " + user, "changetype: modify", "replace: userPassword", "userPassword: " + PASSWORD);
        // Once the password is restored the same object comes back, so the failed reconnect did
        // not leave the pool's only slot taken.
        assertSame(con, pool.getConnection());
        assertEquals(user, con.getAuthenticationDN());
    }

    @Test
    public void unpooledConnectionsAreOpenedAndClosedEachTime() throws Exception {
        // With min and max 0 nothing is pooled: each call opens a new bound connection, a timeout
        // of 2 becomes a 2000 time limit, and close disconnects it.
        LDAPPool pool = pool(0, 0, 2, PASSWORD);
        LDAPConnection first = pool.getConnection();
        LDAPConnection second = pool.getConnectionNoWait();
        assertNotSame(first, second);
        for (LDAPConnection con : new LDAPConnection[] {first, second}) {
            assertEquals(ADMIN, con.getAuthenticationDN());
            assertEquals(2000, con.getSearchConstraints().getTimeLimit());
            pool.close(con);
            assertFalse(con.isConnected());
        }
    }

    @Test
    public void badSizesAndCredentialsAreRefused() throws Exception {
        // A negative minimum and a minimum above the maximum are both refused.
        int[][] sizes = {{-1, 2}, {2, 1}};
        for (int[] size : sizes) {
            try {
                pool(size[0], size[1], 1, PASSWORD);
                fail();
            } catch (LDAPException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("ConnectionPoolSize invalid"));
            }
        }
        try {
            // The constructor binds, so a wrong password fails at once.
            pool(1, 1, 1, "wrong");
            fail();
        } catch (LDAPException e) {
            assertEquals(LDAPException.INVALID_CREDENTIALS, e.getLDAPResultCode());
        }
    }

    @Test
    public void referralsAreFollowedWithThePoolCredentials() throws Exception {
        // The referral entry on serverA points at serverB, and the search must return the entry
        // found only there.
        serverA.add("dn: ou=remote," + BASE, "objectClass: referral", "objectClass: extensibleObject",
                "ou: remote", "ref: ldap://127.0.0.1:" + serverB.getListenPort() + "/ou=remote," + BASE);
        serverB.add("dn: ou=remote," + BASE, "objectClass: organizationalUnit", "ou: remote");
        serverB.add("dn: cn=far,ou=remote," + BASE, "objectClass: person", "cn: far", "sn: away");
        LDAPPool pool = pool(1, 1, 5, PASSWORD);
        LDAPConnection con = pool.getConnection();
        LDAPSearchResults results = con.search(BASE, LDAPConnection.SCOPE_SUB, "(cn=far)", null, false);
        List<String> found = new ArrayList<String>();
        while (results.hasMoreElements()) {
            found.add(results.next().getDN());
        }
        assertEquals("[cn=far,ou=remote," + BASE + "]", found.toString());
        pool.close(con);
        pool.destroy();
    }
}
