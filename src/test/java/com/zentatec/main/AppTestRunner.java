package com.zentatec.main;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.location.LocationManager;
import android.os.Bundle;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric loads no javax.* class into its sandbox, so the app's J2ME Image and Font
 * (javax.microedition.lcdui, drawing with android.graphics) would see un-instrumented Android
 * classes; this runner loads that package into the sandbox like the app's own classes. Every run
 * also gets the host as the device that the manifest targets behaves: managed dialogs and GpsStatus
 * listeners below.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> test) throws InitializationError {
        super(test);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        java.util.List<Class<?>> shadows = new java.util.ArrayList<>(java.util.Arrays.asList(super.getExtraShadows(method)));
        shadows.add(ManagedDialogs.class);
        shadows.add(LegacyGpsStatus.class);
        return shadows.toArray(new Class<?>[0]);
    }

    /**
     * Managed dialogs as Android runs them: showDialog creates the dialog (its onCreate included)
     * before onPrepareDialog and show(), and removeDialog dismisses a showing dialog.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Android.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Android.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Android.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Android {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * The location manager as a device runs it for this app (targetSdkVersion 16): GpsStatus listeners
     * are accepted and kept until removed (Robolectric refuses them above API 30 whatever the app's target).
     */
    @Implements(LocationManager.class)
    public static class LegacyGpsStatus extends ShadowLocationManager {
        public final java.util.Set<android.location.GpsStatus.Listener> gpsStatusListeners = new java.util.HashSet<>();

        @Implementation
        protected boolean addGpsStatusListener(android.location.GpsStatus.Listener listener) {
            gpsStatusListeners.add(listener);
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(android.location.GpsStatus.Listener listener) {
            gpsStatusListeners.remove(listener);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration c = super.createClassLoaderConfig(method);
        try {
            Object[] v = new Object[9];
            String[] names = { "classNameTranslations", "interceptedMethods", "instrumentedPackages", "instrumentedClasses", "classesToNotAcquire",
                    "packagesToNotAcquire", "classesToNotInstrument", "packagesToNotInstrument", "classesToNotInstrumentRegex" };
            for (int i = 0; i < v.length; i++) {
                java.lang.reflect.Field f = InstrumentationConfiguration.class.getDeclaredField(names[i]);
                f.setAccessible(true);
                v[i] = f.get(c);
            }
            return new Lcdui(v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static class Lcdui extends InstrumentationConfiguration {
        Lcdui(Object[] v) {
            super((java.util.Map<String, String>) v[0], (java.util.Collection<org.robolectric.internal.bytecode.MethodRef>) v[1], (java.util.Collection<String>) v[2],
                    (java.util.Collection<String>) v[3], (java.util.Collection<String>) v[4], (java.util.Collection<String>) v[5], (java.util.Collection<String>) v[6],
                    (java.util.Collection<String>) v[7], (String) v[8]);
        }

        @Override
        public boolean shouldAcquire(String name) {
            return name.startsWith("javax.microedition.lcdui.") || super.shouldAcquire(name);
        }
    }
}
