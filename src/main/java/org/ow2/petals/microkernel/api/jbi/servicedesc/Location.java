/*
 * Holds the name of the container where an endpoint runs, and is serializable because
 * RegistryOverlayImpl stores it inside each endpoint record it puts in the registry node's map.
 */
package org.ow2.petals.microkernel.api.jbi.servicedesc;

import java.io.Serializable;

/**
 * Where a service endpoint is located.
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    private String containerName;

    public String getContainerName() {
        return this.containerName;
    }

    public void setContainerName(final String containerName) {
        this.containerName = containerName;
    }
}
