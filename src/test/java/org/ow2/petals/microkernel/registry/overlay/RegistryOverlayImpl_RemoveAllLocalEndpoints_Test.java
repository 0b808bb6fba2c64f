/*
 * Checks that removing an overlay's local endpoints deletes only the endpoint it activated itself
 * and keeps one that another overlay activated. Two RegistryOverlayImpl instances get
 * configuration mocks that differ only in container name, so both connect to the same registry
 * node with the same settings. Each instance activates one endpoint whose mocked location names
 * its own container. The local instance must see both endpoints before removeAllLocalEndpoints and
 * only the remote one after it. The endpoints are checked by name and through the service and
 * interface lookups.
 */
package org.ow2.petals.microkernel.registry.overlay;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ebmwebsourcing.easycommons.lang.reflect.ReflectionHelper;
import com.ebmwebsourcing.easycommons.uuid.QualifiedUUIDGenerator;

import java.util.Arrays;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.ow2.petals.jbi.descriptor.original.generated.LinkType;
import org.ow2.petals.microkernel.api.jbi.servicedesc.Location;
import org.ow2.petals.microkernel.api.jbi.servicedesc.PetalsServiceEndpoint;

public class RegistryOverlayImpl_RemoveAllLocalEndpoints_Test extends
        AbstractRegistryOverlayImplTest {

    private static final String A_NAMESPACE = "http://petals.ow2.org/unit-tests";    

    private static final QName SERVICE_NAME_1 = new QName(A_NAMESPACE, "service-1");

    private static final QName INTERFACE_NAME_1 = new QName(A_NAMESPACE, "interface-1");

    private static final String CONTAINER_NAME_1 = "container-1";

    private static final String CONTAINER_NAME_2 = "container-2";

    /**
     * Filled once in the static block, so every run of the test uses two distinct generated
     * endpoint names.
     */
    private static final String ENDPOINT_NAME_1;

    private static final String ENDPOINT_NAME_2;

    static {
        // A single generator produces both names, so they are two consecutive IDs and never the
        // same value.
        final QualifiedUUIDGenerator _uUIDGenerator = new QualifiedUUIDGenerator("petals");
        ENDPOINT_NAME_1 = _uUIDGenerator.getNewID();
        ENDPOINT_NAME_2 = _uUIDGenerator.getNewID();

    }

    @Test
    public void testNoLocalEndpointsToRemove() throws Exception {
        final RegistryOverlayImpl _localRegistryOverlayImpl = new RegistryOverlayImpl();
        // The configuration service is swapped for a mock before start(), because start() is the
        // point where the overlay reads its registry settings and container name.
        ReflectionHelper.setPrivateField(_localRegistryOverlayImpl,
                        "configurationService",
                        createCfgServiceMock(PETALS_REGISTRY_NODE.getGroupName(), PETALS_REGISTRY_NODE.getPassword(),
                                PETALS_REGISTRY_NODE.getHost(), String.valueOf(PETALS_REGISTRY_NODE.getPort()),
                                this.getClass().getSimpleName() + "_testNoLocalEndpointsToRemove", CONTAINER_NAME_1));

        // Same registry node and same test-specific string as the local instance; only
        // CONTAINER_NAME_2 differs, so both instances work on one shared set of registrations.
        final RegistryOverlayImpl _remoteRegistryOverlayImpl = new RegistryOverlayImpl();
        ReflectionHelper.setPrivateField(_remoteRegistryOverlayImpl,
                        "configurationService",
                        createCfgServiceMock(PETALS_REGISTRY_NODE.getGroupName(), PETALS_REGISTRY_NODE.getPassword(),
                                PETALS_REGISTRY_NODE.getHost(), String.valueOf(PETALS_REGISTRY_NODE.getPort()),
                                this.getClass().getSimpleName() + "_testNoLocalEndpointsToRemove", CONTAINER_NAME_2));

        // The finally block stops both instances even when an assertion fails, so no registry
        // connection survives into the next test.
        try {
            _localRegistryOverlayImpl.start();
            _remoteRegistryOverlayImpl.start();

            final PetalsServiceEndpoint _localServiceEndpointMock = createMock(PetalsServiceEndpoint.class);
            final Location _localLocation = new Location();
            _localLocation.setContainerName(CONTAINER_NAME_1);
            // anyTimes() is used because the overlay may read the location any number of times,
            // and a strict count would make the mock fail. replay() must come before the mock is
            // passed on, or it would still be recording.
            expect(_localServiceEndpointMock.getLocation()).andReturn(_localLocation).anyTimes();
            replay(_localServiceEndpointMock);
            final PetalsServiceEndpoint _remoteServiceEndpointMock = createMock(PetalsServiceEndpoint.class);
            final Location _remoteLocation = new Location();
            _remoteLocation.setContainerName(CONTAINER_NAME_2);
            expect(_remoteServiceEndpointMock.getLocation()).andReturn(_remoteLocation).anyTimes();
            replay(_remoteServiceEndpointMock);

            _localRegistryOverlayImpl.activateEndpoint(SERVICE_NAME_1,
                    ENDPOINT_NAME_1, Arrays.asList(INTERFACE_NAME_1), null,
                    _localServiceEndpointMock, false);
            // The remote instance registers under the same service and interface as the local one,
            // so the per-service and per-interface lookups below return both endpoints.
            _remoteRegistryOverlayImpl.activateEndpoint(SERVICE_NAME_1,
                    ENDPOINT_NAME_2, Arrays.asList(INTERFACE_NAME_1), null,
                    _remoteServiceEndpointMock, false);

            // The endpoint activated by the other instance is read back through the local
            // instance, which shows the registration reached the shared registry.
            final PetalsServiceEndpoint _retrievedRemoteEndpoint = _localRegistryOverlayImpl
                    .getEndpoint(SERVICE_NAME_1, ENDPOINT_NAME_2);
            assertNotNull(_retrievedRemoteEndpoint);
            assertEquals(_retrievedRemoteEndpoint.getServiceName(), SERVICE_NAME_1);
            assertEquals(_retrievedRemoteEndpoint.getEndpointName(), ENDPOINT_NAME_2);
            assertEquals(_retrievedRemoteEndpoint.getLocation().getContainerName(), CONTAINER_NAME_2);

            final PetalsServiceEndpoint _retrievedLocalEndpoint = _localRegistryOverlayImpl.getEndpoint(
                    SERVICE_NAME_1, ENDPOINT_NAME_1);
            assertNotNull(_retrievedLocalEndpoint);
            assertEquals(_retrievedLocalEndpoint.getServiceName(), SERVICE_NAME_1);
            assertEquals(_retrievedLocalEndpoint.getEndpointName(), ENDPOINT_NAME_1);
            assertEquals(_retrievedLocalEndpoint.getLocation().getContainerName(), CONTAINER_NAME_1);

            final PetalsServiceEndpoint[] _registeredSvcEpForSvc = _localRegistryOverlayImpl
                    .getInternalEndpointsForService(SERVICE_NAME_1, LinkType.STANDARD);
            assertNotNull("Null list returned", _registeredSvcEpForSvc);
            // Two endpoints are expected here: ENDPOINT_NAME_1 from container-1 and
            // ENDPOINT_NAME_2 from container-2.
            assertEquals("No endpoint retrieved for service", _registeredSvcEpForSvc.length, 2);

            final PetalsServiceEndpoint[] _registeredSvcEpForItf = _localRegistryOverlayImpl
                    .getInternalEndpointsForInterface(INTERFACE_NAME_1, LinkType.STANDARD);
            assertNotNull("Null list returned", _registeredSvcEpForItf);
            assertEquals("No endpoint retrieved for interface", _registeredSvcEpForItf.length, 2);

            // Only the endpoint the local instance activated, whose location is container-1, is
            // expected to go; the assertions below check exactly that split.
            _localRegistryOverlayImpl.removeAllLocalEndpoints();

            // The local endpoint is gone, so the lookup returns null instead of throwing.
            assertNull(_localRegistryOverlayImpl.getEndpoint(SERVICE_NAME_1,
                    ENDPOINT_NAME_1));

            final PetalsServiceEndpoint retrievedEndpoint = _localRegistryOverlayImpl
                    .getEndpoint(SERVICE_NAME_1, ENDPOINT_NAME_2);
            assertNotNull(retrievedEndpoint);
            assertEquals(retrievedEndpoint.getServiceName(), SERVICE_NAME_1);
            assertEquals(retrievedEndpoint.getEndpointName(), ENDPOINT_NAME_2);
            assertEquals(retrievedEndpoint.getLocation().getContainerName(), CONTAINER_NAME_2);

            final PetalsServiceEndpoint[] _svcEpForSvc = _localRegistryOverlayImpl
                    .getInternalEndpointsForService(SERVICE_NAME_1, LinkType.STANDARD);
            assertNotNull("Null list returned", _svcEpForSvc);
            // The count drops from 2 to 1, and the remaining entry must be the remote
            // ENDPOINT_NAME_2.
            assertEquals("No endpoint retrieved for service", _svcEpForSvc.length, 1);
            assertEquals(_svcEpForSvc[0].getEndpointName(), ENDPOINT_NAME_2);

            final PetalsServiceEndpoint[] _svcEpForItf = _localRegistryOverlayImpl
                    .getInternalEndpointsForInterface(
                            INTERFACE_NAME_1, LinkType.STANDARD);
            assertNotNull("Null list returned", _svcEpForItf);
            assertEquals("No endpoint retrieved for interface", _svcEpForItf.length, 1);
            assertEquals(_svcEpForItf[0].getEndpointName(), ENDPOINT_NAME_2);

        } finally {
            // The instances are stopped in reverse order of start.
            _remoteRegistryOverlayImpl.stop();
            _localRegistryOverlayImpl.stop();
        }
    }
}
