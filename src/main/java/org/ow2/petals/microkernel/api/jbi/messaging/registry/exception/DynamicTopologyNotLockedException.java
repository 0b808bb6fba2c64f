package org.ow2.petals.microkernel.api.jbi.messaging.registry.exception;

/**
 * Thrown when the dynamic topology is used without being locked.
 */
public class DynamicTopologyNotLockedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DynamicTopologyNotLockedException() {
        super("The dynamic topology is not locked");
    }
}
