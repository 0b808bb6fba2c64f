package org.ow2.petals.microkernel.registry.overlay;

import static org.ow2.petals.microkernel.registry.overlay.AbstractRegistryOverlayImplTest.createServiceEndpointMock;
import static org.ow2.petals.microkernel.registry.overlay.AbstractRegistryOverlayImplTest.startRegistryOverlay;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.ow2.petals.jbi.descriptor.original.generated.LinkType;
import org.ow2.petals.microkernel.api.jbi.servicedesc.PetalsServiceEndpoint;
import org.ow2.petals.registry.RegistryNode;
import org.ow2.petals.topology.generated.Container;
import org.ow2.petals.topology.generated.Domain;
import org.ow2.petals.topology.generated.Subdomain;
import org.ow2.petals.topology.generated.Topology;

/**
 * Does the part of two containers of one sub-domain: each joins the registry node through its own
 * registry overlay, activates endpoints, looks them up, removes its own, and shares the dynamic
 * topology.
 */
public class RegistryOverlayExample {

    private static final String A_NAMESPACE = "urn:example";

    private static final QName ORDER_SERVICE = new QName(A_NAMESPACE, "order-service");

    private static final QName PAYMENT_SERVICE = new QName(A_NAMESPACE, "payment-service");

    private static final QName ORDERING_INTERFACE = new QName(A_NAMESPACE, "ordering");

    private static final QName PAYING_INTERFACE = new QName(A_NAMESPACE, "paying");

    public static void main(final String[] args) throws Exception {
        // Set before any Hazelcast instance is created so the node and clients print no log lines,
        // leaving only the output below.
        System.setProperty("hazelcast.logging.type", "none");
        final RegistryNode _registryNode = new RegistryNode("example", "example-password", "127.0.0.1", 15702);
        _registryNode.start();
        final RegistryOverlayImpl _registryOverlayImpl_1 = startRegistryOverlay(_registryNode,
                "example-sub-domain", "container-1");
        final RegistryOverlayImpl _registryOverlayImpl_2 = startRegistryOverlay(_registryNode,
                "example-sub-domain", "container-2");
        try {
            // payments-1 belongs to payment-service but also lists ordering, so it shows up in the
            // interface look-up and not in the service one.
            _registryOverlayImpl_1.activateEndpoint(ORDER_SERVICE, "orders-1", List.of(ORDERING_INTERFACE), null,
                    createServiceEndpointMock("container-1"), false);
            _registryOverlayImpl_1.activateEndpoint(PAYMENT_SERVICE, "payments-1",
                    List.of(PAYING_INTERFACE, ORDERING_INTERFACE), null, createServiceEndpointMock("container-1"),
                    false);
            _registryOverlayImpl_2.activateEndpoint(ORDER_SERVICE, "orders-2", List.of(ORDERING_INTERFACE), null,
                    createServiceEndpointMock("container-2"), false);
            // Marked external, so getEndpoint finds it but neither internal look-up returns it.
            _registryOverlayImpl_2.activateEndpoint(PAYMENT_SERVICE, "payments-external",
                    List.of(PAYING_INTERFACE), null, createServiceEndpointMock("container-2"), true);
            // Prints "[payments-external in container-2]", order-service gives orders-1 and
            // orders-2, and ordering gives orders-1, payments-1 and orders-2, in whatever order
            // the map yields them.
            printEndpoints("Seen from container-1 after activation", _registryOverlayImpl_1);

            // Removes orders-2 and payments-external, the two entries located in container-2;
            // entries of container-1 are kept.
            _registryOverlayImpl_2.removeAllLocalEndpoints();
            // Now getEndpoint gives null, which describe prints as "[none]", order-service gives
            // only orders-1, and ordering gives orders-1 and payments-1.
            printEndpoints("Seen from container-1 after container-2 removed its endpoints", _registryOverlayImpl_1);

            // One domain with one sub-domain listing both containers; the whole object goes into
            // the shared atomic reference.
            final Topology _topology = new Topology();
            final Domain _domain = new Domain();
            _domain.setName("example-domain");
            _domain.setDescription("Two containers sharing one registry node");
            final Subdomain _subdomain = new Subdomain();
            _subdomain.setName("example-sub-domain");
            for (final String _containerName : Arrays.asList("container-1", "container-2")) {
                final Container _container = new Container();
                _container.setName(_containerName);
                _subdomain.getContainer().add(_container);
            }
            _domain.getSubDomain().add(_subdomain);
            _topology.setDomain(_domain);
            // Prints true, since no other thread or client holds the lock at this point.
            System.out.println(
                    "container-1 locked the dynamic topology: " + _registryOverlayImpl_1.lockDynamicTopology());
            // Allowed only because the main thread holds the lock; without it this throws
            // DynamicTopologyNotLockedException.
            _registryOverlayImpl_1.setDynamicTopology(_topology);
            // container-2 reads without taking the lock and prints "example-domain (Two containers
            // sharing one registry node), containers [container-1, container-2]".
            final Domain _readDomain = _registryOverlayImpl_2.getDynamicTopology().getDomain();
            System.out.println("Topology read by container-2: domain " + _readDomain.getName() + " ("
                    + _readDomain.getDescription() + "), containers " + _readDomain.getSubDomain().get(0)
                            .getContainer().stream().map(Container::getName).collect(Collectors.toList()));
            // The main thread took the lock above, so the owner check passes.
            _registryOverlayImpl_1.unlockDynamicTopology();
            System.out.println("container-1 unlocked the dynamic topology");
        } finally {
            // The clients are stopped while the node they connect to is still up.
            _registryOverlayImpl_1.stop();
            _registryOverlayImpl_2.stop();
            _registryNode.stop();
        }
    }

    /**
     * Uses STANDARD because SOFT would make both internal look-ups empty whatever is registered.
     */
    private static void printEndpoints(final String title, final RegistryOverlayImpl registryOverlayImpl) {
        System.out.println(title + ":");
        System.out.println("  endpoint payments-external of payment-service: "
                + describe(registryOverlayImpl.getEndpoint(PAYMENT_SERVICE, "payments-external")));
        System.out.println("  internal endpoints of order-service: "
                + describe(registryOverlayImpl.getInternalEndpointsForService(ORDER_SERVICE, LinkType.STANDARD)));
        System.out.println("  internal endpoints implementing ordering: " + describe(
                registryOverlayImpl.getInternalEndpointsForInterface(ORDERING_INTERFACE, LinkType.STANDARD)));
    }

    private static String describe(final PetalsServiceEndpoint... endpoints) {
        // A single endpoint is passed as a one-element array, so a null from getEndpoint prints
        // "[none]", while an empty array prints "[]".
        return Arrays.stream(endpoints).map(_endpoint -> _endpoint == null ? "none"
                : _endpoint.getEndpointName() + " in " + _endpoint.getLocation().getContainerName())
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
