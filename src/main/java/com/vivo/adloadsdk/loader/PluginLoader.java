/*
 * Defines the shared load flow for plugin components. A caller picks the plugin by id, as the
 * current plugin, or by a given PluginInfo. loadWithInfo then builds a context and class loader,
 * registers the loader with PluginManager, and delegates to the subclass's loadComponent. The
 * class loader is cached on the PluginInfo so later loads reuse it. DataReporter gets a start
 * event, then a failure event (-1) or a success event (1) with the elapsed milliseconds.
 */
package com.vivo.adloadsdk.loader;

import android.content.Context;

import com.vivo.adloadsdk.VLog;
import com.vivo.adloadsdk.activity.base.PluginContext;
import com.vivo.adloadsdk.datareporter.DataReporter;
import com.vivo.adloadsdk.manager.PluginManager;

import java.util.Arrays;

/**
 * Base plugin loader
 *
 */
public abstract class PluginLoader {

    /**
     * Subclasses return the loaded component. A null return makes loadWithInfo skip the success
     * event.
     */
    public abstract Object loadComponent(Context context, PluginInfo pluginInfo, String page, Object extra) throws PluginLoadException;



    /**
     * Builds the loader from the APK path, dex output directory and native library path, with the
     * host class loader as parent. It sets the whitelist to the class base paths and stores the
     * loader on pluginInfo, so each later call returns the same instance.
     */
    public ClassLoader getOrCreateClassLoader(PluginInfo pluginInfo, Context context){
        PluginClassLoader classLoader = pluginInfo.classLoader;
        if(classLoader == null) {
            classLoader = new PluginClassLoader(pluginInfo.getApkFilePath(),
                    pluginInfo.dexPath,
                    pluginInfo.libraryPath,
                    context.getClassLoader());
            VLog.debug("PluginClassLoader", "PluginClassLoader create " + pluginInfo.pluginId);
            if (pluginInfo.classBasePaths != null) {
                classLoader.setWhitelist(Arrays.asList(pluginInfo.classBasePaths));
            }
            pluginInfo.classLoader = classLoader;
        }
        return classLoader;
    }

    /**
     * The default context wraps the plugin class loader. A subclass that returns null makes
     * loadWithInfo fall back to the host context.
     */
    public Context createContext(Context context, PluginInfo pluginInfo) {
        PluginContext pluginContext = new PluginContext();
        pluginContext.init(pluginInfo, context, (PluginClassLoader) getOrCreateClassLoader(pluginInfo, context));
        return pluginContext;
    }

    public Object loadById(Context hostContext, Object extra, int pluginId, String page) {
        PluginInfo pluginInfo = PluginManager.getInstance().getPluginInfo(pluginId);
        return loadWithInfo(hostContext, extra, pluginInfo, page);
    }

    public Object loadWithCurrent(Context hostContext, Object extra, String page) {
        PluginInfo pluginInfo = PluginManager.getInstance().getCurrentPluginInfo();
        return loadWithInfo(hostContext, extra, pluginInfo, page);
    }

    public Object loadWithInfo(Context hostContext, Object extra, PluginInfo pluginInfo, String page) {
        DataReporter.report(pluginInfo, page, 0, 0, getClass().getSimpleName(), null);
        Object result = null;
        long startTime = System.currentTimeMillis();
        // A missing plugin, such as an unknown id, is reported with status -1 and zero cost and
        // yields null instead of an exception.
        if (pluginInfo == null) {
            VLog.error("loadPlugin", "start load but info is null " + page);
            Exception throwable = new Exception("load err info is null");
            DataReporter.report(pluginInfo, page, -1, 0, getClass().getSimpleName(), throwable);
            return null;
        }
        Context context;
        ClassLoader classLoader;
        Context pluginContext = createContext(hostContext, pluginInfo);
        if (pluginContext == null) {
            classLoader = getOrCreateClassLoader(pluginInfo, hostContext);
            context = hostContext;
        } else {
            classLoader = pluginContext.getClassLoader();
            context = pluginContext;
        }
        // Registration happens before loadComponent, so PluginManager knows the loader even when
        // loading then fails.
        PluginManager.getInstance().registerClassLoader(pluginInfo, classLoader);
        try {
            result = loadComponent(context, pluginInfo, page, extra);
        } catch (PluginLoadException e) {
            VLog.error("loadPlugin", "load err " + e);
            DataReporter.report(pluginInfo, page, -1, System.currentTimeMillis() - startTime, getClass().getSimpleName(), e);
        }
        // Success is reported only for a non-null result. A null from loadComponent produces
        // neither a success nor a failure event.
        if (result != null) {
            DataReporter.report(pluginInfo, page, 1, System.currentTimeMillis() - startTime, getClass().getSimpleName(), null);
        }
        VLog.debug("loadPlugin", "load finish result = " + result + ", and cost " + (System.currentTimeMillis() - startTime));
        return result;
    }

}
