/*
 * Registers one DataSetObserver with the current adapter, and each data change calls update, which
 * rebuilds the children through refreshChildren. watch switches adapters by releasing the old
 * registration first, and release unregisters it and forgets the adapter.
 */
package com.apptimize;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.Adapter;

/**
 * Tracking node of an AdapterView: its children are rebuilt whenever the bound adapter's data changes.
 */
class AdapterViewNode extends ViewTrackingNode {
    private Adapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            update();
        }
    };

    AdapterViewNode(View view, TrackingNode parent, Integer index, BindingListener maker) {
        super(view, parent, index, maker);
    }

    void update() {
        refreshChildren();
    }

    void watch(Adapter adapter) {
        // Returning on the same adapter keeps the observer from being registered twice.
        if (adapter == this.adapter) {
            return;
        }
        // Unregisters from the previous adapter before switching, so only one adapter at a time
        // notifies this node.
        release();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
    }

    void release() {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = null;
    }
}
