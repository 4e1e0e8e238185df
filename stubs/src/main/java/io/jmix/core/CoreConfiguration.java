// Stand-in for Jmix: the core module that the add-on names as its dependency.
package io.jmix.core;

public class CoreConfiguration {
}
