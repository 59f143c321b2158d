/*
 * Builds each test's sandboxed class loader from Robolectric's default configuration for that
 * method, adding only one package the loader must not take over.
 */
package com.dalriren.cosmos_sync;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to httpclient 4.5 on the class path: android-all carries old
 * classes of that package, which break the WebDAV client.
 */
public class CosmosTestRunner extends RobolectricTestRunner {
    public CosmosTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The trailing dot in the prefix keeps the exclusion to org.apache.http and its
        // subpackages, not to other packages whose names merely start with those letters.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
