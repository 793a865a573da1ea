/*
 * Finds connector jars in one directory and the operation and formatter classes inside them.
 * getEntries scans the directory once, caches the jar list and installs a class loader over those
 * jars that load and getDescriptors then use. getDescriptors opens each jar and keeps only classes
 * that load and match a known type. complete clears both caches so the next call rescans.
 */
package PrilaTix;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the connectors (the .jar files in the directory named by the config document's
 * "connectorpath") and the operation and formatter classes they hold.
 */
class ConnectorLoader {
    private File directory = new File(".");
    private OperationEntry[] entries;
    private OperationDescriptor[] descriptors;
    private ClassLoader loader = ConnectorLoader.class.getClassLoader();

    void configure(ConnectionConfig cfg) {
        String path = cfg.getDocument().findAttribute("connectorpath", true);
        // Without the attribute the current working directory is used.
        directory = new File(path == null ? "." : path);
    }

    OperationEntry[] getEntries() throws IOException {
        if (entries == null) {
            // listFiles returns null when the path is missing or not a directory, which becomes
            // the IOException below.
            File[] jars = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
            if (jars == null) {
                throw new IOException("No connector directory " + directory);
            }
            // Sorting fixes the order of the entries and of the loader's URLs, so a class present
            // in two jars loads from the jar that sorts first.
            Arrays.sort(jars);
            entries = new OperationEntry[jars.length];
            URL[] urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++) {
                String name = jars[i].getName();
                // The entry name is the file name without its four-character suffix, so
                // "sales.jar" becomes "sales".
                entries[i] = new OperationEntry(name.substring(0, name.length() - 4), jars[i].getPath());
                urls[i] = jars[i].toURI().toURL();
            }
            // The new loader delegates to the application's loader, so load still resolves classes
            // outside the connectors.
            loader = new URLClassLoader(urls, ConnectorLoader.class.getClassLoader());
        }
        return entries;
    }

    /** The loadable operation and formatter classes of the connectors, with their manifest's version and vendor. */
    OperationDescriptor[] getDescriptors() throws IOException {
        if (descriptors == null) {
            List<OperationDescriptor> found = new ArrayList<OperationDescriptor>();
            for (OperationEntry entry : getEntries()) {
                try (JarFile jar = new JarFile(entry.getPath())) {
                    // A jar without a manifest gets empty attributes, so version and vendor become
                    // empty strings.
                    Attributes main = jar.getManifest() == null ? new Attributes() : jar.getManifest().getMainAttributes();
                    String version = main.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                    String creator = main.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String file = e.nextElement().getName();
                        if (file.endsWith(".class")) {
                            // The entry path maps to a class name by dropping ".class" and turning
                            // '/' into '.', so "a/b/Op.class" becomes "a.b.Op".
                            int type = typeOf(file.substring(0, file.length() - 6).replace('/', '.'));
                            if (type > 0) {
                                found.add(new OperationDescriptor(file.substring(0, file.length() - 6).replace('/', '.'),
                                        version == null ? "" : version, creator == null ? "" : creator, type));
                            }
                        }
                    }
                }
            }
            descriptors = found.toArray(new OperationDescriptor[0]);
        }
        return descriptors;
    }

    /** Checks that every connector can still be read. */
    void processEntries() throws IOException {
        for (OperationEntry entry : getEntries()) {
            if (!new File(entry.getPath()).canRead()) {
                throw new IOException("Cannot read connector " + entry.getPath());
            }
        }
    }

    /** Checks that every class found can be made. */
    void processDescriptors() throws IOException, QueryException {
        for (OperationDescriptor d : getDescriptors()) {
            try {
                // Only the presence of a no-argument constructor is checked, and nothing is
                // instantiated; a class that no longer loads fails here too.
                load(d.getName()).getDeclaredConstructor();
            } catch (ReflectiveOperationException e) {
                throw new QueryException("rsb:getinfo", "Operation " + d.getName() + " has no default constructor.");
            }
        }
    }

    /** Forgets what was found, so that the next call looks again. */
    void complete() {
        entries = null;
        descriptors = null;
    }

    /** A class of the connectors (or of the application) by its name. */
    Class<?> load(String className) throws ClassNotFoundException {
        // The class is initialized while loading, so static initializers of connector classes run
        // here.
        return Class.forName(className, true, loader);
    }

    private int typeOf(String className) {
        try {
            Class<?> cls = load(className);
            // Checked in order, so a class that is both an operation and a formatter gets 1: 1
            // operation, 2 Formatter, 3 ToStringFormatter, 4 NameFormatter, 0 none.
            return OperationInfo.class.isAssignableFrom(cls) ? 1 : Formatter.class.isAssignableFrom(cls) ? 2
                    : ToStringFormatter.class.isAssignableFrom(cls) ? 3 : NameFormatter.class.isAssignableFrom(cls) ? 4 : 0;
        } catch (Throwable e) {
            return 0;
        }
    }
}
