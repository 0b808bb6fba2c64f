/*
 * Keeps one container's view of an endpoint registry held on a Hazelcast node shared by the
 * containers of a sub-domain. start connects a client with the sub-domain's group, password, host
 * and port, then binds three distributed objects whose names share a "domain/sub-domain/" prefix:
 * a map of endpoints keyed by "service/endpoint", a lock, and an atomic reference holding the
 * dynamic topology. Every other method uses the fields that start sets, so start has to run first,
 * and stop ends the client. Look-ups filter the whole map, and the topology can be written or
 * unlocked only by the thread that holds the lock.
 */
package org.ow2.petals.microkernel.registry.overlay;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicReference;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.namespace.QName;

import org.ow2.petals.jbi.descriptor.original.generated.LinkType;
import org.ow2.petals.microkernel.api.configuration.ConfigurationService;
import org.ow2.petals.microkernel.api.configuration.SubDomainConfiguration;
import org.ow2.petals.microkernel.api.jbi.messaging.registry.exception.DynamicTopologyNotLockedByCurrentThreadException;
import org.ow2.petals.microkernel.api.jbi.messaging.registry.exception.DynamicTopologyNotLockedException;
import org.ow2.petals.microkernel.api.jbi.servicedesc.Location;
import org.ow2.petals.microkernel.api.jbi.servicedesc.PetalsServiceEndpoint;
import org.ow2.petals.topology.generated.Topology;
import org.w3c.dom.Document;

/**
 * The endpoint registry of a container. It joins the registry node shared by the containers of its
 * sub-domain, where the endpoints of every container and the dynamic topology are kept.
 */
public class RegistryOverlayImpl {

    /**
     * Not assigned anywhere in this class, so it must be set from outside before start is called;
     * the tests set it by reflection.
     */
    private ConfigurationService configurationService;

    private HazelcastInstance registryClient;

    /**
     * Compared with each endpoint's location in removeAllLocalEndpoints to tell which entries this
     * container put there.
     */
    private String containerName;

    /**
     * Shared by every overlay of the same domain and sub-domain; an activation with an existing
     * service and endpoint name replaces the earlier entry, whichever container made it.
     */
    private IMap<String, RegisteredEndpoint> endpoints;

    /**
     * Ownership of this lock is per thread, so the thread that takes it must also be the one that
     * sets the topology and unlocks.
     */
    private ILock dynamicTopologyLock;

    private IAtomicReference<Topology> dynamicTopology;

    public void start() {
        final SubDomainConfiguration _subDomainConfiguration = this.configurationService
                .getSubDomainConfiguration();
        final ClientConfig _clientConfig = new ClientConfig();
        _clientConfig.setGroupConfig(new GroupConfig(_subDomainConfiguration.getRegistryGroupName(),
                _subDomainConfiguration.getRegistryPassword()));
        _clientConfig.getNetworkConfig().addAddress(
                _subDomainConfiguration.getRegistryHost() + ":" + _subDomainConfiguration.getRegistryPort());
        this.registryClient = HazelcastClient.newHazelcastClient(_clientConfig);

        // With domain "unit-tests-domain" and sub-domain "lock-owner" the map is named
        // "unit-tests-domain/lock-owner/endpoints", so two sub-domains on one node get separate
        // objects.
        final String _namePrefix = this.configurationService.getDomainConfiguration().getName() + "/"
                + _subDomainConfiguration.getName() + "/";
        this.containerName = this.configurationService.getContainerConfiguration().getName();
        this.endpoints = this.registryClient.getMap(_namePrefix + "endpoints");
        this.dynamicTopologyLock = this.registryClient.getLock(_namePrefix + "dynamic-topology-lock");
        this.dynamicTopology = this.registryClient.getAtomicReference(_namePrefix + "dynamic-topology");
    }

    /**
     * Entries this container put in the map stay on the node after the client ends; callers that
     * want them gone call removeAllLocalEndpoints first.
     */
    public void stop() {
        this.registryClient.shutdown();
    }

    /**
     * Only the names, a copy of the interface list, the endpoint's location and the external flag
     * are stored, so look-ups return the stored RegisteredEndpoint rather than the endpoint passed
     * here.
     */
    public void activateEndpoint(final QName serviceName, final String endpointName,
            final List<QName> interfaceNames, final Document description, final PetalsServiceEndpoint endpoint,
            final boolean external) {
        this.endpoints.put(key(serviceName, endpointName), new RegisteredEndpoint(serviceName, endpointName,
                interfaceNames, endpoint.getLocation(), external));
    }

    /**
     * Gives null when no entry exists under the key, and does not look at the external flag.
     */
    public PetalsServiceEndpoint getEndpoint(final QName serviceName, final String endpointName) {
        return this.endpoints.get(key(serviceName, endpointName));
    }

    public PetalsServiceEndpoint[] getInternalEndpointsForService(final QName serviceName, final LinkType linkType) {
        return this.getInternalEndpoints(linkType, _endpoint -> _endpoint.serviceName.equals(serviceName));
    }

    /**
     * Matches on membership in the interface list, so an endpoint declared with [paying, ordering]
     * is found for ordering whatever its service.
     */
    public PetalsServiceEndpoint[] getInternalEndpointsForInterface(final QName interfaceName,
            final LinkType linkType) {
        return this.getInternalEndpoints(linkType, _endpoint -> _endpoint.interfaceNames.contains(interfaceName));
    }

    /**
     * Hazelcast's entrySet is a copy, not a view of the map, so removing entries inside the loop
     * does not disturb it; entries whose location has a null container name never match.
     */
    public void removeAllLocalEndpoints() {
        for (final Map.Entry<String, RegisteredEndpoint> _entry : this.endpoints.entrySet()) {
            if (this.containerName.equals(_entry.getValue().location.getContainerName())) {
                this.endpoints.remove(_entry.getKey());
            }
        }
    }

    /**
     * Returns at once: false when another thread or client holds the lock; the lock is reentrant,
     * so a thread that takes it twice must unlock twice.
     */
    public boolean lockDynamicTopology() {
        return this.dynamicTopologyLock.tryLock();
    }

    public void unlockDynamicTopology() throws DynamicTopologyNotLockedException,
            DynamicTopologyNotLockedByCurrentThreadException {
        // Runs first so a caller without the lock gets one of the two checked exceptions instead
        // of reaching the lock's own unlock.
        this.checkDynamicTopologyLockedByCurrentThread();
        this.dynamicTopologyLock.unlock();
    }

    public void setDynamicTopology(final Topology topology) throws DynamicTopologyNotLockedException,
            DynamicTopologyNotLockedByCurrentThreadException {
        this.checkDynamicTopologyLockedByCurrentThread();
        this.dynamicTopology.set(topology);
    }

    /**
     * Needs no lock, so any container can read; gives null until some holder of the lock has set a
     * topology.
     */
    public Topology getDynamicTopology() {
        return this.dynamicTopology.get();
    }

    private void checkDynamicTopologyLockedByCurrentThread() throws DynamicTopologyNotLockedException,
            DynamicTopologyNotLockedByCurrentThreadException {
        // The not-locked case is tested before the owner, so a free lock always gives
        // DynamicTopologyNotLockedException.
        if (!this.dynamicTopologyLock.isLocked()) {
            throw new DynamicTopologyNotLockedException();
        }
        if (!this.dynamicTopologyLock.isLockedByCurrentThread()) {
            throw new DynamicTopologyNotLockedByCurrentThreadException();
        }
    }

    private PetalsServiceEndpoint[] getInternalEndpoints(final LinkType linkType,
            final Predicate<RegisteredEndpoint> filter) {
        // SOFT returns an empty array before the map is read at all.
        if (linkType == LinkType.SOFT) {
            return new PetalsServiceEndpoint[0];
        }
        // Streams every value of the sub-domain's map, so the cost grows with the number of
        // endpoints of all its containers.
        return this.endpoints.values().stream().filter(_endpoint -> !_endpoint.external && filter.test(_endpoint))
                .toArray(PetalsServiceEndpoint[]::new);
    }

    private static String key(final QName serviceName, final String endpointName) {
        // QName's string form puts the namespace in braces, so ORDER_SERVICE with "orders-1" gives
        // "{urn:example}order-service/orders-1".
        return serviceName + "/" + endpointName;
    }

    /**
     * An endpoint as the registry node keeps it.
     */
    private static class RegisteredEndpoint implements PetalsServiceEndpoint {

        private static final long serialVersionUID = 1L;

        private final QName serviceName;

        private final String endpointName;

        private final List<QName> interfaceNames;

        private final Location location;

        private final boolean external;

        RegisteredEndpoint(final QName serviceName, final String endpointName, final List<QName> interfaceNames,
                final Location location, final boolean external) {
            this.serviceName = serviceName;
            this.endpointName = endpointName;
            // The copy detaches the record from the caller's list, so later changes to that list
            // do not reach the stored entry.
            this.interfaceNames = new ArrayList<>(interfaceNames);
            this.location = location;
            this.external = external;
        }

        @Override
        public QName getServiceName() {
            return this.serviceName;
        }

        @Override
        public String getEndpointName() {
            return this.endpointName;
        }

        @Override
        public Location getLocation() {
            return this.location;
        }
    }
}
