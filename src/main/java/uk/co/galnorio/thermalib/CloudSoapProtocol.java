/*
 * Talks to a SOAP web service over HTTPS and reads its XML replies through the DOM API.
 * createRequest builds a SoapXmlRequest whose body starts with the connection id, and callers then
 * add parameters. executeRequest posts the finished envelope through postRequest, parses the reply
 * with parseDocument, and, when a response name is given, narrows the result to that single
 * element. The returned Element then goes to readString, readFlag, readStringList, countItems and
 * parseDevices, which pull text out of descendant tags. When syncMode is ALL, both the sent and
 * the received XML are logged.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class CloudSoapProtocol extends CloudSoap {
    /**
     * Log tag used by most log calls in this class.
     */
    String tag = "CloudSoapTemplate";

    @Override
    Object executeRequest(CloudSoap.SoapRequest request) throws CloudException {
        String body = (String) request.buildBody();
        try {
            Document doc = sendRequest(body);
            // parseDocument returns null when the reply is not well-formed XML, so a parse failure
            // shows up here as a code 0 exception.
            if (doc == null) {
                throw new CloudException(0, "Empty response from service");
            }
            Element element = doc.getDocumentElement();

            if (request.getResponseName() != null) {
                NodeList nResults = element.getElementsByTagName(request.getResponseName());
                // getElementsByTagName searches all descendants, so both zero matches and several
                // matches anywhere in the reply count as failures.
                if( nResults.getLength() != 1 ) {
                    throw new CloudException(
                            0,
                            String.format(
                                    "%s: %d(<>1) answers in service message",
                                    request.getMethodName(), nResults.getLength()));
                }
                Node node = nResults.item(0);
                // With a response name set, the result is the matched node; without one it is the
                // document root.
                if (node instanceof Element) element = (Element) node;
            }

            return element;
        } catch (CloudException e) {
            // Exceptions from postRequest are logged here with their code and cause, then rethrown
            // unchanged.
            Log.e(tag, String.format("CloudException: response %d", e.getCode()), e.getCause());
            throw e;
        }
    }

    @Override
    int countItems(Object item) {
        Element element = (Element) item;
        // Counts every direct child node, including text and whitespace nodes, not only child
        // elements.
        NodeList nodeList = element.getChildNodes();
        return nodeList.getLength();
    }

    @Override
    boolean readFlag(Object item, String name) {
        // Only the text "true", in any letter case, gives true. A missing or repeated tag throws
        // from readString.
        String str = readString(item, name);
        return Boolean.parseBoolean(str);
    }

    @Override
    List<ConnectionInfo> parseDevices(Object body) {
        List<ConnectionInfo> result = new ArrayList<>();

        Element enclosing = (Element) body;
        // Casting null is allowed, so this check after the cast still gives an empty list for a
        // null body.
        if (body != null) {
            NodeList nResults = enclosing.getElementsByTagName("ConnectionsAvailableEx2");
            Log.v(tag, "decodeDeviceList() device list : " + nResults.getLength());
            if (nResults.getLength() != 0) {
                for (int r = 0; r < nResults.getLength(); r++) {
                    String sn, n;
                    Element elem = (Element) nResults.item(r);
                    try {
                        Log.v(tag, "decodeDeviceList() device list : " + serializeElement(elem));
                    } catch (TransformerException e) {
                        e.printStackTrace();
                    }
                    // Each device entry needs a SerialNumber; without one, item(0) is null and
                    // this line throws.
                    sn = elem.getElementsByTagName("SerialNumber").item(0).getTextContent();

                    // A missing FriendlyName, or one whose text is exactly anyType{}, is treated
                    // as blank.
                    if( elem.getElementsByTagName("FriendlyName").getLength() == 0 ||
                            elem.getElementsByTagName("FriendlyName").item(0).getTextContent().equals("anyType{}")
                        ) {
                        n = "";
                    }
                    else { n = elem.getElementsByTagName("FriendlyName").item(0).getTextContent(); }

                    // If n is blank default to the serial number and first word of the product name
                    if (n.isEmpty()) {
                        // For example, serial 1234 with ProductName "Probe Meter" gives the name
                        // "1234 Probe".
                        n = sn + " " + elem.getElementsByTagName("ProductName").item(0).getTextContent().split(" ")[0];
                    }

                    result.add(new ConnectionInfo(sn, n));
                }
            }
        }

        return result;
    }

    /**
     * Renders an element back into XML text; here it is used only for verbose logging.
     */
    private String serializeElement(Element element) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(element);
        StreamResult out = new StreamResult(new StringWriter());
        transformer.transform(source, out);
        return out.getWriter().toString();
    }

    private Document sendRequest(String bodyStr) throws CloudException {
        return postRequest(bodyStr, false);
    }

    // Send a SOAP packet and parse the response document
    private Document postRequest(String bodyStr, boolean logRequest) throws CloudException {
        HttpsURLConnection urlCon = null;
        // Stays -1 unless the failed connection can still report a response code.
        int code = -1;
        URL url = null;

        try {
            // Open a port and send
            url = new URL("https://service.example/externalapp.asmx");

            urlCon = (HttpsURLConnection) url.openConnection();

            // Content-Length is set from this byte count, so it must come from the UTF-8 encoding
            // and not from the string length.
            byte[] bodyBytes = bodyStr.getBytes("UTF-8");
            Log.d(tag, "sendRequest(String xmlString) bytes " + bodyBytes.length);
            if (syncMode == SyncMode.ALL || logRequest)
                Log.d(tag, "SEND XML: " + bodyStr);
            urlCon.setDoOutput(true);
            urlCon.setRequestMethod("POST");
            urlCon.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            urlCon.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
            // The body is written before connect(). getOutputStream has already opened the
            // connection, so the later connect() has no further effect.
            urlCon.getOutputStream().write(bodyBytes);
            urlCon.getOutputStream().flush();

            urlCon.connect();

            Log.d("sendRequest", "response code " + urlCon.getResponseCode());

            // For error statuses such as 404, HttpsURLConnection throws an IOException here, which
            // the generic catch below handles.
            InputStream stream = urlCon.getInputStream();

            // The stream can be read only once, so the whole reply is buffered for logging and
            // then wrapped again for the parser.
            if (syncMode == SyncMode.ALL) {
                ByteArrayOutputStream temp = new ByteArrayOutputStream(4096);
                int len;
                byte[] buf = new byte[4096];


                while ((len = stream.read(buf)) != -1) {
                    temp.write(buf, 0, len);
                }

                temp.flush();
                Log.d(tag, "RECEIVE XML: " + new String(temp.toString(StandardCharsets.UTF_8.name())));
                stream = new ByteArrayInputStream(temp.toByteArray());
            }

            // Parse the document.
            return parseDocument(stream);
        } catch (UnknownHostException e) {
            Log.e(tag, "Unknown Host Exception: hostname=service.example");
            // An unresolved host is reported with code -1, with no attempt to read a response
            // code.
            throw new CloudException(-1, e);
        } catch (Exception e) {
            // Log failure - attempt to read response code
            if (urlCon != null) {
                try {
                    // The response code is read again after the failure so that the thrown
                    // CloudException carries the HTTP status when there is one.
                    code = urlCon.getResponseCode();
                } catch (IOException e2) {
                    // no response code available
                }
            }
            Log.e(tag, "getInputStream threw: Response code " + code, e);

            if( code == 404 )
            {
                Log.e(tag,"NOT FOUND: " + (url != null ? url.toString() : "<not set>"));
            }
            e.printStackTrace();
            throw new CloudException(code, e);
        }
    }


    @Override
    public String readString(Object item, String name) throws IllegalArgumentException {
        // A null item gives an empty string rather than an exception.
        String result = "";
        if (item != null) {
            Element element = (Element) item;
            NodeList nodeList = element.getElementsByTagName(name);
            // Exactly one matching descendant is required; for example, two Name tags under the
            // item make this throw.
            if (nodeList.getLength() == 1) {
                result = nodeList.item(0).getTextContent();
            } else {
                throw new IllegalArgumentException(String
                        .format("Tag '%s' is not found or is not unique", name));
            }
        }
        return result;
    }

    @Override
    List<String> readStringList(Object item, String name) {
        List<String> result = new ArrayList<>();
        if (item != null) {
            Element element = (Element) item;
            NodeList nodeList = element.getElementsByTagName(name);
            // Collects the text of every matching descendant in document order. No matches, or a
            // null item, gives an empty list.
            if (nodeList.getLength() > 0) {
                for (int r = 0; r < nodeList.getLength(); r++) {
                    result.add(nodeList.item(r).getTextContent());
                }
            }
        }
        return result;
    }

    // Parse the document; returns null if it cannot be parsed.
    private Document parseDocument(InputStream stream) {
        // Initialise the parser
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Rejects DOCTYPE declarations in the reply; a parser that lacks this feature just
            // skips the setting.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        factory.setExpandEntityReferences(false);

        try {
            return factory.newDocumentBuilder().parse(new InputSource(stream));
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse failure becomes null, which executeRequest turns into an "Empty response"
            // CloudException.
            return null;
        }
    }

    @Override
    CloudSoap.SoapRequest createRequest(String method, String responseName) {
        return new CloudSoapProtocol.SoapXmlRequest(method, responseName);
    }

    /**
     * Builds one SOAP call as a string: parameters accumulate as child elements, and buildBody
     * wraps them in the method element and then the envelope.
     */
    class SoapXmlRequest extends CloudSoap.SoapRequest {

        private final String template = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>%s</soap:Body>" +
                "</soap:Envelope>";

        private StringBuilder body;

        SoapXmlRequest(String method, String responseName) {
            super(method, responseName);
            // Reads keys.keyId, so a key id must be set before any request is created.
            body = new StringBuilder(formatElement("connectionID", keys.keyId.toString()));
        }

        @Override
        CloudSoap.SoapRequest addParameter(String name, Object value) {
            body.append(formatElement(name, String.valueOf(value)));
            // Returns itself so calls can be chained, for example createRequest(m,
            // r).addParameter("a", 1).addParameter("b", true).
            return this;
        }

        @Override
        Object buildBody() {
            // For method GetData with a=1, the body becomes the envelope around <GetData
            // xmlns=...><connectionID>id</connectionID><a>1</a></GetData>.
            return String.format(
                    template,
                    formatNamespacedElement(getMethodName(), body.toString()));
        }

        private String formatElement(String name, String value) {
            return String.format("<%s>%s</%s>", name, value, name);
        }

        private String formatNamespacedElement(String name, String value) {
            return String.format(
                    "<%s xmlns=\"http://www.vendor.example/Protocols/ProtocolTestSupport/V1\">%s</%s>",
                    name, value, name);
        }
    }
}
