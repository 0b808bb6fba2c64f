/*
 * Each test starts its own overlay on the shared node under a sub-domain name used by no other
 * test, so the endpoints, lock and topology it touches are invisible to the rest, and stops the
 * overlay in finally even when an assertion fails. All three check results through the overlay's
 * public methods only, against the rules its look-ups and lock checks apply.
 */
package org.ow2.petals.microkernel.registry.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.ow2.petals.jbi.descriptor.original.generated.LinkType;
import org.ow2.petals.microkernel.api.jbi.messaging.registry.exception.DynamicTopologyNotLockedByCurrentThreadException;
import org.ow2.petals.microkernel.api.jbi.messaging.registry.exception.DynamicTopologyNotLockedException;
import org.ow2.petals.microkernel.api.jbi.servicedesc.PetalsServiceEndpoint;
import org.ow2.petals.topology.generated.Topology;

/**
 * Checks the rules that the jobs of the registry overlay rest on: external endpoints and the SOFT
 * link type in the internal look-ups, the owner of the dynamic-topology lock, and the separation of
 * sub-domains sharing one registry node.
 */
public class RegistryOverlayImpl_Rules_Test extends AbstractRegistryOverlayImplTest {

    private static final QName SERVICE_NAME = new QName("urn:rules", "service");

    private static final QName INTERFACE_NAME = new QName("urn:rules", "interface");

    /**
     * Both endpoints share service and interface; their keys differ only by endpoint name, so both
     * are stored and only the external flag tells them apart.
     */
    @Test
    public void testExternalEndpointsAndSoftLinkTypeLeftOutOfInternalLookUps() throws Exception {
        final RegistryOverlayImpl _registryOverlayImpl = startRegistryOverlay(PETALS_REGISTRY_NODE,
                "external-endpoints", "container-1");
        try {
            _registryOverlayImpl.activateEndpoint(SERVICE_NAME, "internal", List.of(INTERFACE_NAME), null,
                    createServiceEndpointMock("container-1"), false);
            _registryOverlayImpl.activateEndpoint(SERVICE_NAME, "external", List.of(INTERFACE_NAME), null,
                    createServiceEndpointMock("container-1"), true);

            // getEndpoint ignores the external flag, so the external endpoint is still found by
            // name.
            assertNotNull(_registryOverlayImpl.getEndpoint(SERVICE_NAME, "external"));
            final PetalsServiceEndpoint[] _forService = _registryOverlayImpl.getInternalEndpointsForService(
                    SERVICE_NAME, LinkType.STANDARD);
            assertEquals(1, _forService.length);
            assertEquals("internal", _forService[0].getEndpointName());
            final PetalsServiceEndpoint[] _forInterface = _registryOverlayImpl.getInternalEndpointsForInterface(
                    INTERFACE_NAME, LinkType.STANDARD);
            assertEquals(1, _forInterface.length);
            assertEquals("internal", _forInterface[0].getEndpointName());

            // SOFT gives zero even though "internal" matches, because the link type is checked
            // before the map is read.
            assertEquals(0, _registryOverlayImpl.getInternalEndpointsForService(SERVICE_NAME, LinkType.SOFT).length);
            assertEquals(0,
                    _registryOverlayImpl.getInternalEndpointsForInterface(INTERFACE_NAME, LinkType.SOFT).length);
        } finally {
            _registryOverlayImpl.stop();
        }
    }

    @Test
    public void testUnlockNeedsTheLockHeldByTheCurrentThread() throws Exception {
        final RegistryOverlayImpl _registryOverlayImpl = startRegistryOverlay(PETALS_REGISTRY_NODE, "lock-owner",
                "container-1");
        try {
            // The sub-domain "lock-owner" is fresh, so the lock is free and the first check fails.
            assertThrows(DynamicTopologyNotLockedException.class, _registryOverlayImpl::unlockDynamicTopology);

            // The lock is taken in another thread that ends without unlocking; join makes sure
            // tryLock has finished, and the test relies on the lock staying held by that thread.
            final Thread _lockingThread = new Thread(_registryOverlayImpl::lockDynamicTopology);
            _lockingThread.start();
            _lockingThread.join();
            assertThrows(DynamicTopologyNotLockedByCurrentThreadException.class,
                    _registryOverlayImpl::unlockDynamicTopology);
        } finally {
            _registryOverlayImpl.stop();
        }
    }

    /**
     * The overlays differ by sub-domain, so A writes to "unit-tests-domain/sub-domain-a/..." and B
     * reads "unit-tests-domain/sub-domain-b/...", never seeing A's objects.
     */
    @Test
    public void testSubDomainsOnOneNodeShareNothing() throws Exception {
        final RegistryOverlayImpl _registryOverlayImpl_A = startRegistryOverlay(PETALS_REGISTRY_NODE,
                "sub-domain-a", "container-1");
        final RegistryOverlayImpl _registryOverlayImpl_B = startRegistryOverlay(PETALS_REGISTRY_NODE,
                "sub-domain-b", "container-2");
        try {
            _registryOverlayImpl_A.activateEndpoint(SERVICE_NAME, "endpoint-a", List.of(INTERFACE_NAME), null,
                    createServiceEndpointMock("container-1"), false);
            // Needed before setDynamicTopology, which would otherwise throw
            // DynamicTopologyNotLockedException.
            _registryOverlayImpl_A.lockDynamicTopology();
            _registryOverlayImpl_A.setDynamicTopology(new Topology());

            assertNull(_registryOverlayImpl_B.getEndpoint(SERVICE_NAME, "endpoint-a"));
            assertEquals(0,
                    _registryOverlayImpl_B.getInternalEndpointsForService(SERVICE_NAME, LinkType.STANDARD).length);
            assertEquals(0,
                    _registryOverlayImpl_B.getInternalEndpointsForInterface(INTERFACE_NAME, LinkType.STANDARD).length);
            // B's atomic reference has never been set, so it still holds null.
            assertNull(_registryOverlayImpl_B.getDynamicTopology());
        } finally {
            _registryOverlayImpl_A.stop();
            _registryOverlayImpl_B.stop();
        }
    }
}
