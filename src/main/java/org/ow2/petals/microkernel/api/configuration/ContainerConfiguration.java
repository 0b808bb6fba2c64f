package org.ow2.petals.microkernel.api.configuration;

/**
 * The configuration of a container.
 */
public interface ContainerConfiguration {

    String getName();
}
