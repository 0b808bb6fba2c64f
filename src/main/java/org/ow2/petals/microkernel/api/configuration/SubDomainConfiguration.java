package org.ow2.petals.microkernel.api.configuration;

/**
 * The configuration of a sub-domain, with the registry node that its containers share.
 */
public interface SubDomainConfiguration {

    String getName();

    String getRegistryGroupName();

    String getRegistryPassword();

    String getRegistryHost();

    String getRegistryPort();
}
