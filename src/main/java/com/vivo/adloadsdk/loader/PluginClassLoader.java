/*
 * Loads plugin classes from a dex or APK path, searching the plugin's own dex before the parent
 * loader.
 */
package com.vivo.adloadsdk.loader;

import com.vivo.adloadsdk.LightApp;
import com.vivo.adloadsdk.VLog;

import dalvik.system.DexClassLoader;

import java.util.List;

public class PluginClassLoader extends DexClassLoader {

    public List whitelist;

    public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
        VLog.debug("PluginClassLoader", "=======> PluginClassLoader create " + dexPath);
        LightApp.getInstance().getClassLoadInterceptor();
    }

    @Override
    public String findLibrary(String name) {
        return super.findLibrary(name);
    }

    /**
     * Reverses the usual parent-first order. An already loaded class is reused; otherwise
     * findClass searches the plugin dex, and the parent chain is asked only when that fails. As a
     * result, a plugin class shadows a host class with the same name.
     */
    @Override
    public Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        Class<?> clz = findLoadedClass(name);
        if (clz == null) {
            try {
                clz = findClass(name);
            } catch (Exception e) {
            }
        }
        if (clz == null) {
            clz = super.loadClass(name, resolve);
        }
        return clz;
    }

    public void setWhitelist(List whitelist) {
        this.whitelist = whitelist;
    }

    /**
     * Matches by prefix. Base path "a.b" accepts "a.b.C" and also "a.bc.D". A null or empty list
     * accepts nothing.
     */
    public boolean isWhitelisted(String name) {
        if (whitelist == null || whitelist.size() <= 0) {
            return false;
        }
        for (int i = 0; i < whitelist.size(); i++) {
            if (name.startsWith((String) whitelist.get(i))) {
                return true;
            }
        }
        return false;
    }

}
