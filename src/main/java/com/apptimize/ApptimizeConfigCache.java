/*
 * Keeps per-device, optionally per-process, state that decides whether Apptimize's extra logging
 * is enabled and why. The constructor reads stored entries, a cache file and string sets from
 * PrefStore, and uses them to fill flags that later calls read. The flags are cachedValue (a
 * reason string), blacklisted, whitelisted and enabled. applyServerConfig can switch logging on
 * from a server whitelist, and log() tags messages using those flags. reportPending sends the
 * stored entry and the flag state to the error reporter. Disk access runs with StrictMode relaxed,
 * and the old policy is restored afterwards.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeConfigCache {
   // Encoded entries, decoded once when the class is loaded.
   private static final String[] strings = decode(new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", ""
   });
   private static final String logTag;
   /**
    * Holds the cache file's contents or a marker from strings; any non-null value means
    * recordDevice has run, and log() and reportPending include it.
    */
   private String cachedValue;
   private final Context appContext;
   private final boolean blacklisted;
   /**
    * Entry opened under cacheKey(); reportPending sets it to null after reporting it once.
    */
   CacheEntry currentEntry;
   private boolean enabled;
   private String processName;
   CacheEntry previousEntry;
   private final File cacheFile;
   private final boolean persistent;
   private boolean whitelisted;


   /**
    * The process name must be resolved before cacheKey(), idKey() and cacheFileName() are called,
    * because all three build their names from it.
    */
   public ApptimizeConfigCache(Context context, AppContext apptimizeContext, boolean perProcess, boolean persistent) {
      boolean controlFlag = Apptimize.controlFlag;
      this.processName = "";
      this.currentEntry = null;
      this.previousEntry = null;
      this.cachedValue = null;
      this.enabled = false;
      this.whitelisted = false;
      this.appContext = context.getApplicationContext();
      this.persistent = persistent;
      if(persistent || perProcess) {
         // Below API 19, and when neither persistent nor perProcess is set, no file or store is
         // used and logging starts enabled.
         if(Build.VERSION.SDK_INT < 19) {
            this.cacheFile = null;
            this.blacklisted = false;
            this.cachedValue = null;
            this.whitelisted = false;
            this.enabled = true;
            Apptimize.printWarning(strings[20]);
            return;
         }

         if(perProcess) {
            try {
               int pid = Process.myPid();
               // Matches this process's pid against the running processes; if the lookup throws,
               // the name stays empty and the non-process-specific keys are used.
               ActivityManager activityManager = (ActivityManager)context.getSystemService(strings[14]);

               for(ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                  if(info.pid == pid) {
                     this.processName = info.processName;
                     if(!controlFlag) {
                        break;
                     }
                  }

                  if(controlFlag) {
                     break;
                  }
               }
            } catch (Exception e) {
               // The process name stays empty when it cannot be looked up.
            }
         }

         this.currentEntry = StorageUtils.openStore(context, apptimizeContext, this.cacheKey());
         if(this.currentEntry != null) {
            Log2.verbose(logTag, strings[16] + this.currentEntry.getTimestamp().getTime() + " " + this.currentEntry.getTimestamp() + strings[13] + this.currentEntry.getDetails());
         }

         this.previousEntry = StorageUtils.createStore(context, apptimizeContext, this.idKey());
         if(this.previousEntry != null) {
            Log2.verbose(logTag, strings[21] + this.previousEntry.getTimestamp().getTime() + " " + this.previousEntry.getTimestamp());
         }

         // allowThreadDiskReads returns the previous policy, and the finally block restores it, so
         // the relaxed policy covers only the file read.
         StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();

         try {
            this.cacheFile = new File(context.getCacheDir(), this.cacheFileName());
            this.cachedValue = this.readCache();
         } finally {
            StrictMode.setThreadPolicy(policy);
         }

         // A leftover cache file counts as a signal: the device is recorded and the file is
         // deleted, so the next start only sees it if writeCache runs again.
         if(this.cachedValue != null) {
            this.recordDevice();
            this.cacheFile.delete();
         }

         if(this.currentEntry != null && this.currentEntry.getDetails() != null && this.currentEntry.getDetails().length() > 0) {
            String[] parts = this.currentEntry.getDetails().split("");
            if(parts.length > 0 && parts[0].equals(strings[17])) {
               this.cachedValue = strings[19];
               this.recordDevice();
            }
         }

         // The current entry was written less than a minute after the previous one.
         if(this.cachedValue == null && this.currentEntry != null && this.previousEntry != null && this.currentEntry.getTimestamp().getTime() < this.previousEntry.getTimestamp().getTime() + 60000L) {
            this.cachedValue = strings[22];
            this.recordDevice();
         }

         Set<String> blacklist = this.readStringSet(strings[18]);
         // blacklisted is final and fixed here; applyServerConfig can later change only enabled
         // and whitelisted.
         this.blacklisted = blacklist.contains(ConditionValidator.currentId());
         Log2.verbose(logTag, strings[23] + this.blacklisted + strings[15] + blacklist);
         this.whitelisted = this.readStringSet(strings[12]).contains(ConditionValidator.currentId());
         // Starts enabled only for a whitelisted device; the other branches start enabled
         // unconditionally.
         this.enabled = this.whitelisted;
      } else {
         this.cacheFile = null;
         this.blacklisted = false;
         this.cachedValue = null;
         this.whitelisted = false;
         this.enabled = true;
      }

   }

   private static String[] decode(String[] encoded) {
      String[] decoded = new String[encoded.length];
      for(int index = 0; index < encoded.length; ++index) {
         decoded[index] = decode(encoded[index]);
      }
      return decoded;
   }

   // XOR with a repeating five-value key.
   private static String decode(String encoded) {
      // Characters are XORed in place, with the key chosen by index mod 5, so index 7 uses the
      // case 2 key. Interning makes equal decoded strings share one instance.
      char[] chars = encoded.toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 15;
            break;
         case 1:
            key = 114;
            break;
         case 2:
            key = 23;
            break;
         case 3:
            key = 96;
            break;
         default:
            key = 58;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      return new String(chars).intern();
   }

   private String cacheDirName() {
      return strings[36];
   }

   private String cacheFileName() {
      // An empty process name gives a file name of a prefix plus the current id; otherwise the
      // process name is inserted between the prefix and the id.
      return this.processName.equals("")?strings[11] + ConditionValidator.currentId():strings[10] + this.processName + "" + ConditionValidator.currentId();
   }

   private String cacheKey() {
      return this.processName.equals("")?strings[9]:strings[8] + this.processName;
   }

   private String idKey() {
      return this.processName.equals("")?strings[25]:strings[26] + this.processName;
   }

   /**
    * Reads the device set under one key, adds the current id (a HashSet ignores duplicates) and
    * writes the result as a JSON array under another key.
    */
   private void recordDevice() {
      String id = ConditionValidator.currentId();
      Log2.info(logTag, strings[28] + this.cachedValue);
      Set<String> devices = this.readStringSet(strings[27]);
      devices.add(id);
      this.storeValue(strings[29], (new JSONArray(devices)).toString());
   }

   /**
    * A missing or non-array key gives an empty set. Entries that getString rejects are logged and
    * skipped, and a true boolean flag adds the current id.
    */
   private static Set<String> parseSet(JSONObject object, String key) {
      HashSet<String> values = new HashSet<>();
      JSONArray array = object.optJSONArray(key);
      boolean controlFlag = Apptimize.controlFlag;
      if(array != null) {
         int index = 0;

         while(true) {
            if(index >= array.length()) {
               break;
            }

            try {
               values.add(array.getString(index));
            } catch (JSONException e) {
               Log2.warn(logTag, strings[5], e);
            }

            ++index;
            if(controlFlag) {
               break;
            }
         }
      }

      if(object.optBoolean(strings[6])) {
         values.add(ConditionValidator.currentId());
      }

      return values;
   }

   private synchronized void storeValue(String key, String value) {
      PrefStore.getInstance().putString(this.appContext, key, value);
   }

   /**
    * The whitelist is parsed before the try, so the finally block can check it even when storing
    * the other set throws.
    */
   public void applyServerConfig(JSONObject config) {
      Set<String> whitelist = parseSet(config, strings[35]);
      try {
         Set<String> stored = parseSet(config, strings[34]);
         this.storeValue(strings[33], (new JSONArray(stored)).toString());
      } finally {
         if(whitelist.contains(ConditionValidator.currentId())) {
            boolean newlyEnabled = true;
            // Reading and setting the flag under the lock means only the caller that moves enabled
            // from false to true calls onLoggingEnabled, and it does so outside the lock.
            synchronized(this) {
               if(this.enabled) {
                  newlyEnabled = false;
               }

               this.enabled = true;
               this.whitelisted = true;
            }

            if(newlyEnabled) {
               Apptimize.onLoggingEnabled();
            }
         }
      }
   }

   public synchronized boolean getEnabled() {
      return this.enabled;
   }

   public String getCacheFilePath(Context context) {
      return StorageUtils.getFile(context, this.cacheKey()).getAbsolutePath();
   }

   public String getDataFilePath(Context context) {
      File file;
      if(BuildFlags.useStorageDir) {
         file = new File(AppUtils.getStorageDir(context), this.cacheDirName());
      } else {
         file = StorageUtils.getFile(context, this.cacheDirName());
      }

      return file.getAbsolutePath();
   }

   public synchronized void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Returns false without logging when disabled. The prefix depends on whitelisted, then
    * persistent, and a non-null cachedValue adds a reason segment.
    */
   public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
      boolean controlFlag = Apptimize.controlFlag;
      if(this.getEnabled()) {
         String prefix;
         prefixChosen: {
            if(this.whitelisted) {
               prefix = strings[37] + ConditionValidator.currentId() + strings[41];
               if(!controlFlag) {
                  break prefixChosen;
               }
            }

            if(this.persistent) {
               prefix = strings[42];
               if(controlFlag) {
                  prefix = strings[38];
               }
            } else {
               prefix = strings[38];
            }
         }

         String reason = this.cachedValue != null ? strings[40] + this.cachedValue + "" : "";
         String text = prefix + reason + strings[39] + message;
         // With Apptimize.controlFlag false, each case logs at its own level and returns; an index
         // outside 1–5 logs nothing but still returns true.
         switch(LogLevelMapping.logLevelIndexes[level.ordinal()]) {
         case 1:
            Log2.verbose(tag, text);
            if(!controlFlag) {
            	return true;
            }
         case 2:
            Log2.debug(tag, text);
            if(!controlFlag) {
            	return true;
            }
         case 3:
            Log2.info(tag, text);
            if(!controlFlag) {
            	return true;
            }
         case 4:
            Log2.warn(tag, text);
            if(!controlFlag) {
            	return true;
            }
         case 5:
            Log2.error(tag, text);
         }
        
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns true only if the write and flush succeed and the close succeeds; a failed close
    * returns false even after a full write.
    */
   public synchronized boolean writeCache(String value) {
      StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

      try {
         FileOutputStream stream = null;
         boolean written;

         try {
            stream = new FileOutputStream(this.cacheFile);
            byte[] bytes = value.getBytes(strings[7]);
            stream.write(bytes, 0, bytes.length);
            stream.flush();
            written = true;
         } catch (IOException e) {
            written = false;
         } finally {
            if(stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
                  return false;
               }
            }

         }
         
         return written;
      } finally {
         StrictMode.setThreadPolicy(policy);
      }

   }

   public synchronized void deleteCache() {
      StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

      try {
         this.cacheFile.delete();
      } finally {
         StrictMode.setThreadPolicy(policy);
      }

   }

   public synchronized boolean isAllowed() {
      boolean allowed;
      // True only when the device is neither blacklisted nor currently enabled.
      if(!blacklisted && !enabled) {
         allowed = true;
      } else {
         allowed = false;
      }

      return allowed;
   }

   /**
    * Requires cacheFile to be set, which happens only in the storage branch of the constructor.
    * Returns the first token under the configured delimiter, and any read failure is logged and
    * yields null.
    */
   public String readCache() {
      if(!this.cacheFile.exists()) {
         return null;
      } else {
         Scanner scanner = null;
         String value = null;

         try {
            scanner = new Scanner(this.cacheFile, strings[3]);
            value = scanner.useDelimiter(strings[2]).next();
         } catch (Exception e) {
            Log2.verbose(logTag, strings[4] + ConditionValidator.describe(e));
         } finally {
            if(scanner != null) {
               scanner.close();
            }

         }

         return value;
      }
   }

   /**
    * A missing key yields an empty set. A parse failure is logged and returns whatever strings
    * were added before it.
    */
   private synchronized Set<String> readStringSet(String key) {
      boolean controlFlag = Apptimize.controlFlag;
      HashSet<String> values = new HashSet<>();
      String stored = PrefStore.getInstance().getString(this.appContext, key, (String)null);
      if(stored != null) {
         try {
            JSONArray array = new JSONArray(stored);
            int index = 0;

            while(index != array.length()) {
               values.add(array.getString(index));
               ++index;
               if(controlFlag) {
                  break;
               }
            }
         } catch (JSONException e) {
            Log2.warn(logTag, strings[24], e);
         }

         return values;
      } else {
         return values;
      }
   }

   /**
    * Each signal is reported at most once per instance for the stored entry, since currentEntry is
    * cleared after reporting.
    */
   public void reportPending(AppContext apptimizeContext) {
      if(this.currentEntry != null) {
         Map<String, String> details = new HashMap<>();
         if(this.currentEntry.getDetails() != null && this.currentEntry.getDetails().length() > 0) {
            details.put(strings[1], this.currentEntry.getDetails());
         }

         apptimizeContext.getErrorReporter().report(ReportKind.STORED_ENTRY, details);
         this.currentEntry = null;
      }

      if(this.cachedValue != null && this.cachedValue.length() != 0) {
         Map<String, String> details = new HashMap<>();
         details.put(strings[0], this.cachedValue);
         apptimizeContext.getErrorReporter().report(ReportKind.DEVICE_FLAGGED, details);
         // With the flag false, a flagged reason suppresses the separate blacklist report, so a
         // device is reported as flagged only once.
         if(!Apptimize.controlFlag) {
            return;
         }
      }

      if(this.blacklisted) {
         apptimizeContext.getErrorReporter().report(ReportKind.DEVICE_FLAGGED);
      }

   }

   public static void flushStaleCaches(Context context, AppContext apptimizeContext) {
	  boolean controlFlag = Apptimize.controlFlag;
      // listFiles can return null, for example when the directory is unreadable, and that is
      // treated the same as an empty directory.
      File[] files = StorageUtils.getFilesDir(context).listFiles();
      if(files != null && files.length > 0) {
         File[] candidates = files;
         int count = files.length;
        
         for(int index = 0; index < count; ++index ) {
            File file = candidates[index];
            // Files whose names start with any of the three prefixes are reopened through
            // openStore.
            if(file.getName().startsWith(strings[32]) || file.getName().startsWith(strings[30]) || file.getName().startsWith(strings[31])) {
               StorageUtils.openStore(context, apptimizeContext, file.getName());
            }
            if(controlFlag) {
            	break;
            }
         }
      }

   }

   static {
      // The class's simple name is used as the tag for every log call in the class.
      logTag = ApptimizeConfigCache.class.getSimpleName();
   }
}
