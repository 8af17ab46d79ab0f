package com.valvivik;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The object behind the Z8XHJJY JavaScript interface, and the reflection helpers of the proxies.
 */
public class Helper {

    public static Field getDeclaredField(Class<?> cls, String name) {
        try {
            return cls.getDeclaredField(name);
        } catch (Exception e) {
            return null;
        }
    }

    // looked up through reflection itself, so that hidden platform members are reached too
    public static Method getHiddenMethod(Class<?> cls, String name, Class<?>[] params) throws Exception {
        Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
        return (Method) getDeclaredMethod.invoke(cls, name, params);
    }

    public static Field getHiddenField(Class<?> cls, String name) throws Exception {
        Method getDeclaredField = Class.class.getDeclaredMethod("getDeclaredField", String.class);
        return (Field) getDeclaredField.invoke(cls, name);
    }

    /**
     * Puts assets/<name>.jar in front of a dex class loader's path; without the asset or a dex loader
     * nothing changes.
     */
    public static void injectAssetJar(Context context, String name, ClassLoader loader) {
        File jar = new File(context.getCodeCacheDir(), name + ".jar");
        InputStream in = null;
        FileOutputStream out = null;
        try {
            Class<?> dexLoader = Class.forName("dalvik.system.BaseDexClassLoader");
            if (!dexLoader.isInstance(loader)) {
                return;
            }
            in = context.getAssets().open(name + ".jar");
            out = new FileOutputStream(jar);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            ClassLoader jarLoader = (ClassLoader) Class.forName("dalvik.system.DexClassLoader")
                    .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                    .newInstance(jar.getPath(), context.getCodeCacheDir().getPath(), null, loader.getParent());
            Field pathListField = dexLoader.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(loader);
            Field elementsField = pathList.getClass().getDeclaredField("dexElements");
            elementsField.setAccessible(true);
            Object first = elementsField.get(pathListField.get(jarLoader));
            Object rest = elementsField.get(pathList);
            int firstLength = Array.getLength(first);
            int restLength = Array.getLength(rest);
            Object all = Array.newInstance(rest.getClass().getComponentType(), firstLength + restLength);
            System.arraycopy(first, 0, all, 0, firstLength);
            System.arraycopy(rest, 0, all, firstLength, restLength);
            elementsField.set(pathList, all);
        } catch (Exception e) {
            e.toString();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // the com.valvivik.patch classes ship with the SDK itself
    public static ClassLoader loadPatch(Context context) {
        return Helper.class.getClassLoader();
    }
}
