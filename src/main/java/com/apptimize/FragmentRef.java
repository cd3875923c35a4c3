/*
 * Lets fragments serve as map keys without keeping them alive.
 */
package com.apptimize;

import java.lang.ref.WeakReference;

/**
 * A framework or support fragment, held weakly; equal for the same fragment instance.
 */
final class FragmentRef {
    private final WeakReference<Object> fragment;
    private final int hash;

    FragmentRef(Object fragment) {
        this.fragment = new WeakReference<>(fragment);
        // The identity hash is taken once, so the key's hash stays stable after the fragment is
        // collected.
        this.hash = System.identityHashCode(fragment);
    }

    Object getFragment() {
        return fragment.get();
    }

    @Override
    public boolean equals(Object o) {
        // Two refs whose fragments were both collected compare equal when their stored hashes
        // match, since both read null.
        return o instanceof FragmentRef && ((FragmentRef) o).hash == hash && ((FragmentRef) o).getFragment() == getFragment();
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
