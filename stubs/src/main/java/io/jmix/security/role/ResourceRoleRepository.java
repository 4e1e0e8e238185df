// Stand-in for Jmix: the host application's resource roles.
package io.jmix.security.role;

import io.jmix.security.model.ResourceRole;

public interface ResourceRoleRepository {

    ResourceRole findRoleByCode(String code);
}
