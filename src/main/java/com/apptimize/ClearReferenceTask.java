/*
 * Sets the holder's reference to null when run.
 */
package com.apptimize;

class ClearReferenceTask extends BaseRunnable {

    final ReferenceHolder holder;

    ClearReferenceTask(ReferenceHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        synchronized(this) {
            holder.reference = null;
        }
    }
}
