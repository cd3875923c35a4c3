/*
 * Tests that visual changes reach views inside an activity, a fragment and a dialog, stay on
 * replacement views, and are removed again. Helpers build a change path from the owner's class
 * name, then the root view, then each child with its index in its parent. They wrap the changes in
 * a single ExperimentInfo. publish delivers a list of experiments to the manager's data listeners
 * as a fetched result. apply sends the list through the view tracker's asset cache to a
 * ChangesAppliedCallback. Each test first waits until the tracker's scheduler reports the activity
 * as current. It then advances the paused main looper in await until the view shows the expected
 * state.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.stubs.BackendServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisualsTest {
    private BackendServer backend;
    /**
     * This is the ViewTracker of the running SDK. It is read only after setup has finished and the
     * main thread has been drained.
     */
    private ViewTracker tracker;

    /**
     * The label sits at index 0 of content and an ImageView at index 1. The tests depend on these
     * indexes, both through getChildAt(1) and in the indexes that path records.
     */
    public static class TextActivity extends Activity {
        LinearLayout content;
        TextView label;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            content = new LinearLayout(this);
            label = new TextView(this);
            label.setText("original");
            content.addView(label);
            content.addView(new ImageView(this));
            setContentView(content);
        }
    }

    /**
     * The label is the only child of a FrameLayout. A path owned by the fragment is therefore
     * [fragment class, FrameLayout at 0, TextView at 0].
     */
    public static class LabelFragment extends Fragment {
        TextView label;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            label = new TextView(inflater.getContext());
            label.setText("fragment text");
            root.addView(label);
            return root;
        }
    }

    /**
     * The container gets id 1 so the fragment can be added into it. commitNow runs the transaction
     * at once, so fragment.label exists as soon as setup() returns.
     */
    public static class FragmentActivity extends Activity {
        LabelFragment fragment = new LabelFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(1);
            setContentView(container);
            getFragmentManager().beginTransaction().add(1, fragment).commitNow();
        }
    }

    /**
     * The note lives in the Dialog's own window, not in the activity's. Its path is therefore
     * rooted at the dialog window's decor view and owned by the fragment.
     */
    public static class NoteDialog extends DialogFragment {
        TextView note;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            note = new TextView(getActivity());
            note.setText("note");
            dialog.setContentView(note);
            return dialog;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The storage override is set before Apptimize.setup runs and is cleared again in
        // tearDown.
        SdkInitializer.storageOverride = new EventsTest.MemoryStorage();
        backend = BackendServer.start();
        backend.serve("/metadata", 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        Properties properties = new Properties();
        properties.setProperty("metadata_url", backend.baseUrl() + "/metadata");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "visuals-test-key", new ApptimizeOptions(), properties);
        MainThreadExecutor.runAndWait(new NoOpTask());
        tracker = Apptimize.initializer.viewTracker;
    }

    @After
    public void tearDown() {
        Apptimize.disable();
        SdkInitializer.storageOverride = null;
        backend.close();
    }

    // the path of a view below a root (activity, fragment or object) and its root view
    static JSONArray path(Object owner, View root, View view) throws Exception {
        List<JSONObject> views = new ArrayList<>();
        // root must be an ancestor of view. Otherwise the walk reaches a view with no parent and
        // fails with a NullPointerException. The cast also requires every parent on the way to be
        // a ViewGroup.
        for (View v = view; v != root; v = (View) v.getParent()) {
            views.add(0, handle(v.getClass(), ((ViewGroup) v.getParent()).indexOfChild(v)));
        }
        // The root is always recorded with index 0 and is never looked up in its own parent.
        views.add(0, handle(root.getClass(), 0));
        JSONArray path = new JSONArray().put(new JSONObject().put(FragmentHandle.CLASS, owner.getClass().getName()));
        for (JSONObject element : views) {
            path.put(element);
        }
        return path;
    }

    static JSONObject handle(Class<?> type, int index) throws Exception {
        return new JSONObject().put(FragmentHandle.CLASS, type.getName()).put(FragmentHandle.INDEX, index);
    }

    /**
     * One change record: the path of the view, the property to set and the value to give it.
     */
    static JSONObject change(JSONArray path, String property, Object value) throws Exception {
        return new JSONObject().put(NodeState.PATH, path).put(NodeState.PROPERTY, property).put(NodeState.VALUE, value);
    }

    /**
     * All changes go into one experiment object. Called with no changes, it yields an experiment
     * with an empty change list, which the tests use to take back earlier changes.
     */
    static List<ExperimentInfo> experiments(JSONObject... changes) throws Exception {
        JSONObject info = new JSONObject().put(ExperimentInfo.CHANGES, new JSONArray(Arrays.asList(changes)));
        return ExperimentInfo.parseList(new JSONArray().put(info));
    }

    // what the realtime preview and a new fetch result end in: the batch's assets are cached, then the changes apply
    void apply(List<ExperimentInfo> experiments) throws Exception {
        // The view filter's revision is read now, when the batch is enqueued, and handed to the
        // callback along with the experiments.
        tracker.assets.enqueue(experiments, new ChangesAppliedCallback(tracker, tracker.viewFilter.getRevision(), experiments));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Runs up to 300 rounds. Each round advances the paused main looper by 20 ms of simulated
        // time, running whatever falls due, and sleeps 5 ms of real time so background threads can
        // progress. The final assertTrue fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.call());
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    // as the experiment manager hands a new result to its data listeners
    static void publish(List<ExperimentInfo> experiments) {
        // Only the experiments list carries data; every other part of the result is empty or null.
        // The listeners are called directly, with no fetch from the backend.
        FetchResult result = new FetchResult(null, new HashMap<String, VariableValue>(), new HashMap<String, VariableValue>(),
                new HashMap<String, Long>(), new HashSet<Long>(), new HashSet<String>(), experiments);
        for (DataListener listener : Apptimize.getExperimentManager().dataListeners) {
            listener.onDataChanged(null, result);
        }
    }

    @Test
    public void fetchResultChangeIsAppliedKeptOnNewViewsAndRemoved() throws Exception {
        final TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        JSONArray labelPath = path(activity, decor, activity.label);
        // Changes are published only after the tracker's scheduler holds this activity. A change
        // sent before that would have no activity to match.
        await(() -> tracker.scheduler.getActivity() == activity);

        publish(experiments(change(labelPath, "text", "changed")));
        await(() -> text(activity.label).equals("changed"));

        final TextView replacement = new TextView(activity);
        replacement.setText("new original");
        // The replacement takes index 0, the label's old place, so the same labelPath now matches
        // it.
        activity.content.removeViewAt(0);
        activity.content.addView(replacement, 0);
        await(() -> text(replacement).equals("changed"));

        // An empty experiment removes the change. The view returns to its own text from before the
        // change ("new original"), not the removed label's "original".
        publish(experiments());
        await(() -> text(replacement).equals("new original"));
    }

    @Test
    public void assetChangeLoadsThroughTheDiskCache() throws Exception {
        final TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        final View image = activity.content.getChildAt(1);
        // A real 4×4 PNG on disk supplies the background, addressed by its file: URI.
        java.io.File png = java.io.File.createTempFile("asset", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        java.net.URI uri = png.toURI();
        await(() -> tracker.scheduler.getActivity() == activity);

        apply(experiments(change(path(activity, activity.getWindow().getDecorView(), image), "background", uri.toString())));
        await(() -> image.getBackground() instanceof BitmapDrawable);
        // The asset must also have been written to the tracker's cache file for that URI.
        assertTrue(tracker.assets.fileFor(uri).exists());
    }

    @Test
    public void pathMatchingNoViewChangesNothing() throws Exception {
        final TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        JSONArray path = path(activity, activity.getWindow().getDecorView(), activity.label);
        // The last step is changed to an ImageView at index 0. In content, index 0 holds the
        // TextView and the ImageView is at 1, so this path matches no view.
        path.put(path.length() - 1, handle(ImageView.class, 0));
        await(() -> tracker.scheduler.getActivity() == activity);

        apply(experiments(change(path, "text", "changed"), change(path(activity, activity.getWindow().getDecorView(), activity.content), "minimumHeight", 7)));
        // The minimumHeight change in the same batch serves as a marker. Once it shows, the batch
        // has been applied, so the label check that follows is meaningful.
        await(() -> activity.content.getMinimumHeight() == 7);
        assertEquals("original", text(activity.label));
    }

    @Test
    public void changeInsideFragmentIsAddressedFromTheFragment() throws Exception {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LabelFragment fragment = activity.fragment;
        await(() -> tracker.scheduler.getActivity() == activity);

        // The path starts at the fragment and its root view, not at the activity's decor view.
        apply(experiments(change(path(fragment, fragment.getView(), fragment.label), "text", "in fragment")));
        await(() -> text(activity.fragment.label).equals("in fragment"));
    }

    @Test
    public void dialogOfADialogFragmentIsAddressedFromTheFragment() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final NoteDialog fragment = new NoteDialog();
        fragment.show(activity.getFragmentManager(), "note");
        // executePendingTransactions runs the show transaction now, so getDialog() is non-null
        // below.
        activity.getFragmentManager().executePendingTransactions();
        await(() -> tracker.scheduler.getActivity() == activity);

        // the hook engine reports the dialog shown
        new ReflectiveCall(Dialog.class.getMethod("show"), fragment.getDialog(), new Object[0], null).get();
        // Dialog.show is called again through ReflectiveCall, which runs the method and then every
        // hook registered for it.
        apply(experiments(change(path(fragment, fragment.getDialog().getWindow().getDecorView(), fragment.note), "text", "changed")));
        await(() -> text(fragment.note).equals("changed"));
    }

    @Test
    public void unsupportedDrawableIsNeitherReportedNorOverwritten() throws Exception {
        final TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        final ImageView image = (ImageView) activity.content.getChildAt(1);
        Drawable bitmap = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        image.setImageDrawable(bitmap);
        await(() -> tracker.scheduler.getActivity() == activity);

        // Reading the image drawable while it is a BitmapDrawable must throw
        // UnsupportedDrawableException.
        ViewBinding<?, ?, ?> binding = tracker.bindingListener.getBindingRegistry().findBinding(image, "imageDrawable");
        try {
            binding.read(image);
            throw new AssertionError("read a bitmap drawable");
        } catch (UnsupportedDrawableException expected) {
        }
        JSONArray imagePath = path(activity, activity.getWindow().getDecorView(), image);
        // The imageAlpha change is the marker that the batch has been applied. assertSame then
        // shows that the imageDrawable change left the bitmap in place.
        apply(experiments(change(imagePath, "imageDrawable", 0xff00ff00), change(imagePath, "imageAlpha", 10)));
        await(() -> image.getImageAlpha() == 10);
        assertSame(bitmap, image.getDrawable());
    }

    @Test
    public void overrideKeepsTheAppsLatestValueAsTheOriginal() throws Exception {
        final TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        JSONArray labelPath = path(activity, activity.getWindow().getDecorView(), activity.label);
        await(() -> tracker.scheduler.getActivity() == activity);
        apply(experiments(change(labelPath, "text", "changed")));
        await(() -> text(activity.label).equals("changed"));

        // the app sets the text through the hooked setter while the change is applied
        new ReflectiveCall(TextView.class.getMethod("setText", CharSequence.class), activity.label, new Object[] { "set by app" }, null).get();
        // ReflectiveCall runs setText first and its hooks afterwards, so the label ends up showing
        // the change again.
        await(() -> text(activity.label).equals("changed"));

        apply(experiments());
        // Removing the change restores "set by app", the app's latest value, not the text
        // "original" from before the change.
        await(() -> text(activity.label).equals("set by app"));
    }
}
