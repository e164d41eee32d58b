// Stand-in for Fabric Loader's Knot class loader: defines the game's and the mods' classes from
// their jars itself, each passed through the mixin transformer; the packages Knot.shared names come
// from the loader that holds Knot. The host rewrites loadClass, so it stays the only one.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.cert.Certificate;

public final class KnotClassLoader extends URLClassLoader {
    private final Knot knot;

    KnotClassLoader(Knot knot, URL[] urls) {
        super("knot", urls, ClassLoader.getPlatformClassLoader());
        this.knot = knot;
    }

    public Class<?> findLoadedClassFwd(String name) {
        return findLoadedClass(name);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) type = Knot.shared(name) ? Knot.class.getClassLoader().loadClass(name) : defineOwn(name);
            if (resolve) resolveClass(type);
            return type;
        }
    }

    private Class<?> defineOwn(String name) throws ClassNotFoundException {
        try {
            return getParent().loadClass(name);
        } catch (ClassNotFoundException notPlatform) {
            // Defined below from the game's and the mods' jars.
        }
        String path = name.replace('.', '/') + ".class";
        URL resource = findResource(path);
        byte[] bytes = null;
        if (resource != null) {
            try (InputStream input = resource.openStream()) {
                bytes = input.readAllBytes();
            } catch (IOException failure) {
                throw new ClassNotFoundException(name, failure);
            }
        }
        bytes = knot.transform(name, bytes);
        if (bytes == null) throw new ClassNotFoundException(name);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
        }
        CodeSource source = null;
        if (resource != null) {
            String location = resource.toString();
            location = location.startsWith("jar:") ? location.substring(4, location.lastIndexOf("!/"))
                    : location.substring(0, location.length() - path.length());
            source = new CodeSource(toUrl(location), (Certificate[]) null);
        }
        return defineClass(name, bytes, 0, bytes.length, source);
    }

    private static URL toUrl(String location) throws ClassNotFoundException {
        try {
            return URI.create(location).toURL();
        } catch (IOException | IllegalArgumentException failure) {
            throw new ClassNotFoundException(location, failure);
        }
    }
}
