package org.ow2.petals.registry;

import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

/**
 * Stand-in for the registry server: one embedded Hazelcast member, listening on a host and port
 * only, that the registry overlays join as clients.
 */
public class RegistryNode {

    private final String groupName;

    private final String password;

    private final String host;

    private final int port;

    private HazelcastInstance member;

    public RegistryNode(final String groupName, final String password, final String host, final int port) {
        this.groupName = groupName;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    public void start() {
        final Config _config = new Config();
        _config.setGroupConfig(new GroupConfig(this.groupName, this.password));
        _config.setProperty("hazelcast.phone.home.enabled", "false");
        _config.setProperty("hazelcast.socket.bind.any", "false");
        _config.setProperty("hazelcast.local.localAddress", this.host);
        _config.getNetworkConfig().setPort(this.port).setPortAutoIncrement(false);
        _config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        this.member = Hazelcast.newHazelcastInstance(_config);
    }

    public void stop() {
        this.member.shutdown();
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getPassword() {
        return this.password;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }
}
