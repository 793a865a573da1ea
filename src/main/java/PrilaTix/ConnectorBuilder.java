/*
 * Gathers connector operation entries and descriptors from a ConnectorLoader and renders an XML
 * description for each operation. loadOperations must run first. It fills the entry table and the
 * name-keyed descriptor table, then lets the loader process and complete. buildDescription finds
 * the entry by exact name, writes the connector header, and for each descriptor in name order
 * whose name starts with the operation name, loads its class and embeds the info text.
 * writeInfoFiles drives buildDescription for every entry and writes the result beside the entry's
 * path.
 */
package PrilaTix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class ConnectorBuilder {

    private String connectorName = null;
    private ConnectionConfig config = null;
    private ConnectorLoader reader = null;
    private Hashtable operations;
    private Hashtable functions;
    private Hashtable aliases;
    private Hashtable descriptors;
    private Hashtable parameters;

    public ConnectorBuilder() {

        operations = new Hashtable();
        functions = new Hashtable();
        aliases = new Hashtable();
        descriptors = new Hashtable();
        parameters = new Hashtable();
        reader = new ConnectorLoader();
    }

    public ConnectorBuilder(String connectorPath) {
        this.connectorName = connectorPath;
        operations = new Hashtable();
        functions = new Hashtable();
        aliases = new Hashtable();
        descriptors = new Hashtable();
        parameters = new Hashtable();
        reader = new ConnectorLoader();
    }

    /**
     * Only this constructor sets config and configures the loader. With the other two, config
     * stays null and is passed on as null to ConnectorXml and OperationXml.
     */
    public ConnectorBuilder(String connectorPath, ConnectionConfig config) {
        this.connectorName = connectorPath;
        this.config = config;
        operations = new Hashtable();
        functions = new Hashtable();
        aliases = new Hashtable();
        descriptors = new Hashtable();
        parameters = new Hashtable();
        reader = new ConnectorLoader();
        reader.configure(config);
    }

    public int loadOperations() throws IOException, QueryException  {
        OperationEntry[] operationEntries = reader.getEntries();

        for (int i = 0; i < operationEntries.length; i++)
        {
            // Each entry is both key and value, so finding one by name needs the scan done in
            // buildDescription.
            operations.put(operationEntries[i],  operationEntries[i]);
        }

        OperationDescriptor[] operationDescriptors = reader.getDescriptors();
        for (int i = 0; i < operationDescriptors.length; i++)
        {
            // When descriptor names repeat, the first one read is kept and later ones are dropped.
            if (!functions.containsKey(operationDescriptors[i].getName()))
            {
                functions.put(operationDescriptors[i].getName(), operationDescriptors[i]);

            }

        }
        reader.processEntries();
        reader.processDescriptors();

        reader.complete();

        // Counts every descriptor read, including duplicates that were not stored.
        return operationDescriptors.length;

    }

    public String buildDescription(String operation) throws IOException, QueryException {

        boolean foundOperation = false;
        String schemaXml = "";
        // Exact, case-sensitive name match. The Hashtable gives no order, so with duplicate names
        // it is not defined which entry's path is used.
        Enumeration enumeration = operations.elements();
        while(enumeration.hasMoreElements()) {
            OperationEntry entry = (OperationEntry)enumeration.nextElement();
            if (entry.getName().equals(operation)) {
                schemaXml += ConnectorXml.connectorHeader(config, entry.getPath());
                foundOperation = true;
                break;
            }
        }

        // Null means no such entry. writeInfoFiles relies on this to skip it.
        if (!foundOperation)
            return null;

        // Sorted by descriptor name, so the operations always appear in the same order.
        Map.Entry[] entries = sortedEntries(functions);
        for (int i = 0; i < entries.length; i++)
        {
            OperationDescriptor descriptor = (OperationDescriptor)entries[i].getValue();
            String name = descriptor.getName();
            String version = descriptor.getVersion();
            String creator = descriptor.getCreator();

            // Case-insensitive prefix test: operation "Get" takes descriptors "GetUser" and
            // "getitems" but not "ForgetAll".
            if( name.toLowerCase().indexOf(operation.toLowerCase()) == 0)
            {
                schemaXml += ConnectorXml.operationHeader(name, creator, version);
                OperationXml operationXml = new OperationXml(name);
                // Types above 1 are formatters (2 to 4) and get their info from loadFormatter.
                // Lower types are loaded as OperationInfo and asked to describe themselves.
                operationXml.setInfo(descriptor.getType() > 1 ? loadFormatter(descriptor) : loadOperationInfo(descriptor));
                operationXml.setConfig(config);
                schemaXml += operationXml.toXml();
                schemaXml += "\n</rsb:operation>\n";
            }
        }

        schemaXml += "</rsb:connector>\n\n";
        return schemaXml; }

    // Writes a .info file beside each connector that has no .dll
    public void writeInfoFiles() throws IOException, QueryException {
        Enumeration enumeration = operations.elements();
        while(enumeration.hasMoreElements()) {
            OperationEntry entry = (OperationEntry)enumeration.nextElement();
            String schemaXml = buildDescription(entry.getName());
            if (schemaXml == null)
                continue;
            // Keeps the directory including its trailing separator: "/x/y/Foo.rsb" gives "/x/y/".
            // A path without a separator gives "", so the files land in the working directory.
            String basePath = entry.getPath().substring(0, entry.getPath().lastIndexOf(File.separator)+1);
            String dllPath = basePath + entry.getName() + ".dll";
            String infoPath = basePath + entry.getName() + ".info";
            // The .info file is written only when no .dll of the same name sits beside the entry.
            if ( !(new File(dllPath).exists()))
            {
                try (FileOutputStream fos = new FileOutputStream(infoPath)) {
                    // Encodes with the platform default charset.
                    byte[] bytes = schemaXml.getBytes();
                    fos.write(bytes);
                }
            }
        }
    }

    private OperationInfo loadOperation(OperationDescriptor op) throws QueryException {
        try
        {
            // Any failure, including a failed cast, is reported as a QueryException naming the
            // operation.
            Class cls = reader.load( op.getName() );
            Object instance = Instantiator.newInstance( cls );
            return (OperationInfo) instance;
        }
        catch (Throwable ex)
        {
            throw new QueryException("rsb:getinfo", "Could not load operation " + op.getName());
        }
    }

    private String loadOperationInfo(OperationDescriptor op) throws QueryException {
        try
        {
            Class cls = reader.load( op.getName() );
            Object instance = Instantiator.newInstance( cls );
            OperationInfo info = (OperationInfo) instance;
            return info.describe();
        }
        catch (Throwable ex)
        {
            throw new QueryException("rsb:getinfo", "Could not load operation " + op.getName());
        }
    }

    private String loadFormatter(OperationDescriptor op) throws QueryException {
        try
        {
            Class cls = reader.load( op.getName() );
            Object instance = Instantiator.newInstance( cls );
            // Types 2, 3 and 4 are cast to Formatter, ToStringFormatter and NameFormatter. A class
            // that does not fit is caught below as "Could not load operation".
            switch (op.getType())
            {
                case 2:
                    Formatter f = (Formatter)instance;
                    return f.getInfo();
                case 3:
                    ToStringFormatter tf = (ToStringFormatter)instance;
                    return tf.getInfo();
                case 4:
                    NameFormatter nf = (NameFormatter)instance;
                    return nf.getDescription();
            }
        }
        catch (Throwable ex)
        {
            throw new QueryException("rsb:getinfo", "Could not load operation " + op.getName());
        }

        // Reached only for a type outside 2 to 4.
        throw new QueryException("rsb:getinfo", "Invalid formatter type");
    }

    // Returns the entries of the table sorted by key
    public static Map.Entry[] sortedEntries(Hashtable mm) {

        // Keys must be mutually Comparable, or the sort throws ClassCastException.
        Set set = mm.entrySet();

        Map.Entry[] entries =
                (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);

        Arrays.sort(entries, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                Object v1 = ((Map.Entry) o1).getKey();
                Object v2 = ((Map.Entry) o2).getKey();

                return ((Comparable) v1).compareTo(v2);
            }
        });
        return entries;
    }


}
