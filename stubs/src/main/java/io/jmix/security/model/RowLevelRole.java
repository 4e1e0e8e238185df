// Stand-in for Jmix: a role restricting access to rows.
package io.jmix.security.model;

public class RowLevelRole extends BaseRole {
}
