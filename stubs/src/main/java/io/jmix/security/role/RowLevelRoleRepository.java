// Stand-in for Jmix: the host application's row-level roles.
package io.jmix.security.role;

import io.jmix.security.model.RowLevelRole;

public interface RowLevelRoleRepository {

    RowLevelRole findRoleByCode(String code);
}
