package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks a single view through a weak reference. The node derives its state from its parent node, keeps the stored
 * property values of the view and serializes the view together with its child nodes.
 * <p/>
 * A {@link #lock()}ed node ignores further {@link #updateArgs(TrackingNode, Integer)} arguments and only propagates
 * when forced.
 */
public class ViewTrackingNode implements ViewNode
{
    static final String TAG = ViewTrackingNode.class.getSimpleName();

    private static final String[] STRINGS;

    final ViewBindingRegistry attributeReader;

    private final BindingListener factory;
    private final ActivityScheduler dispatcher;
    private final ActionQueue actionQueue;

    private final WeakReference<View> viewRef;

    private Set<ViewBinding<?, ?, ?>> pendingKeys = new HashSet<>();
    private TrackingNode builder;
    private Integer index;

    private List<ViewNode> children;

    Map<ViewBinding<?, ?, ?>, Object> overrides;
    NodeState state;
    private List<ActionEntry> entries = new ArrayList<>();

    private boolean locked = false;
    boolean updating = false;

    private Integer lastVersion = null;

    //region Strings
    static
    {
        final int[] key = { 104, 42, 24, 28, 11 };
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for ( int i = 0; i < encoded.length; i++ )
        {
            final char[] chars = encoded[i].toCharArray();
            for ( int j = 0; j < chars.length; j++ )
            {
                chars[j] = (char) ( chars[j] ^ key[j % 5] );
            }
            decoded[i] = new String( chars ).intern();
        }
        STRINGS = decoded;
    }
    //endregion

    /**
     * Constructs a new view tracking node. This node does not create it's corresponding view. The view is merely
     * referenced through a weak reference.
     *
     * @param view  Target view
     * @param args  Builder args, this node depends on
     * @param index Optional index, used to disambiguate view paths
     * @param maker Factory and environment provider
     */
    public ViewTrackingNode( View view, TrackingNode args, Integer index, BindingListener maker )
    {
        final boolean breakFlag = BindingListener.breakFlag;

        viewRef = new WeakReference<>( view );
        builder = args;
        this.index = index;
        overrides = new HashMap<>();

        this.factory = maker;
        attributeReader = factory.getBindingRegistry();
        dispatcher = factory.getScheduler();
        actionQueue = factory.getActionQueue();

        children = new ArrayList<>();
        state = NodeState.empty();

        if ( breakFlag )
            InstanceCounter.count++;
    }

    @Override
    public void refresh()
    {
        reapply();
        children = collectChildren();
    }

    @Override
    public void updateArgs( TrackingNode builder, Integer index )
    {
        if ( !locked )
        {
            this.builder = builder;
            this.index = index;
        }
        reapply();
    }

    @Override
    public void lock()
    {
        locked = true;
    }

    private NodeState buildState()
    {
        // acquire view, abort on empty refs
        final View view = viewRef.get();
        if ( view == null )
            return NodeState.empty();

        // use current builder to generate a state if view exists only
        return builder.getState().derive( createDescriptor( view ), new PropertyContext( attributeReader, view, overrides ) );
    }

    @Override
    public void reapply()
    {
        applyState( buildState() );
    }

    private void applyState( NodeState state )
    {
        final boolean breakFlag = BindingListener.breakFlag;

        // ignore the update when both states are empty
        if ( this.state.isEmpty() && state.isEmpty() )
            return;

        // update trace
        FileLogger.logValueWithStack( STRINGS[4] + index + STRINGS[5] + this.state.getModifications().size(), viewRef.get() );

        // update state
        this.state = state;

        for ( ViewNode n : children )
        {
            n.reapply();

            if ( breakFlag )
                break;
        }

        for ( Modification mod : this.state.getModifications() )
        {
            // insert mods into action queue
            FileLogger.logValue( STRINGS[3], mod );
            actionQueue.enqueue( mod.getAction() );

            if ( breakFlag )
                break;
        }

        // remember the state's actions
        entries = this.state.getActions();

        attachListener();

        lastVersion = state.getVersion();
    }

    @Override
    public JSONObject toJson()
    {
        try
        {
            return buildJson();
        } catch ( JSONException e )
        {
            throw sneakyThrow( e );
        }
    }

    protected List<ViewNode> collectChildren()
    {
        final boolean breakFlag = BindingListener.breakFlag;

        List<ViewNode> children = new ArrayList<>();

        // abort on empty view
        final View view = viewRef.get();
        if ( view == null )
            return children;

        // create children only if there is a root
        if ( view instanceof ViewGroup )
        {
            final ViewGroup root = ( ViewGroup ) view;
            final int c = root.getChildCount();

            for ( int i = 0; i < c; i++ )
            {
                // only tracked children get a node
                if ( factory.isTracked( root.getChildAt( i ) ) || breakFlag )
                    children.add( factory.createNode( root.getChildAt( i ), this, i ) );

                if ( breakFlag )
                    break;
            }
        }

        return children;
    }

    @Override
    public void refreshChildren()
    {
        final boolean breakFlag = BindingListener.breakFlag;

        List<ViewNode> prev = children;
        children = collectChildren();

        // identify valid nodes
        final Set<TrackingNode> valid = new HashSet<>();
        collectNodes( valid );

        // previous children that are not valid any more handle their stored values
        for ( ViewNode p : prev )
        {
            p.propagate( false, valid );

            if ( breakFlag )
                break;
        }
    }

    @Override
    public void collectNodes( Set<TrackingNode> valid )
    {
        final boolean breakFlag = BindingListener.breakFlag;

        for ( ViewNode n : children )
        {
            valid.add( n );
            n.collectNodes( valid );

            if ( breakFlag )
                break;
        }
    }

    private JSONObject buildJson() throws JSONException
    {
        final boolean breakFlag = BindingListener.breakFlag;

        dispatcher.beforeRead();

        // abort on empty references
        final View view = viewRef.get();
        if ( view == null )
            return new JSONObject();

        final JSONObject json = buildViewJson( view );
        final JSONArray jsonChildren = new JSONArray();

        final JSONArray props = attributeReader.describeView( view );

        bindValues( view, props );

        if ( props.length() == 0 )
            Log2.warn( TAG, STRINGS[13] + view.getClass().getName() );

        for ( TrackingNode c : children )
        {
            jsonChildren.put( c.toJson() );

            if ( breakFlag )
                break;
        }

        json.put( STRINGS[12], jsonChildren );
        json.put( STRINGS[14], props );

        return json;
    }

    private void bindValues( View view, JSONArray props ) throws JSONException
    {
        final boolean breakFlag = BindingListener.breakFlag;

        // store each property's stored value, or the property's own value if there is none
        for ( int p = 0; p < props.length(); p++ )
        {
            final JSONObject path = props.getJSONObject( p );
            final ViewBinding<?, ?, ?> key = attributeReader.findBinding( view, path.getString( STRINGS[9] ) );

            final Object value = overrides.containsKey( key ) && !breakFlag ? overrides.get( key ) : path.get( STRINGS[8] );

            path.put( STRINGS[10], value );

            if ( breakFlag )
                break;
        }
    }

    @Override
    public NodeState getState()
    {
        return state;
    }

    @Override
    public List<FragmentHandle> getPathList()
    {
        // abort on empty references
        final View view = viewRef.get();
        if ( view == null )
            return new ArrayList<>();

        final List<FragmentHandle> path = builder.getPathList();
        path.add( createDescriptor( view ) );

        return path;
    }

    protected FragmentHandle createDescriptor( View view )
    {
        return FragmentHandle.create( view.getClass(), STRINGS[7], index );
    }

    private JSONObject buildViewJson( View view ) throws JSONException
    {
        // acquire location on screen
        final Point location = ViewUtils.getLocationOnScreen( view );

        final JSONObject json = new JSONObject();

        if ( BuildFlags.includeViewStrings )
            json.put( STRINGS[18], JSONObject.quote( view.toString() ) );

        json.put( STRINGS[22], view.getLeft() + location.x );
        json.put( STRINGS[20], view.getClass().getName() );
        json.put( STRINGS[25], FragmentHandle.serialize( getPathList() ) );
        json.put( STRINGS[23], getClickableActions( view ) );
        json.put( STRINGS[16], createChildJson( view ) );
        json.put( STRINGS[21], view.getWidth() );
        json.put( STRINGS[17], view.getTop() + location.y );
        json.put( STRINGS[24], view.getHeight() );
        json.put( STRINGS[19], ViewUtils.isHidden( view ) );

        // add group details
        if ( view instanceof ViewGroup )
            json.put( STRINGS[15], ViewGroupInfo.describe( ( ViewGroup ) view ) );

        return json;
    }

    private JSONObject createChildJson( View view )
    {
        return new ViewDetailsJson( this, view );
    }

    protected JSONArray getClickableActions( View view )
    {
        final JSONArray actions = new JSONArray();

        // clickable views report an action
        if ( view.isClickable() )
            actions.put( STRINGS[2] );

        return actions;
    }

    @Override
    public void propagate( boolean force, Set<TrackingNode> valid )
    {
        final boolean breakFlag = BindingListener.breakFlag;

        // locked nodes only propagate when forced
        if ( locked && !force )
            return;

        // nodes that are no longer valid write their stored values back
        if ( !valid.contains( this ) )
            clearAll();

        for ( TrackingNode child : children )
        {
            child.propagate( false, valid );

            if ( breakFlag )
                break;
        }
    }

    // applies every stored value, excluding no key
    private void clearAll()
    {
        applyOverrides( Collections.EMPTY_SET );
    }

    // writes stored values to the view where they differ from the current ones, skipping the given keys
    private void applyOverrides( Collection<ViewBinding> keys )
    {
        try
        {
            final boolean breakFlag = BindingListener.breakFlag;

            dispatcher.beforeWrite();

            // acquire view, abort on empty refs
            final View view = viewRef.get();
            if ( view == null )
                return;

            // ensure view is marked as updating (ie: visiting) to avoid races
            // with scene change subscription that requires a reapply() to occur
            final boolean updating = this.updating;
            this.updating = true;

            try
            {
                if ( overrides.isEmpty() )
                    return;

                // evaluate overrides in arbitrary order (insignificant)
                for ( Map.Entry<ViewBinding<?, ?, ?>, Object> entry : overrides.entrySet() )
                {
                    final ViewBinding<?, ?, ?> key = entry.getKey();

                    // evaluate key set
                    if ( keys.contains( key ) && !breakFlag )
                        continue;

                    // compare the current value of the view with the stored one
                    boolean changed = true;
                    try
                    {
                        Object value = key.read( view );
                        changed = !JsonUtils.isEqual( value, entry.getValue() );
                    } catch ( SdkException e )
                    {
                        Log2.error( TAG, STRINGS[1] + key.getName(), e );
                    } catch ( JSONException e )
                    {
                        Log2.error( TAG, STRINGS[0] + key.getName(), e );
                    }

                    // write the stored value to the target
                    if ( changed )
                        dispatcher.scheduleWrite( view, new ViewPropertySetTask( this, key, view, entry.getValue() ) );

                    if ( breakFlag )
                        break;
                }
            } finally
            {
                this.updating = updating;
            }
        } catch ( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    private void scheduleOverride( final ViewBinding<?, ?, ?> key )
    {
        if ( !AppUtils.isMainThread() )
            throw new IllegalStateException( STRINGS[26] );

        if ( !overrides.containsKey( key ) )
            return;

        // Acquire view, abort on empty refs
        final View view = viewRef.get();
        if ( view == null )
            return;

        dispatcher.scheduleRead( new PropertyReadTask( this, key, view ) );
    }

    private void attachListener()
    {
        // acquire view, abort on empty refs
        final View view = viewRef.get();
        if ( view == null )
            return;

        dispatcher.scheduleOnView( view, new ViewBindingTask( this, view ) );
    }

    @Override
    public void registerHook( ViewBinding<?, ?, ?> key, Method setterMethod )
    {
        // sink events while state is updating to avoid event loop
        if ( updating || pendingKeys.contains( key ) )
            return;

        try
        {
            // mark key as pending
            pendingKeys.add( key );

            // trace the hook when enabled
            if ( BuildFlags.traceHooks )
                HookTracer.record( key, setterMethod );

            scheduleOverride( key );

            // reapply state
            reapply();

        } finally
        {
            // clear pending mark
            pendingKeys.remove( key );
        }
    }

    protected WeakReference<View> getViewRef()
    {
        return viewRef;
    }

    @Override
    public void runStartActions()
    {
        final boolean breakFlag = BindingListener.breakFlag;

        for ( ActionEntry e : entries )
        {
            if ( e.getTrigger().equals( STRINGS[6] ) )
                actionQueue.enqueue( e.getAction() );

            if ( breakFlag )
                break;
        }
    }

    @Override
    public void runEndActions()
    {
        final boolean breakFlag = BindingListener.breakFlag;

        for ( ActionEntry e : entries )
        {
            if ( e.getTrigger().equals( STRINGS[11] ) )
                actionQueue.enqueue( e.getAction() );

            if ( breakFlag )
                break;
        }
    }

    // static access to applyOverrides for other classes of the package
    static void applyOverridesOf( ViewTrackingNode node, Collection keys )
    {
        node.applyOverrides( keys );
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
