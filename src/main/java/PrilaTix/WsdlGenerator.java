/*
 * Builds a WSDL document as one string that describes a single document-style SOAP operation.
 * generateWsdl gets a service name from the current context, then appends the sections in a fixed
 * order (schema types, request and response messages, port type, binding, service), with each
 * helper writing into the same StringBuffer. The sections refer to each other only by derived
 * names: message parts point at schema elements named after the service and its "Response" form,
 * the binding names the port type as name plus "PortType", and the service port names the binding
 * as name plus "Binding". The output columns decide whether response items get a generic attribute
 * list or one typed element per column.
 */
package PrilaTix;

import java.util.Vector;

public class WsdlGenerator {
   static final String REQUEST_MESSAGE = "soapReq";
   static final String RESPONSE_MESSAGE = "soapResp";
   static final String SOAP_HTTP_TRANSPORT = "http://schemas.xmlsoap.org/soap/http";
   static final String SOAP_BINDING_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
   static final String TNS_PREFIX = "tns";
   static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
   static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
   static final String TARGET_NS = "http://www.ops.example/ns?Ops/v2/anonymous/";

   /**
    * Uses the file name of the current service path with everything from the first dot removed, so
    * "orders.rsb" gives "orders". It returns "RSBCall" when there is no context or when reading
    * the path throws.
    */
   static String getServiceName() {
      if (ContextHolder.get() != null) {
         ServiceInfo info = ContextHolder.get().getServiceInfo();

         try {
            String name = NameUtils.getFileName((new java.io.File(info.getPath())).getName());
            // cut off the extension
            int dot = name.indexOf('.');
            // Requiring dot > 0 keeps a name that starts with a dot, such as ".x", whole instead
            // of cutting it to an empty string.
            if (dot > 0) {
               name = name.substring(0, dot);
            }

            return name;
         } catch (Exception e) {
            return "RSBCall";
         }
      }

      return "RSBCall";
   }

   /**
    * For service "orders" the request element is "orders" and the response element is
    * "ordersResponse". writeSchema declares both, and writeMessage points at them through the tns
    * prefix, so the two must use the same names.
    */
   public String generateWsdl(OperationXml operation, EntityMetadata metadata) {
      String baseUrl = this.getBaseUrl();
      String targetNs = TARGET_NS;
      String serviceName = getServiceName();
      String requestElement = serviceName;
      String responseElement = serviceName + "Response";
      StringBuffer buffer = new StringBuffer();
      buffer.append("<definitions name='ServiceGateway' ").append("targetNamespace='").append(targetNs).append("' ").append("xmlns:tns='").append(targetNs).append("' ").append("xmlns:soap='").append(SOAP_BINDING_NS).append("' ").append("xmlns='").append(WSDL_NS).append("'>\r\n");
      buffer.append("<types>\r\n");
      this.writeSchema(buffer, requestElement, responseElement, operation.inputs, operation.outputs, metadata);
      buffer.append("</types>\r\n");
      this.writeMessage(buffer, REQUEST_MESSAGE, "tns:" + requestElement);
      this.writeMessage(buffer, RESPONSE_MESSAGE, "tns:" + responseElement);
      this.writePortType(buffer, serviceName, REQUEST_MESSAGE, RESPONSE_MESSAGE);
      this.writeBinding(buffer, serviceName);
      // The SOAP address is the request URL with "?@soap=" added, so "/svc/orders" becomes
      // "/svc/orders?@soap=".
      this.writeService(buffer, serviceName, operation.description, baseUrl + "?@soap=");
      buffer.append("</definitions>");
      return buffer.toString();
   }

   private String getBaseUrl() {
      return NameUtils.getRequestUrl();
   }

   /**
    * When this is true, writeSchema leaves out any column whose metadata count is zero.
    */
   private boolean hasMultipleItems(EntityMetadata metadata) {
      return metadata.getItems("*").size() > 1;
   }

   private void writeBinding(StringBuffer buffer, String name) {
      // The binding type must match the port type name written by writePortType. The soapAction is
      // the target namespace, then '#', then the operation name.
      buffer.append("<binding name='").append(name).append("Binding' ").append("type='").append(TNS_PREFIX).append(':').append(name).append("PortType'>\r\n").append("<soap:binding transport='").append(SOAP_HTTP_TRANSPORT).append("'/>\r\n").append("<operation name='").append(name).append("'>\r\n").append("<soap:operation style='document' soapAction='").append(TARGET_NS).append('#').append(name).append("'/>\r\n").append("<input>").append("<soap:body use='literal'/>").append("</input>\r\n").append("<output>").append("<soap:body use='literal'/>").append("</output>\r\n").append("</operation>\r\n").append("</binding>\r\n");
   }

   private void writeMessage(StringBuffer buffer, String name, String element) {
      buffer.append("<message name='").append(name).append("'>\r\n").append("<part name='parameters' element='").append(element).append("'/>\r\n").append("</message>\r\n");
   }

   private void writePortType(StringBuffer buffer, String name, String inputMessage, String outputMessage) {
      buffer.append("<portType name='").append(name).append("PortType'>\r\n").append("<operation name='").append(name).append("'>\r\n").append("<input message='").append(TNS_PREFIX).append(':').append(inputMessage).append("'/>\r\n").append("<output message='").append(TNS_PREFIX).append(':').append(outputMessage).append("'/>\r\n").append("</operation>\r\n").append("</portType>\r\n");
   }

   private void writeSchema(StringBuffer buffer, String requestElement, String responseElement, Vector inputs, Vector outputs, EntityMetadata metadata) {
      boolean multipleItems = this.hasMultipleItems(metadata);
      buffer.append("<schema targetNamespace='").append(TARGET_NS).append("' ").append("xmlns='").append(XSD_NS).append("' ").append("elementFormDefault='qualified'>\r\n");
      boolean hasWildcard = false;

      // A single output column named "*" is enough to switch the whole response to the generic
      // RSBItem/RSBAttr types.
      for (int i = 0; i < outputs.size(); ++i) {
         if (((SchemaColumn)outputs.get(i)).name.equals("*")) {
            hasWildcard = true;
         }
      }

      if (hasWildcard) {
         // Each generic item is a list of attributes, and each attribute has one Name and zero or
         // more Values.
         buffer.append("<complexType name='RSBAttr'>\r\n").append("<sequence>\r\n").append("<element name='Name' type='string' />\r\n").append("<element name='Value' type='string' minOccurs='0' maxOccurs='unbounded' />\r\n").append("</sequence>\r\n").append("</complexType>\r\n").append("<complexType name='RSBItem'>\r\n").append("<sequence>\r\n").append("<element name='Attr' type='tns:RSBAttr' minOccurs='0' maxOccurs='unbounded' />\r\n").append("</sequence>\r\n").append("</complexType>\r\n");
      } else {
         buffer.append("<complexType name='" + responseElement + "Item'>\r\n").append("<sequence>\r\n");

         for (int i = 0; i < outputs.size(); ++i) {
            SchemaColumn column = (SchemaColumn)outputs.get(i);
            String name = column.name;
            int count = 0;

            try {
               // If getCount throws, count stays 0, so the column is dropped only when the
               // metadata has more than one item.
               count = metadata.getCount(name);
            } catch (Exception e) {
            }

            if (!multipleItems || count > 0) {
               String maxOccurs = "1";
               // a trailing '#' marks a repeated element
               if (name.length() > 1 && name.endsWith("#")) {
                  // "tags#" becomes element "tags" with maxOccurs unbounded. A name that is only
                  // "#" stays unchanged, because the length must be greater than 1.
                  name = name.substring(0, name.length() - 1);
                  maxOccurs = "unbounded";
               }

               buffer.append("<element name='" + name + "' type='" + this.getSchemaType(column) + "' minOccurs='0' maxOccurs='" + maxOccurs + "' />\r\n");
            }
         }

         buffer.append("</sequence>\r\n").append("</complexType>\r\n");
      }

      buffer.append("<element name='").append(requestElement).append("'>\r\n").append("<complexType><sequence>\r\n");

      for (int i = 0; i < inputs.size(); ++i) {
         SchemaColumn column = (SchemaColumn)inputs.get(i);
         String name = column.name;
         int count = 0;

         try {
            count = metadata.getCount(name);
         } catch (Exception e) {
         }

         // Input columns follow the same count filter and '#' rule as output columns, but they go
         // into the request element.
         if (!multipleItems || count > 0) {
            String maxOccurs = "1";
            if (name.length() > 1 && name.endsWith("#")) {
               name = name.substring(0, name.length() - 1);
               maxOccurs = "unbounded";
            }

            buffer.append("<element name='" + name + "' type='" + this.getSchemaType(column) + "' minOccurs='0' maxOccurs='" + maxOccurs + "' />\r\n");
         }
      }

      // The response type holds zero or more Item elements, so an empty result still fits the
      // schema.
      buffer.append("</sequence></complexType>\r\n").append("</element>\r\n").append("<complexType name='").append(responseElement).append("'><sequence>\r\n");
      if (hasWildcard) {
         buffer.append("<element name='Item' type='tns:RSBItem' minOccurs='0' maxOccurs='unbounded'/>");
      } else {
         buffer.append("<element name='Item' type='tns:" + responseElement + "Item' minOccurs='0' maxOccurs='unbounded'/>");
      }

      // The response name is used both as the complex type and as the top-level element that the
      // response message points at.
      buffer.append("</sequence></complexType>\r\n").append("<element name='").append(responseElement).append("' type='tns:").append(responseElement).append("' />\r\n").append("</schema>\r\n");
   }

   private void writeService(StringBuffer buffer, String name, String description, String location) {
      buffer.append("<service name='").append(name).append("Service'>\r\n").append("<documentation>").append(description).append("</documentation>\r\n").append("<port name='").append(name).append("Port' binding='").append(TNS_PREFIX).append(':').append(name).append("Binding'>\r\n").append("<soap:address location='").append(location).append("'/>\r\n").append("</port>\r\n").append("</service>\r\n");
   }

   private String getSchemaType(SchemaColumn column) {
      // A column with a blank type is declared as string.
      if (NameUtils.isBlank(column.type)) {
         return "string";
      }
      return column.type;
   }
}
