package PrilaTix;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SOAP request builder.
 */
public class SoapRequest extends WebRequest {
	
	/**
	 * Names and values are held in paired vectors at the same index. Only the add methods below
	 * keep the pairs in step.
	 */
	private Vector headerNames = new Vector(); 
	private Vector headerValues = new Vector(); 
	private Vector bodyNames = new Vector(); 
	private Vector bodyValues = new Vector(); 
	private Hashtable namespaces = new Hashtable();
	private XmlBuilder xmlBuilder = new XmlBuilder();
	
	/**
	 * SoapRequest constructor.
	 * @param parent The parent RequestContext.
	 */
	public SoapRequest(RequestContext parent) throws QueryException {
		super(parent);
	}
	
	/**
	 * Add the soap envelope namespace, replacing any value previously set for its prefix:
	 * <p>
	 * xmlns:soap = "http://schemas.xmlsoap.org/soap/envelope/"
	 * </p>
	 */
	public void addDefaultNamespace() {
		// buildXml calls this on every build, so a value set for "xmlns:soap" through addNamespace
		// is always replaced.
		namespaces.put("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
	}
	
	/**
	 * Build the soap request xml message.
	 * <p>
	 * @return The SOAP Request message as an XML string.
	 * @throws QueryException
	 */
	public String buildXml() throws QueryException {
		// Always add the default namespaces
		addDefaultNamespace();
		
		// Add the namespaces
		Enumeration e = namespaces.keys();
		// Hashtable key order is unspecified, so the namespace attributes can appear in any order.
		while (e.hasMoreElements()) {
			String prefix = (String)e.nextElement();
			xmlBuilder.set("soap:Envelope@" + prefix, (String)namespaces.get(prefix));
		}
		
		// Add the header
		for (int i=0;i<headerNames.size();i++) {
			// Header and body elements are written in the order they were added.
			xmlBuilder.set("soap:Envelope/soap:Header/" + headerNames.get(i), (String)headerValues.get(i));
		}
		
		// Add the body
		for (int i=0;i<bodyNames.size();i++) {
			xmlBuilder.set("soap:Envelope/soap:Body/" + bodyNames.get(i), (String)bodyValues.get(i));
		}
		
		return xmlBuilder.toString();
	}

	/**
	 * Add a namespace.
	 * @param prefix - XML Namespace prefix.
	 * @param value - The URI of the namespace.
	 */
	public void addNamespace(String prefix, String value) {
		namespaces.put(prefix, value);
	}
	
	/**
	 * Add an element in the header.
	 * @param name - The name of the element to be placed in the Header element.
	 * @param value - The value of the element.
	 */
	public void addHeaderElement(String name, String value) {
		headerNames.add(name);
		headerValues.add(value);
	}
	
	/**
	 * Add an element in the body.
	 * @param name - The name of the element to be placed in the Body element.
	 * @param value - The value of the element.
	 */
	public void addBodyElement(String name, String value) {
		bodyNames.add(name);
		bodyValues.add(value);
	}
	
	/**
	 * Send a soap request.
	 * @param url - The URL of the request.
	 * @param headers - Any other http headers.
	 * @param rootXpath - The root xpath; "/Envelope" when empty.
	 * @param expectedType - Passed on to the request.
	 * @throws QueryException
	 */
	public void sendRequest(String url, Hashtable headers, String rootXpath, boolean expectedType) throws QueryException {
		if (StringUtil.isEmpty(rootXpath))
			rootXpath = "/Envelope";
		
		executeRequest(url, headers, rootXpath, expectedType);
	}

	/**
	 * Special check to record the error if the soap response contains a fault.
	 * @param message The text added to the fault error.
	 */
	@Override
	public void checkFault(String message) {
		// Only the first error is kept. When an error already exists, super.checkFault is not
		// called either.
		if (error != null)
			// error already previously noted
			return;
		
		try {
			// add the fault as the error to be returned
			String body = response.toString();
			// A case-insensitive search of the whole response text for "/soap:fault/". Any
			// exception while reading the response becomes the error instead.
			if (body.toLowerCase().contains("/soap:fault/")) {
				error = new InvalidArgumentException("SOAP Fault: " + message);
			}
		} catch (Exception e) {
			error = e;
		}
		
		super.checkFault(message);
	}
}
