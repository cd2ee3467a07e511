/*
 * SDK singleton. Its class-load interceptor is a ClassLoader, made once, that finds a class
 * through the registered plugin class loaders whose whitelist accepts the name.
 */
package com.vivo.adloadsdk;

import com.vivo.adloadsdk.loader.PluginInfo;
import com.vivo.adloadsdk.manager.PluginManager;

public class LightApp {
    private static final LightApp INSTANCE = new LightApp();
    public ClassLoader classLoadInterceptor;

    public static LightApp getInstance() {
        return INSTANCE;
    }

    public synchronized ClassLoader getClassLoadInterceptor() {
        if (classLoadInterceptor == null) {
            classLoadInterceptor = new ClassLoader(null) {
                @Override
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    for (PluginInfo info : PluginManager.getInstance().loadedPlugins.values()) {
                        if (info.classLoader != null && info.classLoader.isWhitelisted(name)) {
                            return info.classLoader.loadClass(name);
                        }
                    }
                    throw new ClassNotFoundException(name);
                }
            };
        }
        return classLoadInterceptor;
    }
}
