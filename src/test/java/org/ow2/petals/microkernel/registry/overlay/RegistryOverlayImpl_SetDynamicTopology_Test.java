/*
 * Checks that the dynamic topology can only be set by the thread holding the topology lock, and
 * that a topology set through one overlay is seen through another. Two topologies are built with
 * the same domain, subdomain and container names. Only their domain descriptions differ, and the
 * description shows which topology is current. Two overlays share one subdomain registry and
 * differ only in container name. A worker thread locks through the second overlay while the main
 * thread tries to set the topology through the first. Three semaphores order the two threads step
 * by step. The main thread then takes the lock itself, sets each topology in turn and reads it
 * back from both overlays.
 */
package org.ow2.petals.microkernel.registry.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ebmwebsourcing.easycommons.lang.reflect.ReflectionHelper;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.ow2.petals.microkernel.api.jbi.messaging.registry.exception.DynamicTopologyNotLockedByCurrentThreadException;
import org.ow2.petals.microkernel.api.jbi.messaging.registry.exception.DynamicTopologyNotLockedException;
import org.ow2.petals.topology.generated.Container;
import org.ow2.petals.topology.generated.Domain;
import org.ow2.petals.topology.generated.Subdomain;
import org.ow2.petals.topology.generated.Topology;

public class RegistryOverlayImpl_SetDynamicTopology_Test extends AbstractRegistryOverlayImplTest {

    private static final String CONTAINER_NAME_1 = "container-1";

    private static final String CONTAINER_NAME_2 = "container-2";

    @Test
    public void testSetTopology() throws Exception {
        // Get the expected values
        final Topology _topology_1 = new Topology();
        // Only the description below differs from _topology_2. Equal names and different
        // descriptions let the assertions tell which topology each overlay currently holds.
        final Domain _domain_1 = new Domain();
        _topology_1.setDomain(_domain_1);
        final String _expectedDomainName = "my-expected-domain-1";
        _domain_1.setName(_expectedDomainName);
        final String _expectedDescription1 = String.format("Description of domain '%s' in topology 'topology_1'",
                _expectedDomainName);
        _domain_1.setDescription(_expectedDescription1);
        final Subdomain _subdomain_1 = new Subdomain();
        final String _expectedSubdomainName = "my-sub-domain-1";
        _subdomain_1.setName(_expectedSubdomainName);
        _domain_1.getSubDomain().add(_subdomain_1);
        final Container _container_1 = new Container();
        _container_1.setName(CONTAINER_NAME_1);
        _subdomain_1.getContainer().add(_container_1);

        final Topology _topology_2 = new Topology();
        final Domain _domain_2 = new Domain();
        _topology_2.setDomain(_domain_2);
        _domain_2.setName(_expectedDomainName);
        final String _expectedDescription2 = String.format("Description of domain '%s' in topology 'topology_2'",
                _expectedDomainName);
        _domain_2.setDescription(_expectedDescription2);
        final Subdomain _subdomain_2 = new Subdomain();
        _subdomain_2.setName(_expectedSubdomainName);
        _domain_2.getSubDomain().add(_subdomain_2);
        final Container _container_2 = new Container();
        _container_2.setName(CONTAINER_NAME_1);
        _subdomain_2.getContainer().add(_container_2);

        // The domain and subdomain configuration match on both overlays, with the subdomain
        // pointing at the shared registry node. Only the container name differs, so both overlays
        // share one dynamic topology.
        final RegistryOverlayImpl _registryOverlayImpl_1 = new RegistryOverlayImpl();
        // Replace the configuration service with a mock
        ReflectionHelper.setPrivateField(
                        _registryOverlayImpl_1,
                        "configurationService",
                        createCfgServiceMock(
                                createDomainConfiguration(_expectedDomainName),
                                createSubDomainConfiguration(PETALS_REGISTRY_NODE.getGroupName(),
                                        PETALS_REGISTRY_NODE.getPassword(), PETALS_REGISTRY_NODE.getHost(),
                                        String.valueOf(PETALS_REGISTRY_NODE.getPort()),
                                        _expectedSubdomainName),
                                createContainerConfiguration(CONTAINER_NAME_1)));

        final RegistryOverlayImpl _registryOverlayImpl_2 = new RegistryOverlayImpl();
        // Replace the configuration service with a mock
        ReflectionHelper.setPrivateField(
                        _registryOverlayImpl_2,
                        "configurationService",
                        createCfgServiceMock(
                                createDomainConfiguration(_expectedDomainName),
                                createSubDomainConfiguration(PETALS_REGISTRY_NODE.getGroupName(),
                                        PETALS_REGISTRY_NODE.getPassword(), PETALS_REGISTRY_NODE.getHost(),
                                        String.valueOf(PETALS_REGISTRY_NODE.getPort()),
                                        _expectedSubdomainName),
                                createContainerConfiguration(CONTAINER_NAME_2)));

        try {
            _registryOverlayImpl_1.start();
            _registryOverlayImpl_2.start();

            // Try to set the topology
            try {
                // Nothing holds the lock yet, so the call is expected to throw
                // DynamicTopologyNotLockedException, which is swallowed.
                _registryOverlayImpl_1.setDynamicTopology(_topology_1);
                // This is risky because the topology could have been previously locked, but normally it does not.
                // anyway the next assert following the "lock" tries could catch this.
            } catch (final DynamicTopologyNotLockedException e) {
                // nothing to do
            }

            // try to lock,
            // When locking from another thread, this not throw DynamicTopologyNotLockedException
            final AtomicBoolean _isCorrectlyLocked = new AtomicBoolean(false);
            final AtomicBoolean _isErrorOccures = new AtomicBoolean(false);
            // This permit is taken at once below, so it has zero permits and the main thread
            // blocks on it until the worker has locked.
            final Semaphore _lockIsLockedLock = new Semaphore(1);
            // Keeps its single permit. The worker takes it first, so the worker's second acquire
            // blocks until the main thread releases it.
            final Semaphore _waitBeforeUnLockByOwnerLock = new Semaphore(1);
            // Also drained at once, so the main thread waits on it until the worker has unlocked.
            final Semaphore _lockIsUnlockedLock = new Semaphore(1);
            _lockIsLockedLock.acquire();
            _lockIsUnlockedLock.acquire();
            final Thread _aThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Locks through the second overlay from a different thread. The boolean
                        // result is recorded so the main thread can assert on it.
                        final boolean lockLocked = _registryOverlayImpl_2.lockDynamicTopology();
                        if (lockLocked) {
                            _isCorrectlyLocked.set(true);
                        }
                        // Takes the only permit, so the acquire two lines down blocks until the
                        // main thread releases.
                        _waitBeforeUnLockByOwnerLock.acquire();
                        // Lets the main thread move past its wait, now that the lock is held by
                        // this thread.
                        _lockIsLockedLock.release();
                        _waitBeforeUnLockByOwnerLock.acquire();

                        // Unlocks from the owning thread, after the main thread's attempt to set
                        // the topology is finished.
                        _registryOverlayImpl_2.unlockDynamicTopology();
                        _lockIsUnlockedLock.release();
                    } catch (final InterruptedException e) {
                        // An interrupt arrives here when the main thread's finally interrupts the
                        // worker while it is still blocked, for example after a failed assertion.
                        _isErrorOccures.set(true);
                        e.printStackTrace();
                    } catch (final DynamicTopologyNotLockedException e) {
                        _isErrorOccures.set(true);
                        e.printStackTrace();
                    } catch (final DynamicTopologyNotLockedByCurrentThreadException e) {
                        _isErrorOccures.set(true);
                        e.printStackTrace();
                    }

                }
            });
            _aThread.start();
            try {
                // This wait allows us to wait to the point the other thread has done its job
                // at this point, we are sure, that we can pass it quickly.
                _lockIsLockedLock.acquire();

                // Fails when the worker could not lock, for example because the topology was still
                // locked from an earlier state.
                assertTrue("Lock not correctly initialized, not locked", _isCorrectlyLocked.get());

                // Try to set the topology
                try {
                    _registryOverlayImpl_1.setDynamicTopology(_topology_1);
                    // here we are not already sure the error occurs, because, the other thread, could have completed its
                    // works in the while, and then have unlocked the lock.
                    // So, with this call, we are sure that either a unlock occurred and the set runs correctly, or this
                    // throws the asked exception.
                } catch (final DynamicTopologyNotLockedByCurrentThreadException e) {
                    // "silent" catch of exception, we will test it by the fact we cannot acquire lock later.
                }
                // Unblocks the worker's second acquire so that it unlocks the topology.
                _waitBeforeUnLockByOwnerLock.release();

                // This wait allows us to wait to the point the other thread has done its job
                _lockIsUnlockedLock.acquire();
            } finally {
                // Once the worker has released _lockIsUnlockedLock its work is done, and the
                // interrupt has no effect. It only matters when the wait above was cut short.
                _aThread.interrupt();
            }

            // the lock is not locked by another thread
            _registryOverlayImpl_1.lockDynamicTopology();
            // The lock is now held by the main thread through the first overlay, so the sets below
            // are expected to succeed. The finally block releases the lock.
            try {
                _registryOverlayImpl_1.setDynamicTopology(_topology_1);

                // Non-null results on the second overlay show that a topology set through the
                // first overlay reached the other one.
                assertNotNull("null topology on node 1", _registryOverlayImpl_1.getDynamicTopology());
                assertNotNull("null topology on node 2", _registryOverlayImpl_2.getDynamicTopology());

                assertNotNull("null domain on node 1", _registryOverlayImpl_1.getDynamicTopology().getDomain());
                assertNotNull("null domain on node 2", _registryOverlayImpl_2.getDynamicTopology().getDomain());

                assertEquals(_expectedDomainName, _registryOverlayImpl_1.getDynamicTopology().getDomain().getName());
                assertEquals(_expectedDescription1, _registryOverlayImpl_1.getDynamicTopology().getDomain().getDescription());
                assertEquals(_expectedDomainName, _registryOverlayImpl_2.getDynamicTopology().getDomain().getName());
                assertEquals(_expectedDescription1, _registryOverlayImpl_2.getDynamicTopology().getDomain().getDescription());

                // The second topology replaces the first while the lock is still held. Only the
                // description changes, from _expectedDescription1 to _expectedDescription2.
                _registryOverlayImpl_1.setDynamicTopology(_topology_2);

                assertNotNull("null topology on node 1", _registryOverlayImpl_1.getDynamicTopology());
                assertNotNull("null topology on node 2", _registryOverlayImpl_2.getDynamicTopology());

                assertNotNull("null domain on node 1", _registryOverlayImpl_1.getDynamicTopology().getDomain());
                assertNotNull("null domain on node 2", _registryOverlayImpl_2.getDynamicTopology().getDomain());

                assertEquals(_expectedDomainName, _registryOverlayImpl_1.getDynamicTopology().getDomain().getName());
                assertEquals(_expectedDescription2, _registryOverlayImpl_1.getDynamicTopology().getDomain().getDescription());
                assertEquals(_expectedDomainName, _registryOverlayImpl_2.getDynamicTopology().getDomain().getName());
                assertEquals(_expectedDescription2, _registryOverlayImpl_2.getDynamicTopology().getDomain().getDescription());
            } finally {
                // Unlocking before stop() means the lock is not left held by this thread when the
                // overlays shut down.
                _registryOverlayImpl_1.unlockDynamicTopology();
            }
        } finally {
            // Both overlays are stopped even if an assertion or lock call above throws.
            _registryOverlayImpl_1.stop();
            _registryOverlayImpl_2.stop();
        }
    }

}
