/*
 * Replaces React Native's MainReactPackage so that the Networking native module is created with a
 * NetworkInterceptorCreator whose create returns a new TSInterceptor. getModule builds that module
 * directly by name and delegates every other name. getNativeModules takes the spec list from a
 * fresh React package built with the same config and swaps its Networking entry for one whose
 * provider builds the intercepted module. Reflection is used for each delegation and for building
 * the ModuleSpec, and failures fall back to the original spec or to null.
 */
package com.valvivik.net.react;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkInterceptorCreator;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.shell.MainPackageConfig;
import com.valvivik.net.okhttp3.TSInterceptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Provider;

import okhttp3.Interceptor;

public class MainReactPackage extends com.facebook.react.shell.MainReactPackage {

    // handed on to the React package instances that build the other modules
    private MainPackageConfig config;

    public MainReactPackage() {
        super();
    }

    public MainReactPackage(MainPackageConfig config) {
        super(config);
        // The no-arg constructor leaves config null, and that null is what the delegating calls
        // pass to the React package's constructor.
        this.config = config;
    }

    final class InterceptorCreator implements NetworkInterceptorCreator {
        public final Interceptor create() {
            return new TSInterceptor();
        }
    }

    private ModuleSpec replaceNetworkingSpec(final ReactApplicationContext reactContext, ModuleSpec moduleSpec) {
        Provider<NativeModule> provider = new Provider<NativeModule>() {

            public final NativeModule get() {
                List<NetworkInterceptorCreator> list = new ArrayList<NetworkInterceptorCreator>();
                list.add(new InterceptorCreator());
                return new NetworkingModule(reactContext, list);
            }
        };
        Class<ModuleSpec> specClass = ModuleSpec.class;
        ModuleSpec result = null;
        try {
            // The public two-argument constructor is tried first, then the static nativeModuleSpec
            // factory; if neither works, the original spec is returned and the module stays
            // without the interceptor.
            result = specClass.getConstructor(Class.class, Provider.class).newInstance(NetworkingModule.class, provider);
        } catch (Exception e) {
            try {
                Method method = specClass.getMethod("nativeModuleSpec", Class.class, Provider.class);
                method.setAccessible(true);
                result = (ModuleSpec)method.invoke(null, NetworkingModule.class, provider);
            } catch (Exception exception) {
                result = moduleSpec;
            }
        }

        return result;
    }

    private List<ModuleSpec> replaceNetworkingModules(ReactApplicationContext reactContext, List<ModuleSpec> moduleSpecs) {
        // The input list is copied, so the caller's list is left untouched.
        List<ModuleSpec> list = new ArrayList<ModuleSpec>(moduleSpecs);
        for (int i = 0; i < list.size(); i++) {
            ModuleSpec moduleSpec = list.get(i);
            boolean isNetworking = false;
            // Specs that carry a type match on NetworkingModule; those without one match on a
            // getName() result of "Networking", and any reflection error counts as no match.
            if (moduleSpec.getType() != null) {
                if (NetworkingModule.class.equals(moduleSpec.getType())) {
                    isNetworking = true;
                }
            } else {
                try {
                    Method method = ModuleSpec.class.getMethod("getName");
                    method.setAccessible(true);
                    isNetworking = "Networking".equals(method.invoke(moduleSpec));
                } catch (Exception e) {}
            }

            if (isNetworking) {
                list.set(i, replaceNetworkingSpec(reactContext, moduleSpec));
                // Only the first Networking spec is replaced.
                break;
            }
        }
        return list;
    }

    public NativeModule getModule(String moduleName, ReactApplicationContext reactContext) {
        NativeModule module = null;

        if ("Networking".equals(moduleName)) {
            module = new NetworkingModule(reactContext, Arrays.asList(new NetworkInterceptorCreator[]{new InterceptorCreator()}));
        } else {
            try {
                // Other modules come from a fresh instance of the React MainReactPackage, created
                // with this package's config. Any failure yields null.
                Method method = super.getClass().getSuperclass().getMethod("getModule", String.class,ReactApplicationContext.class);
                method.setAccessible(true);
                // super.getClass() is the runtime class, so getSuperclass() names the React
                // MainReactPackage; invoking on a plain instance of it runs React's code and does
                // not re-enter these overrides.
                module = (NativeModule) method.invoke(super.getClass().getSuperclass().getConstructor(MainPackageConfig.class).newInstance(config), new Object[]{moduleName, reactContext});
            } catch (Exception e) {
                module = null;
            }
        }

        return module;
    }

    public List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext) {
        List<ModuleSpec> result = null;

        try {
            Method method = super.getClass().getSuperclass().getMethod("getNativeModules",
                    ReactApplicationContext.class);
            method.setAccessible(true);
            result = (List<ModuleSpec>) method.invoke(super.getClass().getSuperclass().getConstructor(MainPackageConfig.class).newInstance(config), reactContext);
            result = replaceNetworkingModules(reactContext, result);

        } catch (Exception e) {
            // Any failure, including a null list from React, makes the method return null.
            result = null;
        }

        return result;
    }
}
