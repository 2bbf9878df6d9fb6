/*
 * Stateless lookup of JDK providers. Every call loads and instantiates them anew through
 * ServiceLoader, and getProvider filters that list by id.
 */
package com.install4j.jdk;

import com.install4j.jdk.spi.JdkProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Finds JDK providers, which are registered as services of {@link JdkProvider}.
 */
public class JdkProviderRegistry {
    /**
     * All methods are static; this instance holds no state.
     */
    public static final JdkProviderRegistry INSTANCE = new JdkProviderRegistry();

    private JdkProviderRegistry() {
    }

    /**
     * Returns the provider with the id, ignoring case. Providers that fail to load are reported to
     * errorHandler and skipped.
     *
     * @throws IllegalArgumentException if no provider has this id
     */
    @NotNull
    public static JdkProvider getProvider(@NotNull String id, @NotNull Consumer<String> errorHandler) {
        for (JdkProvider jdkProvider : getProviders(errorHandler)) {
            // The match ignores case, and the first match in loader order wins.
            if (jdkProvider.getId().equalsIgnoreCase(id)) {
                return jdkProvider;
            }
        }
        throw new IllegalArgumentException("No JDK provider with ID \"" + id + "\"");
    }

    /**
     * All providers that load; the others are reported to errorHandler.
     */
    @NotNull
    public static List<JdkProvider> getProviders(@NotNull Consumer<String> errorHandler) {
        List<JdkProvider> providers = new ArrayList<>();
        // Uses the class loader of this class, not the thread's context loader.
        ServiceLoader<JdkProvider> loader = ServiceLoader.load(JdkProvider.class, JdkProviderRegistry.class.getClassLoader());
        // stream() yields providers without instantiating them, so a failing constructor surfaces
        // in get() and only that provider is skipped.
        for (ServiceLoader.Provider<JdkProvider> provider : loader.stream().toList()) {
            try {
                providers.add(provider.get());
            } catch (Throwable t) {
                // Throwable is caught, so errors such as a missing class are reported rather than
                // ending the loop.
                errorHandler.accept("Could not load JDK provider " + provider.type().getName() + ": " + t);
            }
        }
        return providers;
    }
}
