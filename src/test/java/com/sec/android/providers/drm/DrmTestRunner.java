package com.sec.android.providers.drm;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads android.media.MediaPlayer from the classpath, where the stand-in for the phone's
 * media framework lies, and not from Robolectric's android-all.
 */
public class DrmTestRunner extends RobolectricTestRunner {

    public DrmTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // MediaPlayer then comes from the parent class loader, uninstrumented. That is why its
        // stub may import no android class.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("android.media.MediaPlayer")
                .build();
    }
}
