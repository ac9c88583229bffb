/*
 * Stand-in for java.security.acl.Group, which Java 14 removed. It is patched into java.base
 * (--patch-module) so that picketbox's SimpleGroup and the login modules run on JDK 17.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
