/*
 * STAND-IN for the remote document registry and repository, which cannot be had. A bean of this
 * class answers what the host forwards to them: a stored query (AdhocQueryRequest: FindDocuments by
 * patient id and creation times, GetDocuments by unique id or entry UUID), a retrieve
 * (RetrieveDocumentSetRequest) and a submission (ProvideAndRegisterDocumentSetRequest, with the
 * document as the second argument). Each submitted document entry and its document are kept as
 * files under storeDir. With homeCommunityId set it answers as that community (XCA).
 */
package sarrstub;

import com.deda.arit.client.services.AbstractService;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DocumentRegistry extends AbstractService {
	private static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	private static final String RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
	private static final String XDSB = "urn:ihe:iti:xds-b:2007";
	private static final String STATUS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:";
	private static final String APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	private static final String FIND_DOCUMENTS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	private static final String GET_DOCUMENTS = "urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4";
	private static final String PATIENT_ID = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	private static final String UNIQUE_ID = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";

	private String storeDir;
	private String repositoryUniqueId;
	private String homeCommunityId;

	@Override
	public String send(String msgout, String cdaDocument) throws Exception {
		Document request = parse(msgout);
		String kind = request.getDocumentElement().getLocalName();
		if (kind.equals("AdhocQueryRequest")) {
			return query(request);
		}
		if (kind.equals("RetrieveDocumentSetRequest")) {
			return retrieve(request);
		}
		if (kind.equals("ProvideAndRegisterDocumentSetRequest")) {
			return submit(request, cdaDocument);
		}
		throw new Exception("Unknown request " + kind);
	}

	private String query(Document request) throws Exception {
		Element adhocQuery = (Element) request.getElementsByTagNameNS(RIM, "AdhocQuery").item(0);
		String queryId = adhocQuery.getAttribute("id");
		List<String> patient = slot(adhocQuery, "$XDSDocumentEntryPatientId");
		List<String> status = slot(adhocQuery, "$XDSDocumentEntryStatus");
		List<String> from = slot(adhocQuery, "$XDSDocumentEntryCreationTimeFrom");
		List<String> to = slot(adhocQuery, "$XDSDocumentEntryCreationTimeTo");
		List<String> uniqueIds = slot(adhocQuery, "$XDSDocumentEntryUniqueId");
		List<String> uuids = slot(adhocQuery, "$XDSDocumentEntryEntryUUID");
		// Only the patient id is required here: this stub matches any status when
		// $XDSDocumentEntryStatus is absent, unlike an IHE XDS registry, whose FindDocuments
		// requires that slot.
		if (queryId.equals(FIND_DOCUMENTS) && patient.isEmpty()) {
			return failure("AdhocQueryResponse", "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "XDSRegistryError", "$XDSDocumentEntryPatientId is required");
		}
		// This stub accepts a GetDocuments that gives both $XDSDocumentEntryUniqueId and
		// $XDSDocumentEntryEntryUUID and matches either, unlike an IHE XDS registry, which rejects
		// that with XDSStoredQueryParamNumber.
		if (queryId.equals(GET_DOCUMENTS) && uniqueIds.isEmpty() && uuids.isEmpty()) {
			return failure("AdhocQueryResponse", "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "XDSStoredQueryParamNumber", "$XDSDocumentEntryUniqueId or $XDSDocumentEntryEntryUUID is required");
		}
		if (!queryId.equals(FIND_DOCUMENTS) && !queryId.equals(GET_DOCUMENTS)) {
			return failure("AdhocQueryResponse", "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "XDSUnknownStoredQuery", queryId);
		}
		StringBuilder sb = new StringBuilder("<AdhocQueryResponse xmlns=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" status=\"" + STATUS + "Success\"><RegistryObjectList xmlns=\"" + RIM + "\">");
		for (Element entry : entries()) {
			boolean match;
			if (queryId.equals(FIND_DOCUMENTS)) {
				String time = slotValue(entry, "creationTime");
				match = patient.contains(externalId(entry, PATIENT_ID))
						&& (status.isEmpty() || status.contains(entry.getAttribute("status")))
						&& (from.isEmpty() || time.compareTo(from.get(0)) >= 0)
						&& (to.isEmpty() || time.compareTo(to.get(0)) < 0);
			} else {
				match = uniqueIds.contains(externalId(entry, UNIQUE_ID)) || uuids.contains(entry.getAttribute("id"));
			}
			if (match) {
				if (homeCommunityId != null) {
					entry.setAttribute("home", homeCommunityId);
				}
				sb.append(serialize(entry));
			}
		}
		return sb.append("</RegistryObjectList></AdhocQueryResponse>").toString();
	}

	private String retrieve(Document request) throws Exception {
		// Only the first RepositoryUniqueId and DocumentUniqueId are read, so a request with
		// several DocumentRequest elements gets one document back here, unlike an XDS repository,
		// which answers each one.
		String repository = text(request, "RepositoryUniqueId");
		String documentId = text(request, "DocumentUniqueId");
		if (!repository.equals(repositoryUniqueId)) {
			return "<RetrieveDocumentSetResponse xmlns=\"" + XDSB + "\">" + failure("RegistryResponse", RS, "XDSUnknownRepositoryId", repository) + "</RetrieveDocumentSetResponse>";
		}
		for (Element entry : entries()) {
			if (documentId.equals(externalId(entry, UNIQUE_ID))) {
				byte[] content = Files.readAllBytes(documentFile(entry.getAttribute("id")).toPath());
				return "<RetrieveDocumentSetResponse xmlns=\"" + XDSB + "\"><RegistryResponse xmlns=\"" + RS + "\" status=\"" + STATUS + "Success\"/>"
						+ "<DocumentResponse>" + (homeCommunityId == null ? "" : "<HomeCommunityId>" + homeCommunityId + "</HomeCommunityId>")
						+ "<RepositoryUniqueId>" + repository + "</RepositoryUniqueId><DocumentUniqueId>" + documentId + "</DocumentUniqueId>"
						+ "<mimeType>" + entry.getAttribute("mimeType") + "</mimeType><Document>" + Base64.getEncoder().encodeToString(content)
						+ "</Document></DocumentResponse></RetrieveDocumentSetResponse>";
			}
		}
		return "<RetrieveDocumentSetResponse xmlns=\"" + XDSB + "\">" + failure("RegistryResponse", RS, "XDSMissingDocument", documentId) + "</RetrieveDocumentSetResponse>";
	}

	private String submit(Document request, String document) throws Exception {
		// Only the first ExtrinsicObject is stored, while an XDS repository registers every
		// document entry in a ProvideAndRegister request.
		Element entry = (Element) request.getElementsByTagNameNS(RIM, "ExtrinsicObject").item(0);
		if (entry == null) {
			return failure("RegistryResponse", RS, "XDSRegistryMetadataError", "no document entry in the submission");
		}
		String id = entry.getAttribute("id");
		if (document == null || document.length() == 0) {
			return failure("RegistryResponse", RS, "XDSMissingDocument", "no document for " + id);
		}
		for (Element stored : entries()) {
			if (externalId(stored, UNIQUE_ID).equals(externalId(entry, UNIQUE_ID)) || stored.getAttribute("id").equals(id)) {
				return failure("RegistryResponse", RS, "XDSDuplicateUniqueIdInRegistry", externalId(entry, UNIQUE_ID));
			}
		}
		entry.setAttribute("status", APPROVED);
		Element slot = (Element) entry.insertBefore(request.createElementNS(RIM, "Slot"), entry.getFirstChild());
		slot.setAttribute("name", "repositoryUniqueId");
		slot.appendChild(request.createElementNS(RIM, "ValueList")).appendChild(request.createElementNS(RIM, "Value")).setTextContent(repositoryUniqueId);
		new File(storeDir).mkdirs();
		Files.write(documentFile(id).toPath(), document.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(storeDir, fileName(id) + ".xml").toPath(), serialize(entry).getBytes(StandardCharsets.UTF_8));
		return "<RegistryResponse xmlns=\"" + RS + "\" status=\"" + STATUS + "Success\"/>";
	}

	/** The stored document entries, in file name order. */
	private List<Element> entries() throws Exception {
		List<Element> entries = new ArrayList<Element>();
		String[] names = new File(storeDir).list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (name.endsWith(".xml")) {
					String xml = new String(Files.readAllBytes(new File(storeDir, name).toPath()), StandardCharsets.UTF_8);
					entries.add(parse(xml).getDocumentElement());
				}
			}
		}
		return entries;
	}

	/** The values of a query slot, written as ('a','b') or as a bare value. */
	private static List<String> slot(Element query, String name) {
		List<String> values = new ArrayList<String>();
		NodeList slots = query.getElementsByTagNameNS(RIM, "Slot");
		for (int i = 0; i < slots.getLength(); i++) {
			Element slot = (Element) slots.item(i);
			if (slot.getAttribute("name").equals(name)) {
				NodeList texts = slot.getElementsByTagNameNS(RIM, "Value");
				for (int j = 0; j < texts.getLength(); j++) {
					for (String value : texts.item(j).getTextContent().trim().replaceAll("^\\(|\\)$", "").split(",")) {
						value = value.trim().replaceAll("^'|'$", "");
						if (value.length() > 0) {
							values.add(value);
						}
					}
				}
			}
		}
		return values;
	}

	private static String slotValue(Element entry, String name) {
		List<String> values = slot(entry, name);
		return values.isEmpty() ? "" : values.get(0);
	}

	private static String externalId(Element entry, String scheme) {
		NodeList ids = entry.getElementsByTagNameNS(RIM, "ExternalIdentifier");
		for (int i = 0; i < ids.getLength(); i++) {
			Element id = (Element) ids.item(i);
			if (id.getAttribute("identificationScheme").equals(scheme)) {
				return id.getAttribute("value");
			}
		}
		return "";
	}

	private static String text(Document doc, String localName) {
		NodeList nodes = doc.getElementsByTagNameNS(XDSB, localName);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String failure(String element, String namespace, String errorCode, String codeContext) {
		return "<" + element + " xmlns=\"" + namespace + "\" status=\"" + STATUS + "Failure\"><RegistryErrorList xmlns=\"" + RS + "\">"
				+ "<RegistryError errorCode=\"" + errorCode + "\" codeContext=\"" + escape(codeContext)
				+ "\" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\">" + escape(codeContext) + "</RegistryError>"
				+ "</RegistryErrorList></" + element + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private File documentFile(String id) {
		return new File(storeDir, fileName(id) + ".doc");
	}

	private static String fileName(String id) {
		return id.replaceAll("[^A-Za-z0-9.-]", "_");
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String serialize(Element element) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(element), new StreamResult(out));
		return out.toString();
	}

	public void setStoreDir(String storeDir) {
		this.storeDir = storeDir;
	}

	public void setRepositoryUniqueId(String repositoryUniqueId) {
		this.repositoryUniqueId = repositoryUniqueId;
	}

	public void setHomeCommunityId(String homeCommunityId) {
		this.homeCommunityId = homeCommunityId;
	}
}
