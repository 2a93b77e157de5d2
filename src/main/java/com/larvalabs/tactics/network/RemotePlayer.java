/*
 * Marks a network opponent as a non-user player and keeps its network name beside the inherited
 * name, money and discount.
 */
package com.larvalabs.tactics.network;

import com.larvalabs.tactics.Player;

/**
 * A player that is controlled by a remote host.
 */
public class RemotePlayer extends Player {
    private String networkName;

    public RemotePlayer(String name, int money, int discount, String networkName) {
        super(name, money, discount);
        this.networkName = networkName;
    }

    public boolean isUser() {
        return false;
    }

    public String getNetworkName() {
        return networkName;
    }
}
