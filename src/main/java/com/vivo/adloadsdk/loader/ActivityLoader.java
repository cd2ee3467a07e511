/*
 * Starts a plugin page by turning a page string and the caller's Intent into an explicit launch of
 * a host container class or a plugin activity class. loadComponent hands the work to
 * startActivity. startActivity stamps the plugin id and page into the Intent extras. It then picks
 * the target class in this order: a containerActivity extra, a container prefix in the page or the
 * P_A_C_CLASS extra, the P_P_A_CLASS extra, and finally the plugin's declared activity info mapped
 * to a container by launch mode. createContext returns null, so the base loader uses the plugin
 * class loader with the host context.
 */
package com.vivo.adloadsdk.loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.adloadsdk.VLog;
import com.vivo.adloadsdk.activity.SingleInstanceContainerActivity;
import com.vivo.adloadsdk.activity.SingleTaskContainerActivity;
import com.vivo.adloadsdk.activity.StandardContainerActivity;
import com.vivo.adloadsdk.activity.base.ContainerProxyActivity;

/**
 * Load activity and container
 *
 */
public class ActivityLoader extends PluginLoader {

    @Override
    public Object loadComponent(Context context, PluginInfo pluginInfo, String page, Object extra) throws PluginLoadException {
        // The extra is cast to Intent, so callers of this loader pass the launch Intent as the
        // extra argument.
        return startActivity(context, pluginInfo, page, (Intent) extra);
    }

    /**
     * With null here, PluginLoader.loadWithInfo keeps the host context as the context passed to
     * loadComponent, so the activity is started from the host.
     */
    @Override
    public Context createContext(Context context, PluginInfo pluginInfo) {
        // Return null then use classloader of dexinfo
        return null;
    }

    /**
     * The activity counts as multi-process only when its processName is set and differs from the
     * host package name. For example, processName "pkg:remote" with package "pkg" is
     * multi-process, while a null processName or one equal to "pkg" gets the plain host container.
     */
    public final Class resolveActivityClass(Context context, PluginActivityInfo pluginActivityInfo, PluginInfo dexInfo,
                                       int launchMode) {
        boolean isMultiProcess = false;
        if (!TextUtils.isEmpty(pluginActivityInfo.processName)
                && !TextUtils.equals(context.getPackageName(), pluginActivityInfo.processName)) {
            isMultiProcess = true;
        }

        VLog.debug("loadPlugin", "isMultiProcess = " + isMultiProcess);

        if (isMultiProcess) {
            return resolveMultiProcessClass(dexInfo, launchMode);
        } else {
            return getContainerClass(launchMode);
        }
    }

    /**
     * Maps a manifest launch mode to a host container activity. Standard mode and any unlisted
     * mode, such as singleTop, fall through to StandardContainerActivity, so the result is never
     * null.
     */
    public final Class getContainerClass(int launchMode) {
        Class clz = null;
        switch (launchMode) {
            case ActivityInfo.LAUNCH_MULTIPLE:
                clz = StandardContainerActivity.class;
                break;
            case ActivityInfo.LAUNCH_SINGLE_TASK:
                clz = SingleTaskContainerActivity.class;
                break;
            case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
                clz = SingleInstanceContainerActivity.class;
                break;
            default:
                clz = StandardContainerActivity.class;
        }
        return clz;
    }

    /**
     * Looks for a container of the same simple name under the plugin's first class base path. For
     * example, base path "a.b" with singleTask gives "a.b.SingleTaskContainerActivity". With no
     * base paths, or when Class.forName cannot find that class, the host container from
     * getContainerClass is returned instead.
     */
    public final Class resolveMultiProcessClass(PluginInfo info, int launchMode) {
        Class clz = getContainerClass(launchMode);
        if (info.classBasePaths == null || info.classBasePaths.length <= 0) {
            return clz;
        }

        String clzName = info.classBasePaths[0] + "." + clz.getSimpleName();
        try {
            clz = Class.forName(clzName);
        } catch (ClassNotFoundException e) {
            VLog.warnWithException("loadPlugin", "Class.forName err " + clzName, e);
        }
        return clz;
    }

    /**
     * Returns 0 on success and otherwise throws PluginLoadException, so PluginLoader.loadWithInfo
     * sees a non-null result and reports success.
     */
    public Integer startActivity(Context context, PluginInfo dexInfo, String page, Intent intent)
            throws PluginLoadException {
        String containerClassName = "";
        // A page of the form "Container/Page" splits into a container class name and the plugin
        // page. A string with more than one slash, such as "a/b/c", does not split into 2 parts,
        // so the whole string stays the page and no container is taken.
        if (page.contains("/")) {
            String[] strings = page.split("/");
            if (strings.length == 2) {
                containerClassName = strings[0];
                page = strings[1];
                // The container prefix is rejected unless its class descends from
                // ContainerProxyActivity, so a name that cannot be found is rejected too.
                if (!isProxyContainer(containerClassName)) {
                    VLog.warn("loadPlugin", "load activity err page not a containerActivity");
                    throw new PluginLoadException(new Exception("load activity err page not a containerActivity"));
                }
            }
        }

        // plugin_id and plugin_page travel as extras so the started activity can tell which plugin
        // and page to show.
        Bundle pluginBundle = new Bundle();
        pluginBundle.putInt("plugin_id", dexInfo.getPluginId());
        pluginBundle.putString("plugin_page", page);
        intent.putExtras(pluginBundle);

        // The plugin class loader lets the receiving side unmarshal Parcelable extras whose
        // classes live in the plugin.
        if (dexInfo.classLoader != null) {
            intent.setExtrasClassLoader(dexInfo.classLoader);
        }

        // The P_A_C_CLASS extra is consulted only when the page carried no container prefix.
        if (TextUtils.isEmpty(containerClassName)) {
            containerClassName = intent.getStringExtra("P_A_C_CLASS");
        }

        String info;
        try {
            Class clz = null;
            // A non-empty containerActivity extra wins over every other choice, including a
            // container prefix in the page.
            String containerActivity = intent.getStringExtra("containerActivity");
            if (!TextUtils.isEmpty(containerActivity)) {
                clz = Class.forName(containerActivity);
                info = "start containerActivity, clz = " + clz;
                VLog.info("loadPlugin", info);
            }
            else if (!TextUtils.isEmpty(containerClassName)) {
                clz = Class.forName(containerClassName);
            }
            else {
                String pluginActivityName = intent.getStringExtra("P_P_A_CLASS");
                if (!TextUtils.isEmpty(pluginActivityName)) {
                    // A P_P_A_CLASS class that cannot be found is logged and ignored, so the
                    // lookup by page below still runs.
                    try {
                        clz = Class.forName(pluginActivityName);
                        info = "start pluginActivity1:, clz = " + clz;
                        VLog.info("loadPlugin", info);
                    } catch (ClassNotFoundException e) {
                        info = "start pluginActivity1:, clz = " + clz + ", err";
                        VLog.debugWithException("loadPlugin", info, e);
                    }
                }

                if (clz == null) {
                    // The page is matched against the declared activity names. An undeclared page
                    // goes to the standard container.
                    PluginActivityInfo activityInfo = dexInfo.findActivityInfo(page);
                    if (activityInfo == null) {
                        clz = getContainerClass(ActivityInfo.LAUNCH_MULTIPLE);
                    }
                    else {
                        clz = resolveActivityClass(context, activityInfo, dexInfo, activityInfo.launchMode);
                        info = "start pluginActivity2:" + activityInfo + ", clz = " + clz;
                        VLog.info("loadPlugin", info);
                    }
                }
            }
            intent.setClass(context, clz);
            // An Activity started from a non-Activity context, such as an Application, needs
            // FLAG_ACTIVITY_NEW_TASK or the platform rejects the start.
            if (!(context instanceof Activity)) {
                VLog.warn("loadPlugin", "add flag NEW_TASK");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // P_A_T_type serves as the request code. Only a positive value with an Activity
            // context uses startActivityForResult; an absent value (-1) or 0 falls back to a plain
            // startActivity.
            int requestCode = intent.getIntExtra("P_A_T_type", -1);

            info = "startActivity resultCode = " + requestCode + ", context = " + context;
            VLog.info("loadPlugin", info);

            final int enter_anim = intent.getIntExtra("enterAnim", 0);
            final int exit_anim = intent.getIntExtra("exitAnim", 0);
            if (requestCode > 0 && context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
            else {
                context.startActivity(intent);
            }
            // Custom transitions apply only when both animation resource ids are positive and the
            // caller is an Activity. overridePendingTransition has to run after the start call.
            if (context instanceof Activity && enter_anim > 0 && exit_anim > 0) {
                ((Activity) context).overridePendingTransition(enter_anim, exit_anim);
            }
        } catch (Exception e) {
            // Any exception here, including ClassNotFoundException from Class.forName, is logged
            // with the page and container and then rethrown wrapped.
            VLog.errorWithException("loadPlugin", "start activity page = " + page + ", containerClass = " + containerClassName + ", err", e);
            throw new PluginLoadException(e);
        }

        return 0;
    }

    /**
     * Walks the superclass chain of the named class up to Object and returns true on reaching
     * ContainerProxyActivity. A name that cannot be loaded returns false.
     */
    public final boolean isProxyContainer(String containerClassName) {
        boolean isContainer = false;
        try {
            Class<?> tempClass = Class.forName(containerClassName);
            while (tempClass != Object.class) {
                if (tempClass == ContainerProxyActivity.class) {
                    isContainer = true;
                    return isContainer;
                }
                tempClass = tempClass.getSuperclass();
            }
        } catch (ClassNotFoundException e) {
            isContainer = false;
        }
        return isContainer;
    }

}
