package org.ow2.petals.microkernel.api.configuration;

/**
 * The configuration of a domain.
 */
public interface DomainConfiguration {

    String getName();
}
