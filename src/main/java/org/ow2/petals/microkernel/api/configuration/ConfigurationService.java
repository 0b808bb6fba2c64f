package org.ow2.petals.microkernel.api.configuration;

/**
 * Gives the configurations of the domain, the sub-domain and the container that a component runs
 * in.
 */
public interface ConfigurationService {

    DomainConfiguration getDomainConfiguration();

    SubDomainConfiguration getSubDomainConfiguration();

    ContainerConfiguration getContainerConfiguration();
}
