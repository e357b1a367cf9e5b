/*
 * Phaser starts with one party held by the owner; await removes that party and blocks,
 * interruptibly, until every party added through register has deregistered or terminate forces
 * release.
 */
package com.torronix.maven.scan.extension.internal.lifecycle;

import java.util.concurrent.Phaser;

public class PhaserGate implements PhaseGate {

    private final Phaser phaser = new Phaser(1);

    @Override
    public void register() {
        phaser.register();
    }

    @Override
    public void deregister() {
        phaser.arriveAndDeregister();
    }

    @Override
    public void await() throws InterruptedException {
        phaser.awaitAdvanceInterruptibly(phaser.arriveAndDeregister());
    }

    @Override
    public void terminate() {
        phaser.forceTermination();
    }
}
