package com.apptimize;

import java.util.Stack;

/**
 * A stack of states on top of a base state. Elements of the tracked type push a state created from them by
 * {@link #createSnapshot(Object)} and pop it again.
 */
public abstract class ViewStateStack<V, S>
{
    private Class<V> type;
    private Stack<S> stack = new Stack<>();

    public static boolean debugEnabled = false;

    /**
     * Instantiates a new view state stack.
     *
     * @param type The type of tracked elements
     * @param base The base state
     */
    public ViewStateStack( Class<V> type, S base )
    {
        this.type = type;
        stack.push( base );
    }

    protected abstract S createSnapshot( V v );

    /**
     * Push a state created from the element, if it is of the tracked type
     *
     * @param view The element to create the state from
     */
    public void push( TrackedElement view )
    {
        if ( type.isInstance( view ) )
        {
            // Create snapshot from the input view
            S snapshot = createSnapshot( type.cast( view ) );

            // Push snapshot onto the stack
            stack.push( snapshot );
        }
    }

    /**
     * Get the current state
     *
     * @return The state on top of the stack
     */
    public S peek()
    {
        return stack.peek();
    }

    /**
     * Pop the top state, if the element is of the tracked type
     *
     * @param view The element whose state is popped
     */
    public void pop( TrackedElement view )
    {
        if ( type.isInstance( view ) )
        {
            stack.pop();
        }
    }
}
