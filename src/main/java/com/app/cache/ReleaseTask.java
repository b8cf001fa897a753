/*
 * Runs the owner's releaseService wherever a Runnable is accepted.
 */
package com.app.cache;

final class ReleaseTask implements Runnable {
    
    private ControllerManager owner;
    
    ReleaseTask(ControllerManager owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.releaseService();
    }

}
