/*
 * Coordinates view tracking. It keeps a ChangeListener tracker and a view list for each activity,
 * fragment and other object, builds each one on first request and caches it in a TrackerMap. The
 * constructor wires a binding registry with its binder modules, plus lifecycle, session,
 * experiment-update and command listeners, which drive work back through the ActivityScheduler as
 * tasks. Incoming changes are parsed into experiments and enqueued on the asset queue, and most
 * steps end with a ReportManager update. The lookup methods check the scheduler thread first.
 */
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
    final ActivityScheduler scheduler;
    private final TrackerFinder trackerFinder;
    private ViewBindingRegistry bindingRegistry;
    final BindingListener bindingListener;
    private final TrackerMap<Activity> activityTrackers = new TrackerMap(true);
    final TrackerMap<Object> objectTrackers = new TrackerMap(true);
    TrackerMap<FragmentRef> fragmentTrackers = new TrackerMap(false);
    /**
     * Weak keys, so remembering an object does not keep it alive; the value records whether its
     * activity passed isTrackable at the time.
     */
    final Map<Object, Boolean> knownObjects = new WeakHashMap();
    /**
     * Handed to every new tracker and to each refresh; its revision is also captured when changes
     * are applied.
     */
    ViewFilter viewFilter = ViewFilter.defaultFilter();
    final boolean requireVisibility;
    final ReportManager reportManager;
    final ExperimentController experimentController;
    private LifecycleListenerHolder lifecycleListenerHolder;
    /**
     * Created on the first getListener call and then reused, so the event reporter and later
     * callers share one instance.
     */
    private ConnectionEventForwarder sharedListener;
    EventBatchQueue assets;
    static final String logTag = ViewTracker.class.getSimpleName();
    private static final String[] strings = strings();

    /**
     * Resources are read once from the asset queue and shared by the resource and theme binders;
     * the theme and menu binders also receive the queue itself.
     */
    private static void registerModules(ViewBindingRegistry registry, EventBatchQueue assets)
    {
        Resources resources = assets.getResources();
        ResourceBinder.register(registry, resources);
        ThemeBinder.register(registry, resources, assets);
        TextBinder.register(registry);
        ImageBinder.register(registry);
        ColorBinder.register(registry);
        LayoutBinder.register(registry);
        AutoCompleteBinder.register(registry);
        VisibilityBinder.register(registry);
        ButtonBinder.register(registry);
        ListBinder.register(registry);
        ScrollBinder.register(registry);
        MenuBinder.register(registry, assets);
    }

    public ViewTracker(ClassLoader classLoader, ListenerHub listenerHub, EventReporter eventReporter, AppContext appContext, ExperimentController experimentController, ActivityScheduler scheduler, EventBatchQueue assets, boolean requireVisibility)
    {
        boolean bool = enabled;
        this.scheduler = scheduler;
        this.assets = assets;
        this.experimentController = experimentController;
        this.lifecycleListenerHolder = new LifecycleListenerHolder(scheduler, appContext);
        this.lifecycleListenerHolder.addListener(new LifecycleHandler(this, null));
        this.bindingRegistry = new ViewBindingRegistry();
        this.trackerFinder = new TrackerFinder(this);
        this.bindingListener = new BindingListener(classLoader, this.bindingRegistry, scheduler, this.trackerFinder, appContext);
        this.requireVisibility = requireVisibility;
        // The listener is set before registerModules runs, so the binders register on a registry
        // that already has it.
        this.bindingRegistry.setListener(this.bindingListener);
        registerModules(this.bindingRegistry, assets);
        this.reportManager = new ReportManager(this, eventReporter, appContext.getConfig(), scheduler);
        if (listenerHub != null)
            listenerHub.addListener(new SessionListener(this, null));
        if (eventReporter != null)
            eventReporter.setHandler(getListener());
        assets.addListener(this.reportManager);
        // If a fetch result already exists, an apply is queued now; the data listener is added
        // only after this check.
        if (experimentController.getFetchResult() != null)
            scheduleApply(false);
        experimentController.addDataListener(new ExperimentUpdateListener(this, null));
        // The hook session listener and the fragment adapter are installed only when HookBootstrap
        // is ready; otherwise this constructor never adds them.
        if (HookBootstrap.isReady())
        {
            if (listenerHub != null)
                listenerHub.addListener(new HookSessionListener(this, null));
            this.bindingListener.getHooks().addAdapter(new FragmentNodeAdapter(this, null));
        }
        if (bool)
            DebugCounter.count = 1 + DebugCounter.count;
    }

    void scheduleApply(boolean immediately)
    {
        this.scheduler.post(new ApplyChangesTask(this, immediately));
    }

    /**
     * The first element is the activity's tracker, created if missing, followed by fragment
     * tracker JSON; an activity that fails isTrackable yields an empty array.
     */
    public JSONArray getActivityInfos(Activity activity)
    {
        boolean bool = enabled;
        this.scheduler.checkActivity(activity);
        this.scheduler.checkThread();
        JSONArray infos = new JSONArray();
        if (isTrackable(activity))
        {
            infos.put(getActivityTracker(activity).toJson());
            Iterator iterator = this.fragmentTrackers.getTrackers().iterator();
            do
            {
                if (!iterator.hasNext())
                    break;
                infos.put(((ChangeListener)iterator.next()).toJson());
            }
            while (!bool);
        }
        return infos;
    }

    /**
     * On a miss, builds a tracker from the current filter and binding listener and caches it, so
     * later calls for the same activity return that instance.
     */
    final ChangeListener getActivityTracker(Activity activity)
    {
        this.scheduler.checkActivity(activity);
        this.scheduler.checkThread();
        ChangeListener tracker = this.activityTrackers.getTracker(activity);
        if (tracker != null)
            return tracker;
        tracker = ChangeListener.forActivity(activity, this.viewFilter, this.bindingListener);
        this.activityTrackers.putTracker(activity, tracker);
        return tracker;
    }

    /**
     * The same lookup-or-create pattern keyed by the fragment reference; it checks only the
     * thread, and the activity and view are used only on a miss.
     */
    ChangeListener getFragmentTracker(Activity activity, FragmentRef fragment, View view)
    {
        this.scheduler.checkThread();
        ChangeListener tracker = this.fragmentTrackers.getTracker(fragment);
        if (tracker != null)
            return tracker;
        tracker = ChangeListener.forFragment(fragment, activity, view, this.viewFilter, this.bindingListener);
        this.fragmentTrackers.putTracker(fragment, tracker);
        return tracker;
    }

    /**
     * The view and index are used only on a miss, so a later call with a different view still
     * returns the first tracker.
     */
    ChangeListener getObjectTracker(Object object, View view, Integer index)
    {
        this.scheduler.checkThread();
        ChangeListener tracker = this.objectTrackers.getTracker(object);
        if (tracker != null)
            return tracker;
        tracker = ChangeListener.forObject(object, view, index, this.viewFilter, this.bindingListener);
        this.objectTrackers.putTracker(object, tracker);
        return tracker;
    }

    /**
     * View lists are cached apart from the trackers in the same map; on a miss, a handle is
     * resolved from the activity class with no second class.
     */
    final List<FragmentHandle> getActivityViews(Activity activity)
    {
        this.scheduler.checkActivity(activity);
        this.scheduler.checkThread();
        List views = this.activityTrackers.getViews(activity);
        if (views != null)
            return views;
        FragmentHandle handle = FragmentHandle.find(strings[5], activity.getClass(), null);
        ActivityViewList viewList = new ActivityViewList(this, handle);
        this.activityTrackers.putViews(activity, viewList);
        return viewList;
    }

    List<FragmentHandle> getFragmentViews(Activity activity, FragmentRef fragment)
    {
        this.scheduler.checkThread();
        List views = this.fragmentTrackers.getViews(fragment);
        if (views != null)
            return views;
        FragmentViewList viewList = new FragmentViewList(this, FragmentHandle.find(strings[3], fragment.getFragment().getClass(), activity.getClass()));
        this.fragmentTrackers.putViews(fragment, viewList);
        return viewList;
    }

    /**
     * A cached list is returned whatever index is passed; the index only affects the handle lookup
     * on a miss.
     */
    List<FragmentHandle> getObjectViews(Object object, Integer index)
    {
        this.scheduler.checkThread();
        List views = this.objectTrackers.getViews(object);
        if (views != null)
            return views;
        ObjectViewList viewList = new ObjectViewList(this, FragmentHandle.find(strings[4], object.getClass(), null, index));
        this.objectTrackers.putViews(object, viewList);
        return viewList;
    }

    /**
     * Only fragment-tracker keys are read, unwrapped to their fragments; activity and object
     * trackers contribute nothing.
     */
    public List<Object> getTrackedObjects()
    {
        boolean bool = enabled;
        ArrayList fragments = new ArrayList();
        Iterator iterator = this.fragmentTrackers.getKeys().iterator();
        do
        {
            if (!iterator.hasNext())
                return fragments;
            fragments.add(((FragmentRef)iterator.next()).getFragment());
        }
        while (!bool);
        return fragments;
    }

    /**
     * A new list on each call, with activities first, then fragments, then objects, so callers
     * iterate a copy rather than the maps.
     */
    final List<ChangeListener> getAllTrackers()
    {
        ArrayList trackers = new ArrayList();
        trackers.addAll(this.activityTrackers.getTrackers());
        trackers.addAll(this.fragmentTrackers.getTrackers());
        trackers.addAll(this.objectTrackers.getTrackers());
        return trackers;
    }

    /**
     * The scheduler is cleared before the post, so the immediate apply queued here comes after the
     * clear.
     */
    final void resetAndApply()
    {
        this.scheduler.clear();
        scheduleApply(true);
    }

    final void scheduleForward()
    {
        this.scheduler.execute(new ForwardRunTask(this));
    }

    /**
     * The identifier is set before parsing, so it changes even when the experiment array is
     * missing or malformed. In that case getJSONArray throws, the warning is logged, nothing is
     * enqueued and the report is still updated.
     */
    void applyChanges(Activity activity, JSONObject json)
    {
        this.scheduler.checkActivity(activity);
        this.scheduler.checkThread();
        this.reportManager.setIdentifier(json.optString(strings[0]));
        try
        {
            List experiments = ExperimentInfo.parseList(json.getJSONArray(strings[1]));
            // The filter revision at this moment travels with the parsed experiments into the
            // callback given to the asset queue.
            Integer revision = this.viewFilter.getRevision();
            ChangesAppliedCallback callback = new ChangesAppliedCallback(this, revision, experiments);
            this.assets.enqueue(experiments, callback);
        }
        catch (JSONException e)
        {
            Log2.warn(logTag, strings[2], e);
        }
        this.reportManager.update();
    }

    void processReport(JSONObject request)
    {
        this.reportManager.process(request);
    }

    /**
     * Each call registers a fresh layout listener and scroll listener. A null observer skips
     * registration and a null tracker skips the refresh, but the report update always runs.
     */
    void attachObservers(ChangeListener tracker, View view)
    {
        this.scheduler.checkThread();
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer != null)
        {
            observer.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            observer.addOnScrollChangedListener(new ScrollChangeListener(this));
        }
        if (tracker != null)
            tracker.refresh(this.viewFilter);
        this.reportManager.update();
    }

    final void updateReport()
    {
        this.reportManager.update();
    }

    /**
     * All trackers are refreshed with the same filter before a single report update.
     */
    final void refresh()
    {
        for (ChangeListener tracker : getAllTrackers())
            tracker.refresh(this.viewFilter);
        this.reportManager.update();
    }

    final void onActivityAttached(Activity activity)
    {
        this.scheduler.attach(activity);
        this.scheduler.execute(new ActivityAttachTask(this));
    }

    /**
     * Acts only on a view list that already exists; nothing is created here.
     */
    void flushActivityEvents(Activity activity)
    {
        List views = this.activityTrackers.getViews(activity);
        if (views != null)
            this.experimentController.queueEvents(views);
    }

    final void onActivityDetached(Activity activity)
    {
        this.scheduler.detach(activity);
    }

    void rememberObject(Object object, Activity activity)
    {
        this.knownObjects.put(object, Boolean.valueOf(isTrackable(activity)));
    }

    /**
     * Sends, rather than queues, the events of the object's cached views, and does nothing without
     * a cached list.
     */
    void sendObjectEvents(Object object)
    {
        List views = this.objectTrackers.getViews(object);
        if (views != null)
            this.experimentController.sendEvents(views);
    }

    final void trackObject(Object object, View view, Integer index)
    {
        this.scheduler.execute(new FragmentTrackTask(this, object, view, index));
    }

    void queueObjectEvents(Object object)
    {
        List views = this.objectTrackers.getViews(object);
        if (views != null)
            this.experimentController.queueEvents(views);
    }

    void trackFragmentView(FragmentRef fragment, View view)
    {
        this.scheduler.execute(new FragmentViewTask(this, fragment, view));
    }

    /**
     * Events are queued from the current view list before the detach task is handed to the
     * scheduler.
     */
    void releaseFragment(FragmentRef fragment)
    {
        List views = this.fragmentTrackers.getViews(fragment);
        if (views != null)
            this.experimentController.queueEvents(views);
        this.scheduler.execute(new FragmentDetachTask(this, fragment));
    }

    /**
     * With requireVisibility false every activity is trackable; with it true, only activities that
     * AppUtils reports as explicitly enabled are.
     */
    final boolean isTrackable(Activity activity)
    {
        return !this.requireVisibility || AppUtils.isExplicitlyEnabled(activity);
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
        // The do-while body runs before its condition, so without this check it would index into a
        // zero-length array.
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
