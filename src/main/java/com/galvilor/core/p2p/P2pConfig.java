/*
 * Holds one player interactor, set at construction and never replaced; a null is returned exactly
 * as given.
 */
package com.galvilor.core.p2p;

public class P2pConfig {

    private final PlayerInteractor playerInteractor;

    public P2pConfig(PlayerInteractor playerInteractor) {
        this.playerInteractor = playerInteractor;
    }

    public PlayerInteractor getPlayerInteractor() {
        return playerInteractor;
    }
}
