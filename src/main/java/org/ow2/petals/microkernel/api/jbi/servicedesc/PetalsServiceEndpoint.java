package org.ow2.petals.microkernel.api.jbi.servicedesc;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A service endpoint, named by its service and endpoint names, and located in a container.
 */
public interface PetalsServiceEndpoint extends Serializable {

    QName getServiceName();

    String getEndpointName();

    Location getLocation();
}
