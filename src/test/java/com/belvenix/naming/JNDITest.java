/*
 * Checks that Config resolves ${jndi:...} references in its values through LDAP, using an
 * in-memory directory server on a local port. Keys of the form jndi.testdir.<property> supply the
 * JNDI environment for the directory named testdir. The finally block removes the keys and stops
 * the server.
 */
package com.belvenix.naming;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

import com.belvenix.base.Config;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class JNDITest {

    @Test
    public void configValueLookedUpInDirectory() throws Exception {
        InMemoryDirectoryServerConfig dc = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system choose a free port, which getListenPort reports later.
        dc.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(dc);
        ds.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ds.add("dn: cn=db,dc=example,dc=com", "objectClass: person", "cn: db", "sn: db", "description: jdbc:h2:mem:it's");
        ds.startListening();
        Config config = Config.getGlobal();
        try {
            config.put("jndi.testdir.java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
            config.put("jndi.testdir.java.naming.provider.url", "ldap://127.0.0.1:" + ds.getListenPort());
            // The reference names the directory, the attribute and the DN, and sits inside
            // surrounding text. The apostrophe in the stored value checks that the value is
            // inserted literally.
            config.put("test.dbUrl", "url=${jndi:testdir:description:cn=db,dc=example,dc=com}");
            config.put("test.missing", "${jndi:testdir:telephoneNumber:cn=db,dc=example,dc=com}");
            assertEquals("url=jdbc:h2:mem:it's", config.getString("test.dbUrl"));
            // a failed lookup keeps the raw value
            assertEquals("${jndi:testdir:telephoneNumber:cn=db,dc=example,dc=com}", config.getString("test.missing"));
        } finally {
            for (String k : new String[] {"test.dbUrl", "test.missing", "jndi.testdir.java.naming.factory.initial", "jndi.testdir.java.naming.provider.url"}) config.remove(k);
            ds.shutDown(true);
        }
    }
}
