/*
 * Collects static helpers about the host app, the device and threading, which other classes call
 * as needed. Results that are costly to compute, such as first-run and update status, debug status
 * and the CPU ABI, are cached in static fields so that later calls skip the package manager.
 * Package metadata always comes through getPackageInfo, and most callers turn its
 * NameNotFoundException or RuntimeException into a logged fallback value. Every literal string
 * comes from the strings table that the static initializer fills, so each index used in a method
 * must match a position in that table. Stored values such as the GUID, the app key and the version
 * go through the PrefStore singleton.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities related to the host application, e.g. broad application lifecycle aspects.
 */
public class AppUtils {

    public static final String tag = AppUtils.class.getSimpleName();
    /**
     * Null until checkVersion runs; after that it holds whether no version string was stored under
     * the key that method reads.
     */
    private static Boolean firstRun = null;
    /**
     * Null until checkVersion runs; after that it is true when the stored version string was
     * missing or differed from the current one.
     */
    private static Boolean versionUpdated = null;
    private static Thread thread = null;
    /**
     * Single-character strings that isDebugSigned looks for in a certificate subject; all of them
     * must appear for a match. The static block fills it from three table entries.
     */
    private static final Set<String> requiredSubjectChars;
    /**
     * Decoded string table, addressed only by position. It is package-private, so other classes in
     * the package can read it.
     */
    static final String[] strings;
    /**
     * Handler bound to the main looper, or null if no main looper existed at class load; dispatch
     * uses the background executor when it is null.
     */
    private static Handler mainHandler;
    /**
     * Cached result of isDebugSigned, written only inside the synchronized isDebugBuild.
     */
    private static Boolean debuggable;
    /**
     * ABI string cached by the first getCpuAbi call.
     */
    private static String cpuAbi;

    /**
     * Reads the stored GUID first. Only when that is absent does it run a PrefStore transaction,
     * handing a ReferenceLoader the same AtomicReference. The result is whatever the reference
     * holds afterwards, so it stays null if the loader leaves it unset. The application context is
     * used for both the read and the transaction.
     */
    public static String getGuid(Context context, Environment environment) {
        Context applicationContext = context.getApplicationContext();
        final AtomicReference atomicReference = new AtomicReference(null);

        atomicReference.set(PrefStore.getInstance().getString(applicationContext, strings[0], null));

        if (atomicReference.get() == null) {
            PrefStore.getInstance().runTransaction(applicationContext, new ReferenceLoader(atomicReference));
        }
        return (String) atomicReference.get();
    }

    /**
     * True if this is the first run of the app
     */
    public static boolean isFirstRun(Context context, AppContext appContext) {
        // Lazy, because checkVersion sets both flags: whichever of isFirstRun or isVersionUpdated
        // runs first pays for the package lookup, and the other reuses the result.
        if (firstRun == null) {
            checkVersion(context, appContext);
        }

        return firstRun;
    }

    /**
     * True if the app has been updated - this includes on first run, since on first run we essentially
     * "upgrade" from nothing to the current version. Use isFirstRun() to distinguish between first run
     * and update
     */
    public static boolean isVersionUpdated(Context context, AppContext appContext) {
        if (versionUpdated == null) {
            checkVersion(context, appContext);
        }

        return versionUpdated;
    }

    private static void checkVersion(Context context, AppContext appContext) {
        // Both flags are set to false before the lookup, so that if getPackageInfo fails, the
        // early return still leaves non-null values and the unboxing in the callers cannot throw.
        firstRun = Boolean.valueOf(false);
        versionUpdated = Boolean.valueOf(false);

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageInfo(context, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log2.warn(tag, strings[4], e);
            return;
        }

        boolean noStoredVersion;
        // Version = versionName + versionCode
        String verString = packageInfo.versionName + " " + packageInfo.versionCode;
        String currentVersion = PrefStore.getInstance().getString(context, strings[6], null);
        if (currentVersion == null) {
            noStoredVersion = true;
        } else {
            noStoredVersion = false;
        }

        // First run means nothing was stored under the key read above.
        firstRun = Boolean.valueOf(noStoredVersion);

        // A missing or different stored string marks an update and stores the current string; an
        // equal string leaves versionUpdated false.
        if (currentVersion == null || !verString.equals(currentVersion)) {
            versionUpdated = Boolean.valueOf(true);
            PrefStore.getInstance().putString(context, strings[5], verString);
        }
    }

    public static String getAppKey(Context context) {
        return PrefStore.getInstance().getString(context, strings[49], null);
    }

    public static void setAppKey(Context context, String appKey) {
        PrefStore.getInstance().runTransaction(context, new AppKeyWriter(appKey));
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper, so it never compares equal to the
        // main looper.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Returns true if the activity behind the given context currently has window focus.
     *
     * @param context Any context belonging to the current application
     * @return True if an activity could be found for the context and it has window focus.
     * False otherwise.
     */
    public static boolean isActivityFocused(Context context) {
        Activity activityFromContext = findActivity(context);

        return activityFromContext != null && activityFromContext.hasWindowFocus();
    }

    /**
     * Checks the context itself, then one level of ContextWrapper base context; longer wrapper
     * chains are not unwrapped.
     */
    public static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();

            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }

        // Only while HookBootstrap reports its engine active does it fall back to reflection: load
        // a class by name, call its static getter for an instance, read a private map field, and
        // look through the map values for an activity.
        if (HookBootstrap.isEngineActive()) {
            // Reflective access can fail in many ways, so every failure is logged and treated as "no activity"
            try {
                final Class<?> targetClass = Class.forName(strings[17]);

                final Method instanceGetter = targetClass.getMethod(strings[15]);
                final Object instance = instanceGetter.invoke(null);

                final Field mapField = targetClass.getDeclaredField(strings[14]);
                mapField.setAccessible(true);
                final Object activityMapRaw = mapField.get(instance);
                if (activityMapRaw == null) {
                    return null;
                }

                Map<Activity, Object> activityMap = (Map<Activity, Object>) activityMapRaw;
                // Returns the activity field of the first record whose boolean field is false. If
                // no record qualifies, control falls through to the final null.
                for (Object activityRecord : activityMap.values()) {
                    final Class<?> recordClass = activityRecord.getClass();

                    final Field flagField = recordClass.getDeclaredField(strings[10]);
                    flagField.setAccessible(true);
                    if (!flagField.getBoolean(activityRecord)) {
                        final Field activityField = recordClass.getDeclaredField(strings[16]);
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(activityRecord);
                    }

                    // When the controlFlag field is set, only the first record is examined.
                    if (Apptimize.controlFlag) {
                        break;
                    }
                }
            } catch (final ClassNotFoundException e) {
                Log2.info(tag, strings[13], e);
            } catch (final IllegalAccessException e) {
                Log2.info(tag, strings[22], e);
            } catch (final InvocationTargetException e) {
                Log2.info(tag, strings[12], e);
            } catch (final NoSuchFieldException e) {
                Log2.info(tag, strings[18], e);
            } catch (final NoSuchMethodException e) {
                Log2.info(tag, strings[21], e);
            } catch (final ClassCastException e) {
                Log2.info(tag, strings[11], e);
            } catch (final NullPointerException e) {
                Log2.info(tag, strings[20], e);
            } catch (final Exception e) {
                Log2.info(tag, strings[19], e);
            } finally {
                // The engine is stopped in finally, so it is shut down whether the lookup returned
                // an activity, returned early on a null map, or threw.
                HookBootstrap.stopEngine();
            }
        }

        return null;
    }

    /**
     * Synchronized so that concurrent first calls compute the debug status once. Later calls
     * return the cached value even when a different appContext is passed.
     */
    public static synchronized boolean isDebugBuild(Context context, AppContext appContext) {
        if (debuggable == null) {
            debuggable = isDebugSigned(context, appContext);
        }

        return debuggable;
    }

    private static boolean isDebugSigned(Context context, AppContext appContext) {
        // Bit 2 is ApplicationInfo.FLAG_DEBUGGABLE; a debuggable app counts as a debug build
        // without any certificate check.
        if ((context.getApplicationInfo().flags & 2) != 0) {
            return true;
        }

        PackageInfo packageInfo = null;

        try {
            // Flag 64 is PackageManager.GET_SIGNATURES, which is needed for packageInfo.signatures
            // to be filled in.
            packageInfo = getPackageInfo(context, 64);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log2.error(tag, strings[38], e);
            return false;
        }

        CertificateFactory certificateFactory = null;
        try {
            certificateFactory = CertificateFactory.getInstance(strings[39]);
        } catch (CertificateException e) {
            Log2.error(tag, strings[36], e);
            return false;
        }

        // Each signature is parsed as an X.509 certificate, and its subject name is split into
        // single characters. For example, "CN=Ab" becomes C, N, =, A, b. The build counts as debug
        // when every required character appears somewhere in the subject, in any order.
        for (Signature sig : packageInfo.signatures) {
            try {
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
                HashSet<String> subjectChars = new HashSet<String>(Arrays.asList(certificate.getSubjectX500Principal().getName().split("")));
                if (subjectChars.containsAll(requiredSubjectChars)) {
                    return true;
                }

                // For a certificate that does not match, the same debuggable bit, read from
                // packageInfo's own applicationInfo, decides whether the certificate is reported.
                // A null appContext skips the report.
                boolean hasDebugFlag = (packageInfo.applicationInfo.flags & 2) != 0;

                if (hasDebugFlag && appContext != null) {
                    appContext.getErrorReporter().report(ReportKind.SIGNING_CERTIFICATE, new CertificateInfo(certificate));
                }
            } catch (CertificateException e) {
                // A signature that fails to parse is logged, and the loop continues with the next
                // one.
                Log2.debug(tag, strings[37], e);
            }

            // When the controlFlag field is set, only the first signature is examined before
            // returning false.
            if (Apptimize.controlFlag) {
                return false;
            }
        }

        return false;
    }

    /**
     * Fetch the display name of this device.
     */
    public static String resolveDeviceName(ApptimizeOptions options, String deviceIdentifier) {
        // Uses the configured name when one is set. Otherwise it builds the name from the model
        // and the first six characters of the identifier: model "M1" and id "a1b2c3d4" give "M1
        // a1b2c3". An identifier shorter than six characters makes substring throw.
        String customName = options.getDeviceName();
        return customName != null ? customName : Build.MODEL + " " + deviceIdentifier.substring(0, 6);
    }

    /**
     * Composes basic information about the device for inclusion in the userData map.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean onboardingMode) throws JSONException {
        // Two entries are fixed table strings. The others are the OS release, the onboarding flag
        // and the app version name, which falls back to a table default if the package lookup
        // fails.
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(strings[23], strings[29]);
        deviceInfo.put(strings[28], strings[26]);
        deviceInfo.put(strings[24], Build.VERSION.RELEASE);
        deviceInfo.put(strings[25], onboardingMode);

        deviceInfo.put(strings[27], getAppVersionName(context));

        return deviceInfo;
    }

    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }

        // Below API 21 only Build.CPU_ABI is available. From API 21 on, the first entry of
        // SUPPORTED_ABIS is the device's preferred ABI.
        if (Build.VERSION.SDK_INT < 21) {
            cpuAbi = Build.CPU_ABI;
            if (!Apptimize.controlFlag) {
                return cpuAbi;
            }
        }
        cpuAbi = Build.SUPPORTED_ABIS[0];

        return cpuAbi;
    }

    public static boolean isCompatibleAbi() {
        // The ABI must start with one table prefix, must not equal another table value, and must
        // not be excluded by isExcludedAbi. The checks run in that order, and the first one that
        // fails returns false.
        String cpuAbi = getCpuAbi();
        if (!cpuAbi.startsWith(strings[43])) {
            return false;
        } else if (cpuAbi.equals(strings[42])) {
            return false;
        } else {
            return !isExcludedAbi();
        }
    }

    public static boolean isExcludedAbi() {
        String cpuAbi = getCpuAbi();
        // Excluded when the ABI equals one table value or starts with another.
        return cpuAbi.equals(strings[34]) || cpuAbi.startsWith(strings[33]);
    }

    public static boolean hasAbiSuffix() {
        return getCpuAbi().endsWith(strings[9]);
    }

    public static boolean isTargetAbi() {
        return getCpuAbi().equals(strings[30]);
    }

    public static void runAndWait(final Context context, final ClipData data, final String clipDataType) {
        // Runs the ClipDataTask synchronously. On the main thread it runs directly; otherwise it
        // runs on a new NamedThread named after clipDataType, which the caller joins.
        Runnable r = new ClipDataTask(context, data, clipDataType);

        if (isMainThread()) {
            r.run();
            if (!Apptimize.controlFlag) {
                return;
            }
        }

        Thread thread = new NamedThread(r, clipDataType);
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            Log2.info(tag, strings[40] + clipDataType + strings[41]);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns true when the current process has the same name as the application's process,
     * as specified in the Manifest.
     */
    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo(context, 0);

            // Compares the manifest's application process name with the current process name. Any
            // lookup failure counts as not being the main process.
            return packageInfo.applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log2.verbose(tag, strings[48]);
            return false;
        }
    }

    public static boolean hasOtherProcessActivity(Context context) {
        try {
            // Flag 1 is PackageManager.GET_ACTIVITIES. The method returns true as soon as a
            // declared activity names a process other than the application's, and a failed lookup
            // also returns true.
            PackageInfo packageInfo = getPackageInfo(context, 1);
            ActivityInfo[] activities = packageInfo.activities;
            int length = activities.length;
            int i = 0;
            while (i < length) {
                if (!activities[i].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }

                i++;
                if (Apptimize.controlFlag) {
                    break;
                }
            }

            return false;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log2.verbose(tag, strings[47]);
        }

        return true;
    }

    public static String getCurrentProcessName(Context context) {
        ActivityManager systemService = (ActivityManager) context.getSystemService(strings[46]);

        // Finds this process by matching Process.myPid against the running app processes. It
        // returns an empty string when the list is null or no entry matches.
        List<ActivityManager.RunningAppProcessInfo> processInfo = systemService.getRunningAppProcesses();
        if (processInfo == null) {
            Log2.debug(tag, strings[44]);
            return "";
        } else {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processInfo) {
                if (process.pid == pid) {
                    return process.processName;
                }
                if (Apptimize.controlFlag) {
                    break;
                }
            }

            Log2.debug(tag, strings[45]);
        }

        return "";
    }

    public static String getServiceProcessName(Context context, String serviceName) {
        try {
            // Flag 4 is PackageManager.GET_SERVICES. The method returns the process of the first
            // declared service whose name equals serviceName exactly, and an empty string when
            // none matches or the lookup fails.
            PackageInfo packageInfo = getPackageInfo(context, 4);

            if (packageInfo != null && packageInfo.services != null) {
                ServiceInfo[] services = packageInfo.services;
                int length = services.length;

                for (int index = 0; index < length; ++index) {
                    ServiceInfo service = services[index];
                    if (service.name != null && service.name.equals(serviceName)) {
                        return service.processName;
                    }
                    if (Apptimize.controlFlag) {
                        break;
                    }
                }
            }
            Log2.debug(tag, strings[2] + serviceName + strings[1]);
            return "";
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log2.verbose(tag, strings[3]);
        }

        return "";
    }

    public static String getAppVersionName(Context context) {
        try {
            // A failed lookup returns a fixed table string, while a successful lookup returns
            // versionName as it is, even if null.
            PackageInfo packageInfo = getPackageInfo(context, 0);

            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log2.warn(tag, strings[7], e);
        }

        return strings[8];
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        // Capitalises only the first letter of the manufacturer: "acme" with model "Z2" gives
        // "Acme Z2". An empty manufacturer would make charAt throw.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return BuildFlags.VERSION;
    }

    public static String getOsVersion() {
        // Returns the API level number as text, such as "30", not the release name.
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Determine if the given activity has the ApptimizeExplicitlyEnabled annotation.
     */
    public static boolean isExplicitlyEnabled(Activity currentActivity) {
        // A null activity gives false. The annotation is looked up on the runtime class, so it
        // must have runtime retention to be seen.
        return currentActivity != null && currentActivity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void dispatch(BaseRunnable baseRunnable) {
        // Posts the task to the main thread when a main Handler exists, and otherwise submits it
        // to the background executor. When the controlFlag field is set, it does both.
        RunnableAdapter task = new RunnableAdapter(baseRunnable);
        if (mainHandler != null) {
            mainHandler.post(task);
            if (!Apptimize.controlFlag) {
                return;
            }
        }
        AppExecutors.background.submit(task);
    }

    public static File getStorageDir(Context context) {
        File storageDir = null;
        // Disk-write checks are relaxed for this thread around mkdirs, and the previous policy is
        // restored in finally even if the file calls throw. The result of mkdirs is ignored, so
        // the returned directory may not exist.
        StrictMode.ThreadPolicy strictThreadPolicy = StrictMode.allowThreadDiskWrites();

        try {
            storageDir = new File(context.getExternalFilesDir(null), strings[35]);
            storageDir.mkdirs();
        } finally {
            StrictMode.setThreadPolicy(strictThreadPolicy);
        }

        return storageDir;
    }

    public static void tagThreadStats() {
        // Uses the thread id as the traffic tag. Ids that fall in the reserved range are shifted
        // up by 100 until they leave it: for example, -250 becomes -150, then -50, then 50.
        int threadTag = (int) Thread.currentThread().getId();

        // Tags in the range [-256, -1] are reserved by the system
        do {
            if (threadTag < -256 || threadTag > -1) {
                break;
            }

            threadTag += 100;
        } while (!Apptimize.controlFlag);

        TrafficStats.setThreadStatsTag(threadTag);
    }

    public static String joinStrings(Collection<String> collection, String separator) {
        // Appends the separator only between elements, so ["a","b","c"] with "," gives "a,b,c",
        // and an empty collection gives an empty string.
        StringBuilder builder = new StringBuilder();
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            builder.append((String) iterator.next());
            if (!iterator.hasNext()) {
                continue;
            }

            builder.append(separator);
            if (Apptimize.controlFlag) {
                break;
            }
        }

        return builder.toString();
    }

    public static Date toDate(Long timestamp) {
        // Returns a DateValue, which callers receive as a Date; the second constructor argument is
        // always null here.
        return new DateValue(timestamp, null);
    }

    public static PackageInfo getPackageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
        // When BuildFlags.packageInfoFailCountdown is positive, each call decrements it, and the
        // call that brings it to zero throws a RuntimeException instead of looking anything up. A
        // value of 3 makes the third call fail. Callers catch RuntimeException together with
        // NameNotFoundException, so the failure ends up in their fallback path.
        if (BuildFlags.packageInfoFailCountdown > 0 && --BuildFlags.packageInfoFailCountdown == 0) {
            Log2.error(tag, strings[31]);
            throw new RuntimeException(strings[32]);
        }

        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    // Strings are stored masked and unmasked once when the class is loaded.
    private static String decode(String value) {
        // XORs each character with one of five masks, chosen by index modulo 5, so index 7 uses
        // the mask for case 2. Applying the function twice gives back the input. Interning makes
        // equal decoded strings share one instance.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 14;
                    break;
                case 3:
                    mask = 74;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        // The array length fixes the valid indexes at 0 to 52, and every strings[n] in this class
        // must fall within that range.
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "",
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }

        // Built from the last three decoded entries, so it must come after the decoding loop.
        requiredSubjectChars = new HashSet<String>(Arrays.asList(strings[52], strings[51], strings[50]));
        // Created on whichever thread first loads the class; the Handler still targets the main
        // looper.
        mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
    }
}
