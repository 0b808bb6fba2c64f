package org.ow2.petals.microkernel.registry.overlay;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;

import com.ebmwebsourcing.easycommons.lang.reflect.ReflectionHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.ow2.petals.microkernel.api.configuration.ConfigurationService;
import org.ow2.petals.microkernel.api.configuration.ContainerConfiguration;
import org.ow2.petals.microkernel.api.configuration.DomainConfiguration;
import org.ow2.petals.microkernel.api.configuration.SubDomainConfiguration;
import org.ow2.petals.microkernel.api.jbi.servicedesc.Location;
import org.ow2.petals.microkernel.api.jbi.servicedesc.PetalsServiceEndpoint;
import org.ow2.petals.registry.RegistryNode;

/**
 * Runs a registry node while the tests of a class run, and builds the configuration that each
 * registry overlay reads.
 */
public abstract class AbstractRegistryOverlayImplTest {

    /**
     * Static, so every test of a class shares it; each test picks a sub-domain name of its own so
     * its map, lock and topology stay apart from the others.
     */
    protected static final RegistryNode PETALS_REGISTRY_NODE = new RegistryNode("registry-tests",
            "registry-tests-password", "127.0.0.1", 15701);

    @BeforeClass
    public static void startRegistryNode() {
        PETALS_REGISTRY_NODE.start();
    }

    @AfterClass
    public static void stopRegistryNode() {
        PETALS_REGISTRY_NODE.stop();
    }

    /**
     * The domain name is fixed, so overlays built here differ in their object names only by
     * sub-domain.
     */
    protected static ConfigurationService createCfgServiceMock(final String groupName, final String password,
            final String host, final String port, final String subDomainName, final String containerName) {
        return createCfgServiceMock(createDomainConfiguration("unit-tests-domain"),
                createSubDomainConfiguration(groupName, password, host, port, subDomainName),
                createContainerConfiguration(containerName));
    }

    protected static ConfigurationService createCfgServiceMock(final DomainConfiguration domainConfiguration,
            final SubDomainConfiguration subDomainConfiguration, final ContainerConfiguration containerConfiguration) {
        // anyTimes lets start call each getter as often as it needs, including not at all.
        final ConfigurationService _configurationService = createMock(ConfigurationService.class);
        expect(_configurationService.getDomainConfiguration()).andReturn(domainConfiguration).anyTimes();
        expect(_configurationService.getSubDomainConfiguration()).andReturn(subDomainConfiguration).anyTimes();
        expect(_configurationService.getContainerConfiguration()).andReturn(containerConfiguration).anyTimes();
        // Switches the mock from recording expectations to answering them; without it the getters
        // would not return the values set above.
        replay(_configurationService);
        return _configurationService;
    }

    protected static DomainConfiguration createDomainConfiguration(final String domainName) {
        final DomainConfiguration _domainConfiguration = createMock(DomainConfiguration.class);
        expect(_domainConfiguration.getName()).andReturn(domainName).anyTimes();
        replay(_domainConfiguration);
        return _domainConfiguration;
    }

    protected static SubDomainConfiguration createSubDomainConfiguration(final String groupName,
            final String password, final String host, final String port, final String subDomainName) {
        final SubDomainConfiguration _subDomainConfiguration = createMock(SubDomainConfiguration.class);
        expect(_subDomainConfiguration.getName()).andReturn(subDomainName).anyTimes();
        expect(_subDomainConfiguration.getRegistryGroupName()).andReturn(groupName).anyTimes();
        expect(_subDomainConfiguration.getRegistryPassword()).andReturn(password).anyTimes();
        expect(_subDomainConfiguration.getRegistryHost()).andReturn(host).anyTimes();
        expect(_subDomainConfiguration.getRegistryPort()).andReturn(port).anyTimes();
        replay(_subDomainConfiguration);
        return _subDomainConfiguration;
    }

    protected static ContainerConfiguration createContainerConfiguration(final String containerName) {
        final ContainerConfiguration _containerConfiguration = createMock(ContainerConfiguration.class);
        expect(_containerConfiguration.getName()).andReturn(containerName).anyTimes();
        replay(_containerConfiguration);
        return _containerConfiguration;
    }

    /**
     * The field has to be set before start, because start begins by reading configurationService;
     * the port becomes a String because SubDomainConfiguration gives it that way.
     */
    protected static RegistryOverlayImpl startRegistryOverlay(final RegistryNode registryNode,
            final String subDomainName, final String containerName) throws ReflectiveOperationException {
        final RegistryOverlayImpl _registryOverlayImpl = new RegistryOverlayImpl();
        ReflectionHelper.setPrivateField(_registryOverlayImpl, "configurationService",
                createCfgServiceMock(registryNode.getGroupName(), registryNode.getPassword(), registryNode.getHost(),
                        String.valueOf(registryNode.getPort()), subDomainName, containerName));
        _registryOverlayImpl.start();
        return _registryOverlayImpl;
    }

    /**
     * Only getLocation is set up, which is all activateEndpoint calls on the endpoint; any other
     * call on this mock fails, as EasyMock rejects calls it was not told to expect.
     */
    protected static PetalsServiceEndpoint createServiceEndpointMock(final String containerName) {
        final Location _location = new Location();
        _location.setContainerName(containerName);
        final PetalsServiceEndpoint _endpoint = createMock(PetalsServiceEndpoint.class);
        expect(_endpoint.getLocation()).andReturn(_location).anyTimes();
        replay(_endpoint);
        return _endpoint;
    }
}
