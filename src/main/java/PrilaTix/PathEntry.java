package PrilaTix;

class PathEntry implements ConfigEntry
{
    private String qualifiedName;
    private String path;
    private String fallback;
    private ConfigEntry delegate = null;

    public PathEntry(String name, String fallbackPath) throws SqlException
    {
        path = name;
        fallback = fallbackPath;
        qualifiedName = NameUtil.firstPart(name) + "." + NameUtil.lastPart(name);
    }

    public boolean isResolved()
    {
        return delegate != null;
    }

    public void resolve(ConnectionConfig cm) throws SqlException
    {
        delegate = cm.lookup(qualifiedName);
        applyPath(cm, delegate, fallback, path);
    }

    @Override
    public PathSettings getSettings()
    {
        return delegate.getSettings();
    }

    @Override
    public void apply(ConnectionConfig cm) throws SqlException
    {
        delegate.apply(cm);
    }

    public static void applyPath(ConnectionConfig cm, ConfigEntry pe, String pathName, String filePath)
    {
        try
        {
            filePath = Codec.normalizePath(Codec.resolvePath(cm, pathName, filePath));
            int slashPos = filePath.lastIndexOf('/');
            if (slashPos > 0)
            {
                pathName = filePath.substring(0, slashPos);
            }
            else
            {
                pathName = "";
            }
        }
        catch (Exception e)
        {
        }

        pe.getSettings().setDirectory(pathName);
        pe.getSettings().setPath(filePath);
    }
}
