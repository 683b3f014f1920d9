package com.belvenix.naming;

import com.belvenix.base.Config;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Directory contexts described in the config.
 */
public class JNDI {

    /**
     * Builds an InitialDirContext from the config block <code>jndi.&lt;contextName&gt;.</code>,
     * whose keys are the JNDI environment properties, e.g.
     * <pre>
     * jndi.ldap.java.naming.factory.initial: com.sun.jndi.ldap.LdapCtxFactory
     * jndi.ldap.java.naming.provider.url: ldap://127.0.0.1:389
     * </pre>
     */
    public static Context bindConfiguredContext(String contextName) throws NamingException {
        Config config = Config.getGlobal();
        // A missing global config is treated like a missing block, so both end in the
        // NamingException below.
        Map block = config == null ? null : config.getConfigBlock("jndi." + contextName);
        if (block == null || block.isEmpty()) {
            throw new NamingException("No JNDI context configured under 'jndi." + contextName + ".'");
        }
        Hashtable env = new Hashtable();
        for (Iterator i = block.keySet().iterator(); i.hasNext();) {
            String key = i.next().toString();
            Object value = block.get(key);
            // Null values are left out because Hashtable rejects them; every other value is stored
            // through toString.
            if (value != null) env.put(key, value.toString());
        }
        return new InitialDirContext(env);
    }
}
