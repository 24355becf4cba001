// Part of the host stand-in: Robolectric's runner, with the Apache HTTP client taken whole from its own jar.
// The Android framework jar carries a few legacy org.apache.http classes (SSLSocketFactory among them) that
// would otherwise shadow the client's own, so a default client could not open an https connection.
package com.velvifen.stub;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
