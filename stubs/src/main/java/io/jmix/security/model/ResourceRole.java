// Stand-in for Jmix: a role granting access to resources.
package io.jmix.security.model;

public class ResourceRole extends BaseRole {
}
