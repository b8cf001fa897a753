/*
 * Runs the owner's resumeService wherever a Runnable is accepted.
 */
package com.app.cache;

final class ResumeTask implements Runnable {
    private ControllerManager owner;
    
    ResumeTask(ControllerManager owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.resumeService();
    }
}
