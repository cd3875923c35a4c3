/*
 * Immutable singly linked list node, with a static converter that builds a chain from a
 * java.util.List in the same order.
 */
package com.apptimize;

import java.util.List;

public class ListNode<E> {
    private final ListNode<E> next;
    private final E value;

    public ListNode(E value, ListNode<E> next) {
        this.value = value;
        this.next = next;
    }

    /**
     * Recurses once per element, so the recursion depth equals the list size. At pos == size it
     * returns null, so an empty list gives null rather than a node. For example, [a, b] gives
     * node(a, node(b, null)).
     */
    private static <E> ListNode<E> buildChain(List<E> list, int pos) {
        if (pos == list.size()) {
            return null;
        }
        return new ListNode<>(list.get(pos), buildChain(list, pos + 1));
    }

    public static <E> ListNode<E> fromList(List<E> list) {
        return buildChain(list, 0);
    }

    public E getValue() {
        return this.value;
    }

    public ListNode<E> getNext() {
        return this.next;
    }
}
