package PrilaTix;

/**
 * This object describes a provider. 
 */
public interface ProviderInfo 
{
	/**
	 * Returns the name of the provider.
	 * @return the provider name.
	 */
	public String getName();
	
	/**
	 * Returns the configuration information for the provider.
	 * @return the configuration object
	 */
	public ServiceInfo getConfig();
	
	/**
	 * Returns the signer associated with the provider.
	 * @return the signer
	 */
	public Signer getSigner();

	/**
	 * Returns the permissions for the provider.
	 * @return the permissions for the provider
	 */
	public SessionAttributeAccess getPermissions();
	
    /**
     * Returns the version of the provider.
     * @return the version of the provider
     */
    public String getVersion();

    /**
     * Returns a value indicating whether or not the provider is enabled.
     * @return true if the provider is enabled
     */ 
    public boolean isEnabled();
    
    /**
     * Indicates whether the provider supports the requested feature.
     * @param setting the name of the feature setting
     * @return true if the provider supports the requested feature
     */
    public boolean supports(String setting);
    
    /**
     * Resolves a string.
     * @param tag A string to resolve
     * @return The resolved string
     */
    public String resolve(String tag);
}
