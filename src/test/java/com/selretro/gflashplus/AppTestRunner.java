/*
 * Builds each test method's sandbox class-loader configuration from the parent runner's own
 * configuration, then adds packages and classes that Robolectric must not instrument. Those
 * classes load from the test JVM's ordinary class path and are shared by every sandbox in the JVM.
 * Test classes opt in by naming this runner in RunWith.
 */
package com.selretro.gflashplus;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that leaves org.apache.http.* to the normal class path.
 *
 * android-all 15 still ships 12 legacy org.apache.http classes (HttpParams,
 * HttpConnectionParams, conn.ssl.SSLSocketFactory, ...). Robolectric's sandbox class loader
 * prefers android-all, so without this the app would run httpclient 4.5.14 mixed with those
 * 2009-era copies (NoSuchMethodError on e.g. HttpConnectionParams.setSoKeepalive, and an
 * SSLSocketFactory that is not a SchemeSocketFactory).
 *
 * The stub web server (com.selretro.stubserver) is left to the normal class path as well, so
 * that every sandbox of the JVM shares its one running instance.
 *
 * The 12 class names are listed as well because Robolectric caches sandboxes by
 * InstrumentationConfiguration.equals(), which compares classesToNotAcquire but NOT
 * packagesToNotAcquire: with the package alone, a sandbox made earlier in the same JVM by a
 * plain RobolectricTestRunner would be reused and the setting silently ignored.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The org.apache.http classes that android-all 15-robolectric-14663667-2 contains. */
    private static final String[] ANDROID_ALL_APACHE_HTTP_CLASSES = {
        "org.apache.http.conn.ConnectTimeoutException",
        "org.apache.http.conn.scheme.HostNameResolver",
        "org.apache.http.conn.scheme.LayeredSocketFactory",
        "org.apache.http.conn.scheme.SocketFactory",
        "org.apache.http.conn.ssl.AbstractVerifier",
        "org.apache.http.conn.ssl.AllowAllHostnameVerifier",
        "org.apache.http.conn.ssl.BrowserCompatHostnameVerifier",
        "org.apache.http.conn.ssl.SSLSocketFactory",
        "org.apache.http.conn.ssl.StrictHostnameVerifier",
        "org.apache.http.conn.ssl.X509HostnameVerifier",
        "org.apache.http.params.CoreConnectionPNames",
        "org.apache.http.params.HttpConnectionParams",
        "org.apache.http.params.HttpParams",
    };

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starting from the parent's configuration keeps all of Robolectric's default exclusions;
        // the builder only adds to them. The trailing dot on each package entry limits it to that
        // package and its subpackages, not to sibling packages whose names merely start with the
        // same letters.
        InstrumentationConfiguration.Builder b =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                        .doNotAcquirePackage("org.apache.http.")
                        .doNotAcquirePackage("com.selretro.stubserver.");
        // Each name is added one at a time on top of the package entries. The builder call adds to
        // the parent's excluded classes rather than replacing them.
        for (String c : ANDROID_ALL_APACHE_HTTP_CLASSES) {
            b.doNotAcquireClass(c);
        }
        return b.build();
    }
}
