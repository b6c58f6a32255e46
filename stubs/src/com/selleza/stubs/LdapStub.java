/*
 * Stand-in for the LDAP directory that ShiroModule's DefaultLdapRealm (login bind as
 * "<ldapUserSearchAttribute>={login},<ldapUserSearchBaseDn>") and UserServiceImpl (name/e-mail and group search,
 * bound as ldapSystemUser) use, which can't be had here: an in-memory UnboundID directory on 127.0.0.1, plain LDAP
 * (no LDAPS, so ldapUseSSL=false). Its entries come from the LDIF file given, whose first entry is the base DN, or
 * else from the small directory below, which fits these settings:
 *   ldapHost=127.0.0.1  ldapPort=<port>  ldapUseSSL=false
 *   ldapSystemUser=cn=manager,dc=selleza,dc=test  ldapSystemPassword=manager-secret
 *   ldapUserSearchBaseDn=ou=people,dc=selleza,dc=test  ldapUserSearchAttribute=uid
 *   ldapUserNameAttribute=cn  ldapUserEmailAttribute=mail
 *   ldapGroupSearchBaseDn=ou=groups,dc=selleza,dc=test  ldapGroupSearchAttribute=member
 *   ldapGroupSearchAttributeFormat=uid={0},ou=people,dc=selleza,dc=test  ldapGroupNameAttribute=cn
 * Users: alice / alice-secret, in group "admin" (the name of the program's default role), and bob / bob-secret,
 * in no group.
 * Start: java -cp <class path> com.selleza.stubs.LdapStub [port] [ldif file]   (port 10389 if none is given)
 */
package com.selleza.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LdapStub {

    private static final String BUILT_IN = """
            dn: dc=selleza,dc=test
            objectClass: top
            objectClass: domain
            dc: selleza

            dn: cn=manager,dc=selleza,dc=test
            objectClass: top
            objectClass: person
            cn: manager
            sn: manager
            userPassword: manager-secret

            dn: ou=people,dc=selleza,dc=test
            objectClass: top
            objectClass: organizationalUnit
            ou: people

            dn: ou=groups,dc=selleza,dc=test
            objectClass: top
            objectClass: organizationalUnit
            ou: groups

            dn: uid=alice,ou=people,dc=selleza,dc=test
            objectClass: top
            objectClass: person
            objectClass: organizationalPerson
            objectClass: inetOrgPerson
            uid: alice
            cn: Alice Admin
            sn: Admin
            mail: alice@selleza.test
            userPassword: alice-secret

            dn: uid=bob,ou=people,dc=selleza,dc=test
            objectClass: top
            objectClass: person
            objectClass: organizationalPerson
            objectClass: inetOrgPerson
            uid: bob
            cn: Bob Builder
            sn: Builder
            mail: bob@selleza.test
            userPassword: bob-secret

            dn: cn=admin,ou=groups,dc=selleza,dc=test
            objectClass: top
            objectClass: groupOfNames
            cn: admin
            member: uid=alice,ou=people,dc=selleza,dc=test
            """;

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        final List<Entry> entries = new ArrayList<>();
        try (InputStream in = args.length > 1 ? new FileInputStream(args[1])
                : new ByteArrayInputStream(BUILT_IN.getBytes(StandardCharsets.UTF_8));
             LDIFReader reader = new LDIFReader(in)) {
            for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
                entries.add(entry);
            }
        }
        final String baseDn = entries.get(0).getDN();
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName("127.0.0.1"), port, null));
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.addEntries(entries);
        server.startListening();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.shutDown(true)));
        System.out.println("LDAP stand-in listening on ldap://127.0.0.1:" + port + " with base DN " + baseDn
                + " (" + entries.size() + " entries)");
    }
}
