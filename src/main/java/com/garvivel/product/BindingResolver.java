/*
 * Picks a class to bind by name, and falls back to a given default when that class can't be
 * loaded. Before loading, it asks the class loader for every copy of the class file. When more
 * than one copy exists, it prints each location to standard error, so a class-path conflict shows
 * up even though loading still goes ahead.
 */
package com.garvivel.product;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Used by a product to resolve which bindings should be used by a component.
 */
public class BindingResolver {

    private BindingResolver() {}

    /**
     * The duplicate check runs before loading, and its IOException is only printed, so it never
     * blocks the lookup. The cast is unchecked, so a class that isn't a subtype of T only fails
     * where it is used.
     */
    public static <T> Class<? extends T> findImplementation(String className, Class<? extends T> fallback) {
        warnIfDuplicateBindings(className);

        try {
            //noinspection unchecked
            return (Class<? extends T>) Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            return fallback;
        }
    }

    public static Class<? extends ProductBase> findDefaultImplementation() {

        return findImplementation("com.b.b", Product.class);

    }

    private static void warnIfDuplicateBindings(String className) {
        try {
            String resourcePath = toResourcePath(className);
            ClassLoader classLoader = BindingResolver.class.getClassLoader();
            Enumeration<URL> resources;
            // A null loader stands for the bootstrap loader, so the lookup goes through the system
            // class loader instead.
            if (classLoader == null) {
                resources = ClassLoader.getSystemResources(resourcePath);
            }
            else {
                resources = classLoader.getResources(resourcePath);
            }

            // The set drops a URL reported twice, so only distinct locations count toward the
            // warning.
            Set<URL> urls = new LinkedHashSet<URL>();
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                urls.add(url);
            }
            if (urls.size() > 1) {
                System.err.println("Class path contains multiple " + className + " definitions.");
                for (URL url : urls) {
                    System.err.println("Found binding in [" + url + "]");
                }

            }

        }
        catch (IOException e) {
            System.err.println("Error getting resources from path: ");
            e.printStackTrace(System.err);
        }
    }

    /**
     * For example, "com.b.Foo" becomes "com/b/Foo.class", the resource name of its class file.
     */
    private static String toResourcePath(String className) {
        String macroPath = className.replace('.', '/');
        return macroPath + ".class";
    }
    
}
