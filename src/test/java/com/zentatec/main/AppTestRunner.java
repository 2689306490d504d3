package com.zentatec.main;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric loads no javax.* class into its sandbox, so the app's J2ME Image and Font
 * (javax.microedition.lcdui, drawing with android.graphics) would see un-instrumented Android
 * classes; this runner loads that package into the sandbox like the app's own classes.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> test) throws InitializationError {
        super(test);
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
