package com.quaranex.orm.core.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quaranex.orm.annotations.Entity;
import com.quaranex.orm.annotations.View;
import com.quaranex.orm.core.log.LoggingUtils;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Thin set of utilities that scan the application's dex file
 */
public class DexUtils {


    /**
     * Search the application APK for classes that are marked as @Entity
     *
     * @param ctx - Android context
     * @return    List of classes that are mapped by @Entity annotation.
     */
    public static List<Class> findEntityClasses(Context ctx) {
        return findClasses(ctx, Entity.class);
    }

    /**
     * Search the application APK for classes that are marked as @View
     *
     * @param ctx - Android context
     * @return    List of classes that are mapped by @View annotation.
     */
    public static List<Class> findViewClasses(Context ctx) {
        return findClasses(ctx, View.class);
    }

    /**
     * Search the application APK for classes of the application's package whose name contains "model" or "svc"
     * and that are marked with the given annotation
     *
     * @param context - Android context
     * @param annotatedBy - annotation the classes must carry
     * @return    List of classes that are marked with the given annotation.
     */
    private static List<Class> findClasses(Context context, Class<? extends Annotation> annotatedBy) {
        // Any lookup or read failure is logged, and the classes found so far are returned. The
        // list may be empty.
        List<Class> entityClasses = new ArrayList<Class>();
        try {
            // sourceDir is the base APK path, which DexFile opens to list class names.
            String sourcePath = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0).sourceDir;
            String packageName  = context.getPackageName();
            DexFile dexfile = new DexFile(sourcePath);
            Enumeration<String> entries = dexfile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement();
                Class discoveredClass = null;
                //only checking for that package and model name in classname
                if (name != null && name.startsWith(packageName) && (name.indexOf("model") > 0 || name.indexOf("svc") > 0)) {
                    try {
                        // initialize=true runs the static initialisers of every candidate class,
                        // including ones that lack the annotation.
                        discoveredClass = Class.forName(name, true, context.getClass().getClassLoader());
                    } catch (ClassNotFoundException e) {
                        LoggingUtils.e(e);
                    }
                    if (discoveredClass != null) {
                        Annotation ann = discoveredClass.getAnnotation(annotatedBy);
                        if (ann != null) {
                            entityClasses.add(discoveredClass);
                        }
                    }
                }
            }
            dexfile.close();
        } catch (IOException e) {
            LoggingUtils.e(e);
        } catch (PackageManager.NameNotFoundException e) {
            LoggingUtils.e(e);
        }
        return entityClasses;
    }

}
