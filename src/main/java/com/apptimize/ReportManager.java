/*
 * Two capture paths share this state. start and process post a SchedulerTask, whose callback runs
 * captureSnapshot with the shown activity; update posts a SchedulerDispatchTask, whose wrapper
 * runs captureUpdate. Both paths draw the activity's root view into a bitmap, read the view
 * hierarchy from the ViewTracker, and hand the rest to tasks on the queue executor. A FrameDiffer
 * compares frames so that only a changed rectangle is encoded. reset replaces the differ and
 * zeroes the report index when a new request arrives or the activity changes.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures screenshots and view-hierarchy reports of the current activity and sends them over the developer link.
 */
class ReportManager {
    static final String TAG = ReportManager.class.getSimpleName();
    // Hidden report keys, like the other report tasks' tables.
    private static final String[] KEYS = {"", "", "", "", "", "", "", "", ""};

    private final ViewTracker tracker;
    private final EventReporter link;
    private final AppContext context;
    private final ActivityScheduler scheduler;
    /**
     * Runs a SchedulerDispatchTask once after a delay when the root view could not be drawn yet;
     * while one run is pending, further schedule calls are ignored, and stop cancels it.
     */
    final ScheduledTask retryScheduler;
    final JSONObject sessionInfo = new SessionJson();
    /**
     * When this is null, captureUpdate sends a screenshot-only task; buildReport embeds it in the
     * report.
     */
    volatile JSONObject reportConfig;
    /**
     * Set back to 0 by reset, together with a new FrameDiffer.
     */
    volatile int reportIndex;
    private volatile FrameDiffer differ = new FrameDiffer();
    /**
     * The activity last snapshotted; uploadScreenshot drops bitmaps taken from any other activity,
     * so a late capture from a previous screen is not sent.
     */
    private volatile Activity currentActivity;
    private volatile String identifier;
    /**
     * Set by start and cleared by stop; captureSnapshot, captureUpdate, update and process post or
     * capture nothing while it is false.
     */
    private volatile boolean running;

    ReportManager(ViewTracker tracker, EventReporter link, AppContext context, ActivityScheduler scheduler) {
        this.tracker = tracker;
        this.link = link;
        this.context = context;
        this.scheduler = scheduler;
        this.retryScheduler = new ScheduledTask(new SchedulerDispatchTask(this, scheduler));
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void start() {
        // Set before the task is posted, so the snapshot it leads to is not dropped by the running
        // check.
        running = true;
        reset();
        scheduler.post(new SchedulerTask(this, scheduler));
    }

    void stop() {
        running = false;
        // Cancelling drops a pending 200 ms retry; tasks already posted still run but return early
        // because running is false.
        retryScheduler.cancel();
    }

    void reset() {
        differ = new FrameDiffer();
        reportIndex = 0;
    }

    void update() {
        if (running) {
            scheduler.post(new SchedulerDispatchTask(this, scheduler));
        }
    }

    void update(JSONObject config) {
        // The config is stored even while stopped, and start does not clear it, so it applies once
        // reporting starts.
        reportConfig = config;
        update();
    }

    void process(JSONObject request) {
        // Unlike update(config), this restarts from a full snapshot: the differ and the index are
        // reset, and a SchedulerTask is posted instead of a dispatch task.
        reportConfig = request;
        if (running) {
            reset();
            scheduler.post(new SchedulerTask(this, scheduler));
        }
    }

    void onUriUsed(URI uri) {
        Executors.queueExecutor.execute(new UriReportTask(this, uri));
    }

    // On the UI thread: a full snapshot of the activity.
    void captureSnapshot(Activity activity) {
        if (!running) {
            return;
        }
        // The change is recorded here at once, so the activity check in uploadScreenshot uses the
        // new one. An ActivityChangeTask is queued before the snapshot task on the same executor.
        if (activity != currentActivity) {
            currentActivity = activity;
            Executors.queueExecutor.execute(new ActivityChangeTask(this, activity));
        }
        Bitmap bitmap = capture(activity);
        // A null bitmap means the root view is missing or has no size yet, as before its first
        // layout. The retry runs a SchedulerDispatchTask 200 ms later, so it comes back through
        // captureUpdate.
        if (bitmap == null) {
            retryScheduler.schedule(200L);
            return;
        }
        JSONArray hierarchy = hierarchy(activity);
        // With a hierarchy, the snapshot carries both parts; if reading the hierarchy threw, only
        // the full screenshot is sent.
        Executors.queueExecutor.execute(hierarchy != null ? new ViewHierarchySnapshotTask(this, hierarchy, activity, bitmap)
                : new FullScreenshotTask(this, activity, bitmap));
    }

    // On the UI thread: a numbered report after views changed, or a full snapshot of an activity shown since the last one.
    void captureUpdate() {
        Activity activity = currentActivity;
        Activity shown = scheduler.getActivity();
        // An activity shown since the last snapshot gets a full snapshot instead of an update;
        // this runs before the running check, but captureSnapshot checks running itself.
        if (shown != null && shown != activity) {
            captureSnapshot(shown);
            return;
        }
        if (!running || activity == null) {
            return;
        }
        Bitmap bitmap = capture(activity);
        JSONArray hierarchy = bitmap != null ? hierarchy(activity) : null;
        // Cases: a bitmap with no config or no hierarchy goes to the screenshot task. A bitmap
        // with both goes to the hierarchy task. A null bitmap also goes to the hierarchy task,
        // with the hierarchy null as well.
        if (bitmap != null && (reportConfig == null || hierarchy == null)) {
            Executors.queueExecutor.execute(new ScreenshotCaptureTask(this, activity, bitmap, hierarchy));
        } else {
            Executors.queueExecutor.execute(new ViewHierarchyCaptureTask(this, bitmap, hierarchy));
        }
    }

    void processActivityChange(Activity activity) {
        currentActivity = activity;
        reset();
    }

    void uploadScreenshot(Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean full) {
        // Bitmaps from an activity that is no longer current are dropped.
        if (bitmap == null || activity != currentActivity) {
            return;
        }
        if (full) {
            // A full upload discards the previous comparison state before the region is computed.
            differ = new FrameDiffer();
        }
        Rect region = differ.getChangedRegion(bitmap);
        // No changed region means nothing is sent.
        if (region == null) {
            return;
        }
        try {
            sendReport(screenshot(bitmap, region));
        } catch (JSONException e) {
            Log2.warn(TAG, String.valueOf(region), e);
        }
    }

    /**
     * Throws ViewAccessException when the bitmap or the hierarchy is missing, and returns null
     * when the JSON cannot be built. The screenshot part is added only when the differ finds a
     * changed region, so an unchanged frame still yields a report with the index, identifier,
     * config and hierarchy.
     */
    JSONObject buildReport(Bitmap bitmap, JSONObject reportConfig, int index, JSONArray hierarchy) throws ViewAccessException {
        if (bitmap == null || hierarchy == null) {
            throw new ViewAccessException();
        }
        Rect region = differ.getChangedRegion(bitmap);
        try {
            JSONObject report = new JSONObject();
            report.put(KEYS[0], index);
            report.put(KEYS[1], identifier);
            report.put(KEYS[2], reportConfig);
            report.put(KEYS[3], hierarchy);
            if (region != null) {
                report.put(KEYS[4], screenshot(bitmap, region));
            }
            return report;
        } catch (JSONException e) {
            Log2.warn(TAG, String.valueOf(index), e);
            return null;
        }
    }

    void sendReport(JSONObject report) {
        // Without a link, reports are dropped.
        if (link != null) {
            link.sendMessage(report);
        }
    }

    private static JSONObject screenshot(Bitmap bitmap, Rect region) throws JSONException {
        // Crops the changed rectangle: a region from (10,20) to (110,70) gives a 100 by 50 crop
        // starting at x 10, y 20. The crop is encoded as lossless PNG, where the quality value has
        // no effect, then as Base64 without line breaks so it fits in one JSON string. The height
        // is not stored because the image carries it.
        Bitmap part = Bitmap.createBitmap(bitmap, region.left, region.top, region.width(), region.height());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        part.compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONObject shot = new JSONObject();
        shot.put(KEYS[5], region.left);
        shot.put(KEYS[6], region.top);
        shot.put(KEYS[7], region.width());
        shot.put(KEYS[8], Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        return shot;
    }

    private JSONArray hierarchy(Activity activity) {
        try {
            return tracker.getActivityInfos(activity);
        } catch (Exception e) {
            // Views whose properties cannot be described give no hierarchy.
            Log2.warn(TAG, activity.getClass().getName(), e);
            return null;
        }
    }

    private static Bitmap capture(Activity activity) {
        View root = ViewUtils.getActivityRootView(activity);
        // createBitmap rejects a zero width or height, so a missing or unsized root returns null,
        // which tells the caller to retry.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 takes 4 bytes per pixel, so a 1080 by 1920 view takes about 8.3 million bytes
        // per capture.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the root view onto a canvas backed by the bitmap renders the current view tree
        // into it.
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
