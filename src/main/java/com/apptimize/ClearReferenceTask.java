package com.apptimize;

class ClearReferenceTask extends BaseRunnable {

    final ReferenceHolder holder;

    ClearReferenceTask(ReferenceHolder l) {
        holder = l;
    }

    @Override
    public void run() {
        synchronized(this) {
            holder.reference = null;
        }
    }
}
