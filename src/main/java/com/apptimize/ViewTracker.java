package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker
{
    public static boolean enabled;
    final ActivityScheduler handler;
    private final TrackerFinder trackerFinder;
    private ViewBindingRegistry jsonSerializer;
    final BindingListener jsonBuilder;
    private final TrackerMap<Activity> activityTrackers = new TrackerMap(true);
    final TrackerMap<Object> objectTrackers = new TrackerMap(true);
    TrackerMap<FragmentRef> fragmentTrackers = new TrackerMap(false);
    final Map<Object, Boolean> knownObjects = new WeakHashMap();
    ViewFilter viewPredicate = ViewFilter.defaultFilter();
    final boolean requireVisibility;
    final ReportManager sessionTracker;
    final ExperimentController eventSink;
    private LifecycleListenerHolder lifecycleListenerHolder;
    private ConnectionEventForwarder sharedListener;
    EventBatchQueue pendingCallbacks;
    static final String logTag = ViewTracker.class.getSimpleName();
    private static final String[] strings = strings();

    private static void registerModules(ViewBindingRegistry paramViewBindingRegistry, EventBatchQueue paramEventBatchQueue)
    {
        Resources resources = paramEventBatchQueue.getResources();
        ResourceBinder.register(paramViewBindingRegistry, resources);
        ThemeBinder.register(paramViewBindingRegistry, resources, paramEventBatchQueue);
        TextBinder.register(paramViewBindingRegistry);
        ImageBinder.register(paramViewBindingRegistry);
        ColorBinder.register(paramViewBindingRegistry);
        LayoutBinder.register(paramViewBindingRegistry);
        AutoCompleteBinder.register(paramViewBindingRegistry);
        VisibilityBinder.register(paramViewBindingRegistry);
        ButtonBinder.register(paramViewBindingRegistry);
        ListBinder.register(paramViewBindingRegistry);
        ScrollBinder.register(paramViewBindingRegistry);
        MenuBinder.register(paramViewBindingRegistry, paramEventBatchQueue);
    }

    public ViewTracker(ClassLoader paramClassLoader, ListenerHub paramListenerHub, EventReporter paramEventReporter, AppContext paramAppContext, ExperimentController paramExperimentManager2, ActivityScheduler paramActivityScheduler, EventBatchQueue paramEventBatchQueue, boolean paramBoolean)
    {
        boolean bool = enabled;
        this.handler = paramActivityScheduler;
        this.pendingCallbacks = paramEventBatchQueue;
        this.eventSink = paramExperimentManager2;
        this.lifecycleListenerHolder = new LifecycleListenerHolder(paramActivityScheduler, paramAppContext);
        this.lifecycleListenerHolder.addListener(new LifecycleHandler(this, null));
        this.jsonSerializer = new ViewBindingRegistry();
        this.trackerFinder = new TrackerFinder(this);
        this.jsonBuilder = new BindingListener(paramClassLoader, this.jsonSerializer, paramActivityScheduler, this.trackerFinder, paramAppContext);
        this.requireVisibility = paramBoolean;
        this.jsonSerializer.setListener(this.jsonBuilder);
        registerModules(this.jsonSerializer, paramEventBatchQueue);
        this.sessionTracker = new ReportManager(this, paramEventReporter, paramAppContext.getConfig(), paramActivityScheduler);
        if (paramListenerHub != null)
            paramListenerHub.addListener(new SessionListener(this, null));
        if (paramEventReporter != null)
            paramEventReporter.setHandler(getListener());
        paramEventBatchQueue.addListener(this.sessionTracker);
        if (paramExperimentManager2.getFetchResult() != null)
            scheduleApply(false);
        paramExperimentManager2.addDataListener(new ExperimentUpdateListener(this, null));
        if (HookBootstrap.isReady())
        {
            if (paramListenerHub != null)
                paramListenerHub.addListener(new HookSessionListener(this, null));
            this.jsonBuilder.getHooks().addAdapter(new FragmentNodeAdapter(this, null));
        }
        if (bool)
            DebugCounter.count = 1 + DebugCounter.count;
    }

    void scheduleApply(boolean paramBoolean)
    {
        this.handler.post(new ApplyChangesTask(this, paramBoolean));
    }

    public JSONArray getActivityInfos(Activity paramActivity)
    {
        boolean bool = enabled;
        this.handler.checkActivity(paramActivity);
        this.handler.checkThread();
        JSONArray localJSONArray = new JSONArray();
        if (isTrackable(paramActivity))
        {
            localJSONArray.put(getActivityTracker(paramActivity).toJson());
            Iterator localIterator = this.fragmentTrackers.getTrackers().iterator();
            do
            {
                if (!localIterator.hasNext())
                    break;
                localJSONArray.put(((ChangeListener)localIterator.next()).toJson());
            }
            while (!bool);
        }
        return localJSONArray;
    }

    final ChangeListener getActivityTracker(Activity paramActivity)
    {
        this.handler.checkActivity(paramActivity);
        this.handler.checkThread();
        ChangeListener localChangeListener = this.activityTrackers.getTracker(paramActivity);
        if (localChangeListener != null)
            return localChangeListener;
        localChangeListener = ChangeListener.forActivity(paramActivity, this.viewPredicate, this.jsonBuilder);
        this.activityTrackers.putTracker(paramActivity, localChangeListener);
        return localChangeListener;
    }

    ChangeListener getFragmentTracker(Activity paramActivity, FragmentRef paramFragmentRef, View paramView)
    {
        this.handler.checkThread();
        ChangeListener localChangeListener = this.fragmentTrackers.getTracker(paramFragmentRef);
        if (localChangeListener != null)
            return localChangeListener;
        localChangeListener = ChangeListener.forFragment(paramFragmentRef, paramActivity, paramView, this.viewPredicate, this.jsonBuilder);
        this.fragmentTrackers.putTracker(paramFragmentRef, localChangeListener);
        return localChangeListener;
    }

    ChangeListener getObjectTracker(Object paramObject, View paramView, Integer paramInteger)
    {
        this.handler.checkThread();
        ChangeListener localChangeListener = this.objectTrackers.getTracker(paramObject);
        if (localChangeListener != null)
            return localChangeListener;
        localChangeListener = ChangeListener.forObject(paramObject, paramView, paramInteger, this.viewPredicate, this.jsonBuilder);
        this.objectTrackers.putTracker(paramObject, localChangeListener);
        return localChangeListener;
    }

    final List<FragmentHandle> getActivityViews(Activity paramActivity)
    {
        this.handler.checkActivity(paramActivity);
        this.handler.checkThread();
        List localList = this.activityTrackers.getViews(paramActivity);
        if (localList != null)
            return localList;
        FragmentHandle localFragmentHandle = FragmentHandle.find(strings[5], paramActivity.getClass(), null);
        ActivityViewList localViewList = new ActivityViewList(this, localFragmentHandle);
        this.activityTrackers.putViews(paramActivity, localViewList);
        return localViewList;
    }

    List<FragmentHandle> getFragmentViews(Activity paramActivity, FragmentRef paramFragmentRef)
    {
        this.handler.checkThread();
        List localList = this.fragmentTrackers.getViews(paramFragmentRef);
        if (localList != null)
            return localList;
        FragmentViewList localViewList = new FragmentViewList(this, FragmentHandle.find(strings[3], paramFragmentRef.getFragment().getClass(), paramActivity.getClass()));
        this.fragmentTrackers.putViews(paramFragmentRef, localViewList);
        return localViewList;
    }

    List<FragmentHandle> getObjectViews(Object paramObject, Integer paramInteger)
    {
        this.handler.checkThread();
        List localList = this.objectTrackers.getViews(paramObject);
        if (localList != null)
            return localList;
        ObjectViewList localViewList = new ObjectViewList(this, FragmentHandle.find(strings[4], paramObject.getClass(), null, paramInteger));
        this.objectTrackers.putViews(paramObject, localViewList);
        return localViewList;
    }

    public List<Object> getTrackedObjects()
    {
        boolean bool = enabled;
        ArrayList localArrayList = new ArrayList();
        Iterator localIterator = this.fragmentTrackers.getKeys().iterator();
        do
        {
            if (!localIterator.hasNext())
                return localArrayList;
            localArrayList.add(((FragmentRef)localIterator.next()).getFragment());
        }
        while (!bool);
        return localArrayList;
    }

    final List<ChangeListener> getAllTrackers()
    {
        ArrayList localArrayList = new ArrayList();
        localArrayList.addAll(this.activityTrackers.getTrackers());
        localArrayList.addAll(this.fragmentTrackers.getTrackers());
        localArrayList.addAll(this.objectTrackers.getTrackers());
        return localArrayList;
    }

    final void resetAndApply()
    {
        this.handler.clear();
        scheduleApply(true);
    }

    final void scheduleForward()
    {
        this.handler.execute(new ForwardRunTask(this));
    }

    void applyChanges(Activity paramActivity, JSONObject paramJSONObject)
    {
        this.handler.checkActivity(paramActivity);
        this.handler.checkThread();
        this.sessionTracker.setIdentifier(paramJSONObject.optString(strings[0]));
        try
        {
            List localList = ExperimentInfo.parseList(paramJSONObject.getJSONArray(strings[1]));
            Integer localInteger = this.viewPredicate.getRevision();
            ChangesAppliedCallback localCallback = new ChangesAppliedCallback(this, localInteger, localList);
            this.pendingCallbacks.enqueue(localList, localCallback);
        }
        catch (JSONException localJSONException)
        {
            Log2.warn(logTag, strings[2], localJSONException);
        }
        this.sessionTracker.update();
    }

    void processReport(JSONObject paramJSONObject)
    {
        this.sessionTracker.process(paramJSONObject);
    }

    void attachObservers(ChangeListener paramChangeListener, View paramView)
    {
        this.handler.checkThread();
        ViewTreeObserver localViewTreeObserver = paramView.getViewTreeObserver();
        if (localViewTreeObserver != null)
        {
            localViewTreeObserver.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            localViewTreeObserver.addOnScrollChangedListener(new ScrollChangeListener(this));
        }
        if (paramChangeListener != null)
            paramChangeListener.refresh(this.viewPredicate);
        this.sessionTracker.update();
    }

    final void updateReport()
    {
        this.sessionTracker.update();
    }

    final void refresh()
    {
        for (ChangeListener localChangeListener : getAllTrackers())
            localChangeListener.refresh(this.viewPredicate);
        this.sessionTracker.update();
    }

    final void onActivityAttached(Activity paramActivity)
    {
        this.handler.attach(paramActivity);
        this.handler.execute(new ActivityAttachTask(this));
    }

    void flushActivityEvents(Activity paramActivity)
    {
        List localList = this.activityTrackers.getViews(paramActivity);
        if (localList != null)
            this.eventSink.queueEvents(localList);
    }

    final void onActivityDetached(Activity paramActivity)
    {
        this.handler.detach(paramActivity);
    }

    void rememberObject(Object paramObject, Activity paramActivity)
    {
        this.knownObjects.put(paramObject, Boolean.valueOf(isTrackable(paramActivity)));
    }

    void sendObjectEvents(Object paramObject)
    {
        List localList = this.objectTrackers.getViews(paramObject);
        if (localList != null)
            this.eventSink.sendEvents(localList);
    }

    final void trackObject(Object paramObject, View paramView, Integer paramInteger)
    {
        this.handler.execute(new FragmentTrackTask(this, paramObject, paramView, paramInteger));
    }

    void queueObjectEvents(Object paramObject)
    {
        List localList = this.objectTrackers.getViews(paramObject);
        if (localList != null)
            this.eventSink.queueEvents(localList);
    }

    void trackFragmentView(FragmentRef paramFragmentRef, View paramView)
    {
        this.handler.execute(new FragmentViewTask(this, paramFragmentRef, paramView));
    }

    void releaseFragment(FragmentRef paramFragmentRef)
    {
        List localList = this.fragmentTrackers.getViews(paramFragmentRef);
        if (localList != null)
            this.eventSink.queueEvents(localList);
        this.handler.execute(new FragmentDetachTask(this, paramFragmentRef));
    }

    final boolean isTrackable(Activity paramActivity)
    {
        return !this.requireVisibility || AppUtils.isExplicitlyEnabled(paramActivity);
    }

    public CommandHandler getListener()
    {
        if (this.sharedListener == null)
            this.sharedListener = new ConnectionEventForwarder(this, null);
        return this.sharedListener;
    }

    private static String[] strings()
    {
        String[] encoded = { "", "", "", "", "", "" };
        String[] strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
            strings[i] = decode(encoded[i]);
        return strings;
    }

    // XOR-decodes a string table entry with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);
        return new String(chars).intern();
    }
}
