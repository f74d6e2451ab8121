/*
 * Grants one authority for each LDAP group the user belongs to, read from the memberOf attribute.
 */
package de.ixnovo.Kai.server.security;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

public class ActiveDirectoryLdapAuthoritiesPopulator implements LdapAuthoritiesPopulator {

    @Override
    public Collection<? extends GrantedAuthority> getGrantedAuthorities(DirContextOperations userData, String username) {
        String[] groups = userData.getStringAttributes("memberOf");

        // A user with no memberOf attribute gets the fixed empty authority list instead of null.
        if (groups == null) {
            return AuthorityUtils.NO_AUTHORITIES;
        }

        ArrayList<GrantedAuthority> rtn = new ArrayList<>(groups.length);

        for (String group : groups) {
            // removeLast takes the leftmost RDN of the group's distinguished name, and getValue
            // keeps only its value. For example, CN=Admins,OU=Groups,DC=corp,DC=local becomes the
            // authority Admins.
            rtn.add(new SimpleGrantedAuthority(new DistinguishedName(group).removeLast().getValue()));
        }

        return rtn;
    }
}
