package com.apptimize;

import java.util.TreeSet;

/**
 * A {@link TreeSet} initially holding the id of the given holder.
 */
class SingleIdSet extends TreeSet {
    final IdHolder idHolder;

    SingleIdSet(IdHolder idHolder) {
        super();
        this.idHolder = idHolder;
        add(idHolder.getId());
    }
}
