/*
 * Makes downloaded native libraries loadable at runtime. It reflectively prepends the task's
 * download directory to the native search entries of a class loader's internal pathList. It then
 * reorders the task's libs so four known names come first, and loads each one by short name
 * through a non-public Runtime method, falling back to System.load with the full path. The outcome
 * goes to the global update listener as onLoaded or an error code. It expects the downloader to
 * have set localFile on every info.
 */
package com.taobao.update.nativelib;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.update.UpdateManager;
import com.taobao.update.UpdateTask;
import com.taobao.update.model.NativeLibInfo;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NativeLibLoader {
    /**
     * Parameter types of the four-argument DexPathList$Element constructor, used on platform
     * levels that take the older branch of makeNativeLibraryElement.
     */
    static Class[] elementConstructorArgs = new Class[]{File.class, boolean.class, File.class, DexFile.class};

    /**
     * Returns null instead of throwing when the constructor is absent, so the caller can raise its
     * own IOException.
     */
    private static Constructor findConstructor(Class cls, Class... constructorParamsType) {
        Constructor constructor = null;
        try {
            constructor = cls.getDeclaredConstructor(constructorParamsType);
        } catch (Throwable e) {
            Log.w("KernalBundleImpl", "can not create element by args" + constructorParamsType);
        }
        return constructor;
    }

    /**
     * Inserts at index 0 so the new entry is searched before the existing ones; the list object
     * itself is modified.
     */
    private static void prependToList(Object obj, String name, Object value) throws IllegalAccessException, NoSuchFieldException {
        Field field = findField(obj, name);
        List list = (List) field.get(obj);
        list.add(0, value);
    }

    /**
     * Replaces the array field with a new array of the same component type, holding vals first and
     * then the original entries. For example, original [a,b] with vals [x] gives [x,a,b].
     */
    private static void prependToArray(Object obj, String name, Object[] vals) throws IllegalAccessException, NoSuchFieldException {
        Field field = findField(obj, name);
        Object[] original = (Object[]) field.get(obj);
        Object[] combined = (Object[]) Array.newInstance(original.getClass().getComponentType(), original.length + vals.length);

        for (int i = 0; i < vals.length; ++i) {
            combined[i] = vals[i];
        }

        System.arraycopy(original, 0, combined, vals.length, original.length);
        field.set(obj, combined);
    }

    /**
     * Walks from the instance's class up through its superclasses, so inherited fields such as
     * pathList are found. The field is made accessible before it is returned.
     */
    private static Field findField(Object instance, String name) throws NoSuchFieldException {
        for (Class clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException ignored) {
                // continue with the superclass
            }
        }

        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }

    public static Object makeNativeLibraryElement(File path) throws IOException {
        Class elementClass;
        Object nativeElement = null;
        // Above N_MR1, or on an N_MR1 preview, the one-argument NativeLibraryElement is built;
        // older levels build an Element with path, true and two nulls. Every reflection failure is
        // wrapped in an IOException.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ||
                (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && Build.VERSION.PREVIEW_SDK_INT > 0)) {
            try {
                elementClass = Class.forName("dalvik.system.DexPathList$NativeLibraryElement");
                Constructor nativeConstructor = elementClass.getDeclaredConstructor(new Class[]{File.class});
                nativeConstructor.setAccessible(true);
                nativeElement = nativeConstructor.newInstance(new Object[]{path});
            } catch (Exception e) {
                throw new IOException("make nativeElement fail", e);
            }
        } else {
            try {
                elementClass = Class.forName("dalvik.system.DexPathList$Element");
                Constructor constructor = findConstructor(elementClass, elementConstructorArgs);
                if (constructor == null) {
                    throw new IOException("make nativeElement fail | error constructor");
                }

                nativeElement = constructor.newInstance(new Object[]{path, Boolean.TRUE, null, null});
            } catch (Exception e) {
                throw new IOException("make nativeElement fail", e);
            }
        }

        return nativeElement;
    }

    public void excute(final UpdateTask task) {
        // The libraries are registered with, and loaded through, this class loader.
        ClassLoader classLoader = android.taobao.atlas.framework.a.class.getClassLoader();
        // An empty lib list is reported as error 3 and nothing is changed.
        if (task.libInfos.size() == 0) {
            if (UpdateManager.stUpdateListener != null) {
                UpdateManager.stUpdateListener.onError(3);
            }
            return;
        }

        try {
            Object pathList = findField(classLoader, "pathList").get(classLoader);
            // If the download path is empty or missing, the search path is left as it is, and
            // loading still goes on through the same steps below.
            if (!TextUtils.isEmpty(task.downLoadPath) && (new File(task.downLoadPath)).exists()) {
                // Before M the directories field is an array and from M on it is a list; from M on
                // an element is also prepended to nativeLibraryPathElements.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    prependToArray(pathList, "nativeLibraryDirectories", new Object[]{new File(task.downLoadPath)});
                } else {
                    prependToList(pathList, "nativeLibraryDirectories", new File(task.downLoadPath));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    prependToArray(pathList, "nativeLibraryPathElements", new Object[]{makeNativeLibraryElement(new File(task.downLoadPath))});
                }
            }
        } catch (Exception e) {
            // Any reflection failure marks the task failed and reports error 4 before any library
            // is loaded.
            e.printStackTrace();
            task.success = false;
            if (UpdateManager.stUpdateListener != null) {
                UpdateManager.stUpdateListener.onError(4);
            }
            return;
        }

        boolean loadSuccess = true;
        Method loadMethod = null;
        try {
            // Tries loadLibrary0(ClassLoader, String) first and then loadLibrary(String,
            // ClassLoader). Their argument orders differ, and the call below handles each by name.
            // If neither exists, loadMethod stays null and every library goes through the
            // System.load fallback in the catch below.
            loadMethod = Runtime.class.getDeclaredMethod("loadLibrary0", ClassLoader.class, String.class);
            loadMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            try {
                loadMethod = Runtime.class.getDeclaredMethod("loadLibrary", String.class, ClassLoader.class);
                loadMethod.setAccessible(true);
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }

        //已知的库按固定顺序排在最前面加载
        {
            // Picks out four libraries by file-name suffix; if two infos share a suffix, the later
            // one wins.
            NativeLibInfo drmInfo = null;
            NativeLibInfo kylinInfo = null;
            NativeLibInfo hwInfo = null;
            NativeLibInfo cacheInfo = null;
            for (NativeLibInfo info : task.libInfos) {
                if (info.path.endsWith("libirdetodrm.so")) {
                    drmInfo = info;
                } else if (info.path.endsWith("libfirekylin.so")) {
                    kylinInfo = info;
                } else if (info.path.endsWith("libfirekylin.cache.so")) {
                    cacheInfo = info;
                } else if (info.path.endsWith("libfirekylin.hwcodec.a31.so")) {
                    hwInfo = info;
                }
            }

            // The new order is the four found libs in fixed order, followed by the rest in their
            // original order, leaving out any entry already in the list.
            List<NativeLibInfo> newInfoList = new ArrayList<>();
            for (NativeLibInfo info : new NativeLibInfo[]{drmInfo, kylinInfo, cacheInfo, hwInfo} ) {
                if (info != null) {
                    newInfoList.add(info);
                }
            }

            for (NativeLibInfo info : task.libInfos) {
                if (!newInfoList.contains(info)) {
                    newInfoList.add(info);
                }
            }

            // Writes the new order back into the task's own list in place.
            task.libInfos.clear();
            task.libInfos.addAll(newInfoList);

            for (NativeLibInfo tmpInfo : task.libInfos) {
                Log.i("NativeLibInstaller", "after sort: tmpInfo " + tmpInfo.path);
            }
        }


        for (NativeLibInfo libInfo : task.libInfos) {
            try {
                Log.i("NativeLibInstaller", "load lib " + libInfo.localFile.getName() + " methodName=" + loadMethod.getName());
                if (loadMethod.getName().equals("loadLibrary")) {
                    // The short name strips a trailing .so and then the first three characters, so
                    // libfoo.so gives foo, which the runtime resolves by name through the class
                    // loader.
                    loadMethod.invoke(Runtime.getRuntime(), new Object[]{libInfo.localFile.getName().replaceFirst("\\.so$", "").substring(3), classLoader});
                } else if (loadMethod.getName().equals("loadLibrary0")) {
                    loadMethod.invoke(Runtime.getRuntime(), new Object[]{classLoader, libInfo.localFile.getName().replaceFirst("\\.so$", "").substring(3)});
                }
                Log.i("NativeLibInstaller", "loadLibrary ok");
            } catch (Throwable e) {
                // When the method route fails, System.load on the absolute path is tried. The
                // overall load is marked unsuccessful only if that also fails, and later libraries
                // are still tried.
                Log.e("NativeLibInstaller", "load lib " + libInfo.localFile.getName() + " error!", e);

                //使用系统加载
                try {
                    Log.i("NativeLibInstaller", "try system load:" + libInfo.localFile.getAbsolutePath());
                    System.load(libInfo.localFile.getAbsolutePath());
                    Log.i("NativeLibInstaller", "system load ok");
                } catch (Throwable loadErr) {
                    Log.e("NativeLibInstaller", "system load error", loadErr);
                    loadSuccess = false;
                }
            }

        }

        // onLoaded is sent only if every library loaded by one route or the other; otherwise error
        // 5 is sent. task.success is not changed here.
        if (UpdateManager.stUpdateListener != null) {
            if (loadSuccess) {
                UpdateManager.stUpdateListener.onLoaded();
            } else {
                UpdateManager.stUpdateListener.onError(5);
            }
        }


    }
}
