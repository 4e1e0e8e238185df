/*
 * Registers a Jmix module that depends on the Jmix core and loads its defaults from
 * module.properties. It scans its own package for components and configuration properties, and
 * exposes one PoibClient bean built from the bound PoibProperties.
 */
package com.braridex.jmix.poib;

import com.braridex.jmix.poib.client.PoibClient;

import io.jmix.core.CoreConfiguration;
import io.jmix.core.annotation.JmixModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan
@ConfigurationPropertiesScan
@JmixModule(dependsOn = {CoreConfiguration.class})
@PropertySource(name = "com.braridex.jmix.poib", value = {"classpath:/com/braridex/jmix/poib/module.properties"})
public class PoibConfiguration {

    @Autowired
    protected PoibProperties poibProperties;

    @Bean
    PoibClient poibClient() {
        // Arguments are positional, so swapping two String getters here would still compile but
        // would silently mix up credentials or URLs.
        return new PoibClient(
                poibProperties.getSecurityEnabled(),
                poibProperties.getClientAuthId(),
                poibProperties.getClientAuthSecret(),
                poibProperties.getClientSystemId(),
                poibProperties.getProviderIdUrl(),
                poibProperties.getProviderAuthzUrl()
        );
    }

}
