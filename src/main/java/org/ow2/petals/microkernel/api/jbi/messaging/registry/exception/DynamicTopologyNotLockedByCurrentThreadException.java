package org.ow2.petals.microkernel.api.jbi.messaging.registry.exception;

/**
 * Thrown when the dynamic topology is locked by another thread than the current one.
 */
public class DynamicTopologyNotLockedByCurrentThreadException extends Exception {

    private static final long serialVersionUID = 1L;

    public DynamicTopologyNotLockedByCurrentThreadException() {
        super("The dynamic topology is not locked by the current thread");
    }
}
