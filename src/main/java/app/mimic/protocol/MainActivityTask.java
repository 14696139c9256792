/*
 * Runs one of three background jobs for the main activity, chosen by taskId, and hands each result
 * on through a runnable posted with runOnUiThread. Job 0 asks the API for update metadata and
 * reports it only when its version code beats the installed one. Job 1 builds a sorted list of
 * other launchable apps, each with a base64 PNG icon. The default job cuts the stored excluded-app
 * set down to packages still installed and saves it back. Between runs, no state is kept beyond
 * that shared preference.
 */
package app.mimic.protocol;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import channel.ResultCallback;
import ru.zaltavan.mimic_client.MainActivity;
import ru.zaltavan.mimic_client.MimicVpnService;
import vpn.forwarder.TunnelTask;

/** Background work started from [MainActivity]; each variant posts its result back on the UI thread. */
public final class MainActivityTask implements Runnable {
    /**
     * Selects the job in run: 0 is the update check, 1 is the app list, and every other value is
     * the excluded-app cleanup.
     */
    public final int taskId;
    public final MainActivity activity;
    public final ResultCallback callback;

    public MainActivityTask(MainActivity mainActivity, ResultCallback resultCallback, int taskId) {
        this.taskId = taskId;
        this.activity = mainActivity;
        this.callback = resultCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Map result;
        List resultList;
        int id = this.taskId;
        Map map = null;
        switch (id) {
            // map stays null unless a newer version is found, so null is handed on for no update,
            // a non-200 reply or a parse failure.
            case 0: {
                MainActivity mainActivity = this.activity;
                ResultCallback resultCallback = this.callback;
                int state = MainActivity.companionState;
                ResultCallback updateState = UpdateNotifier.updateState;
                Intrinsics.checkNotNullParameter(mainActivity, "context");
                UpdateInfo updateInfo;
                HttpURLConnection connection = null;
                try {
                    connection = MimicApi.openApiConnection("/api/update");
                    // Any status other than 200 counts as no update, and the body is not read.
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
                        JSONObject jSONObject = new JSONObject(TextStreamsKt.readText(new BufferedReader(inputStreamReader, 8192)));
                        // version_code, version_name and url are required, so a missing one throws
                        // JSONException and ends in the catch below as no update. changelog falls
                        // back to an empty string.
                        updateInfo = new UpdateInfo(jSONObject.getInt("version_code"), jSONObject.getString("version_name"), jSONObject.getString("url"), jSONObject.optString("changelog", ""));
                    } else {
                        updateInfo = null;
                    }
                } catch (Exception e) {
                    Log.d("UpdateChecker", "fetchUpdateInfo: " + e.getMessage());
                    updateInfo = null;
                } finally {
                    // The connection is released on every path, parse failures included.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                if (updateInfo != null) {
                    // No update is reported when the installed version cannot be read.
                    Integer installedVersion;
                    try {
                        installedVersion = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionCode;
                    } catch (Exception e) {
                        installedVersion = null;
                    }
                    // Only a strictly greater code is reported: a server code of 42 against an
                    // installed 42 gives null, while 43 gives the map.
                    if (installedVersion != null && updateInfo.versionCode > installedVersion) {
                        Log.i("UpdateChecker", "update available: " + updateInfo.versionName + " (code " + updateInfo.versionCode + ")");
                        map = MapsKt.mapOf(new Pair("version_code", Integer.valueOf(updateInfo.versionCode)), new Pair("version_name", updateInfo.versionName), new Pair("url", updateInfo.url), new Pair("changelog", updateInfo.changelog));
                    }
                }
                // The result, possibly null, is handed off on the UI thread inside a TunnelTask of
                // variant 3.
                mainActivity.runOnUiThread(new TunnelTask(resultCallback, 3, map));
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                ResultCallback resultCallback = this.callback;
                int state = MainActivity.companionState;
                try {
                    PackageManager packageManager = mainActivity.getPackageManager();
                    // Only activities that answer MAIN with the LAUNCHER category are listed, that
                    // is, apps with a launcher entry.
                    Intent launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                    Intrinsics.checkNotNullExpressionValue(launcherIntent, "addCategory(...)");
                    Iterable activities = packageManager.queryIntentActivities(launcherIntent, 0);
                    Intrinsics.checkNotNullExpressionValue(activities, "queryIntentActivities(...)");
                    ArrayList otherApps = new ArrayList();
                    for (Object candidate : activities) {
                        ActivityInfo activityInfo = ((ResolveInfo) candidate).activityInfo;
                        // The app's own package is dropped, so it never appears in its own list.
                        if (!Intrinsics.areEqual(activityInfo != null ? activityInfo.packageName : null, mainActivity.getPackageName())) {
                            otherApps.add(candidate);
                        }
                    }
                    // Keeps only the first activity per package, since one app can expose several
                    // launcher activities. A null package name is kept once and then skipped
                    // below, because its activityInfo is null.
                    HashSet seenPackages = new HashSet();
                    ArrayList uniqueApps = new ArrayList();
                    for (Object candidate : otherApps) {
                        ActivityInfo activityInfo = ((ResolveInfo) candidate).activityInfo;
                        if (seenPackages.add(activityInfo != null ? activityInfo.packageName : null)) {
                            uniqueApps.add(candidate);
                        }
                    }
                    ArrayList apps = new ArrayList();
                    Iterator iterator = uniqueApps.iterator();
                    while (iterator.hasNext()) {
                        ResolveInfo resolveInfo = (ResolveInfo) iterator.next();
                        ActivityInfo activityInfo = resolveInfo.activityInfo;
                        if (activityInfo != null) {
                            String packageName = activityInfo.packageName;
                            String icon = "";
                            try {
                                Drawable applicationIcon = packageManager.getApplicationIcon(packageName);
                                Intrinsics.checkNotNullExpressionValue(applicationIcon, "getApplicationIcon(...)");
                                // Every icon is drawn into a fixed 72 by 72 ARGB bitmap, so all
                                // icons come out the same size whatever the drawable's own
                                // dimensions.
                                Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
                                Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
                                applicationIcon.setBounds(0, 0, 72, 72);
                                applicationIcon.draw(new Canvas(bitmap));
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                // Flag 2 is Base64.NO_WRAP, which gives a single line with no
                                // newlines. If loading or drawing the icon throws, the app is
                                // still listed with an empty icon string.
                                icon = Base64.encodeToString(stream.toByteArray(), 2);
                            } catch (Exception e) {
                            }
                            // Each entry is a map with name, package and icon keys.
                            result = MapsKt.mapOf(new Pair("name", resolveInfo.loadLabel(packageManager).toString()), new Pair("package", packageName), new Pair("icon", icon));
                        } else {
                            result = null;
                        }
                        if (result != null) {
                            apps.add(result);
                        }
                    }
                    AppNameComparator comparator = new AppNameComparator();
                    // Lists of zero or one entry are copied unsorted. Larger ones are sorted with
                    // AppNameComparator as an array and then wrapped as a fixed-size list view.
                    if (apps.size() <= 1) {
                        resultList = CollectionsKt.toList(apps);
                    } else {
                        Object[] array = apps.toArray(new Object[0]);
                        Intrinsics.checkNotNullParameter(array, "<this>");
                        if (array.length > 1) {
                            Arrays.sort(array, comparator);
                        }
                        resultList = ArraysKt.asList(array);
                    }
                    mainActivity.runOnUiThread(new ListDispatchRunnable(resultCallback, resultList, 1));
                    return;
                } catch (Exception e) {
                    // Any failure while querying or building the list is handed off as a
                    // TunnelTask of variant 4 carrying the exception, instead of a partial list.
                    mainActivity.runOnUiThread(new TunnelTask(resultCallback, 4, e));
                    return;
                }
            }
            // Any taskId other than 0 or 1 lands here.
            default: {
                MainActivity mainActivity = this.activity;
                ResultCallback resultCallback = this.callback;
                int state = MainActivity.companionState;
                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("mimic_vpn", 0);
                // A null set means nothing was ever saved, so the service's default exclusions
                // apply.
                Set<String> stringSet = sharedPreferences.getStringSet("excluded_apps", null);
                if (stringSet == null) {
                    stringSet = MimicVpnService.defaultExcludedApps;
                }
                Set<String> set = stringSet;
                boolean running = MimicVpnService.isRunning;
                PackageManager packageManager = mainActivity.getPackageManager();
                Intrinsics.checkNotNullExpressionValue(packageManager, "getPackageManager(...)");
                // Only packages that are still installed survive: stored {a, b} with installed {a,
                // c} gives [a].
                List excludedApps = CollectionsKt.toList(CollectionsKt.intersect(set, MimicApi.installedPackageNames(packageManager)));
                // Writing the pruned set back drops uninstalled apps from storage. On the first
                // run it also saves the defaults.
                sharedPreferences.edit().putStringSet("excluded_apps", CollectionsKt.toSet(excludedApps)).apply();
                // The pruned list is handed on through a ListDispatchRunnable of variant 0.
                mainActivity.runOnUiThread(new ListDispatchRunnable(resultCallback, excludedApps, 0));
                return;
            }
        }
    }
}
