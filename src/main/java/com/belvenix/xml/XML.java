package com.belvenix.xml;

import com.belvenix.base.Config;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;
import com.belvenix.util.ISCDate;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML to records and records to XML.
 * <P>
 * Reading (JDK DOM): an element with child elements becomes a Map (attributes become entries too),
 * one with only text a String, an empty one null; children of the same name become a List under
 * that name. The type annotations the client writes are honoured: <code>xsi:type</code> "List"
 * (children become a List), "Object" (a Map, even when empty), the integer types (Long), the
 * decimal types (Double), "boolean", "date" (an ISCDate) and "datetime"; <code>xsi:nil="true"</code>
 * is null.
 */
public class XML {

	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Parses XML into records; see the class comment.
	 *
	 * @param reader the XML text
	 * @return the value of the document element
	 * @throws Exception on malformed XML
	 */
	public static Object toDSRecords(Reader reader) throws Exception {
		return toDSRecords(reader, null);
	}

	/**
	 * Parses XML into records. When the context names a DataSource, the children of the document
	 * element go through that DataSource's <code>recordsFromXML</code>.
	 *
	 * @param reader the XML text
	 * @param vc validation context, may be null
	 * @return the records
	 * @throws Exception on malformed XML
	 */
	public static Object toDSRecords(Reader reader, ValidationContext vc) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getAttributeNS cannot find xsi:type or xsi:nil, and
		// getLocalName returns null for every node.
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Element root = builder.parse(new InputSource(reader)).getDocumentElement();
		DataSource ds = vc == null ? null : vc.getCurrentDataSource();
		// Only a BasicDataSource has recordsFromXML; any other DataSource falls through to the
		// generic conversion of the document element.
		if (ds instanceof BasicDataSource) {
			return ((BasicDataSource)ds).recordsFromXML(getElementChildren(root), vc);
		}
		return elementToObject(root);
	}

	/**
	 * The child elements of an element, in document order.
	 *
	 * @param element parent
	 * @return List of Element
	 */
	public static List getElementChildren(Element element) {
		List children = new ArrayList();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) children.add(nodes.item(i));
		}
		return children;
	}

	/**
	 * Converts one element to a Map, List, String or typed value (see the class comment).
	 *
	 * @param element the element
	 * @return its value
	 */
	private static Object elementToObject(Element element) {
		if ("true".equals(element.getAttributeNS(XSI_NS, "nil"))) return null;
		String type = element.getAttributeNS(XSI_NS, "type");
		// Strips a prefix and keeps the local type name, so "xsd:int" becomes "int"; lower-casing
		// makes "List" and "list" match.
		if (type != null && type.indexOf(':') != -1) type = type.substring(type.indexOf(':') + 1);
		type = type == null ? "" : type.toLowerCase();

		List children = getElementChildren(element);
		// Every child becomes a list item whatever its name, and attributes are dropped; no
		// children gives an empty List.
		if ("list".equals(type) || "array".equals(type)) {
			List list = new ArrayList();
			for (int i = 0; i < children.size(); i++) list.add(elementToObject((Element)children.get(i)));
			return list;
		}
		// "object" forces a Map even with no children, so an empty object does not read back as
		// null.
		if (!children.isEmpty() || "object".equals(type)) {
			Map map = new LinkedHashMap();
			// Attributes go in first, so a child with the same name as an attribute turns that
			// entry into [attributeValue, childValue].
			addAttributes(element, map);
			// names already gathered into a List, told apart from values that are Lists themselves
			Set repeated = new HashSet();
			for (int i = 0; i < children.size(); i++) {
				Element child = (Element)children.get(i);
				// Uses the local name, so a namespace prefix on a child does not become part of
				// the key.
				String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
				Object value = elementToObject(child);
				if (repeated.contains(name)) {
					((List)map.get(name)).add(value);
				} else if (map.containsKey(name)) {
					List list = new ArrayList();
					list.add(map.get(name));
					list.add(value);
					map.put(name, list);
					repeated.add(name);
				} else {
					map.put(name, value);
				}
			}
			return map;
		}

		String text = element.getTextContent();
		// Whitespace-only content: attributes alone give a Map; otherwise the result is null,
		// except that xsi:type "string" keeps the raw whitespace.
		if (text.trim().length() == 0) {
			Map attributes = new LinkedHashMap();
			addAttributes(element, attributes);
			if (!attributes.isEmpty()) return attributes;
			return "string".equals(type) ? text : null;
		}
		// A number that fails to parse comes back as the untrimmed text instead of throwing.
		try {
			if ("long".equals(type) || "int".equals(type) || "integer".equals(type) || "short".equals(type)
				|| "byte".equals(type)) {
				// All integer types give a Long, so an out-of-range "byte" or "int" value still
				// succeeds as long as it fits in a Long.
				return Long.valueOf(text.trim());
			}
			if ("float".equals(type) || "double".equals(type) || "decimal".equals(type)) {
				return Double.valueOf(text.trim());
			}
		} catch (NumberFormatException e) {
			return text;
		}
		// Only a trimmed "true" or "1" is true (case-sensitive); any other text gives false.
		if ("boolean".equals(type)) return Boolean.valueOf("true".equals(text.trim()) || "1".equals(text.trim()));
		if ("date".equals(type)) {
			try {
				// A new SimpleDateFormat is created on each call because the class is not
				// thread-safe. The date is read in the JVM default time zone.
				return new ISCDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(text.trim()).getTime());
			} catch (java.text.ParseException e) {
				return text;
			}
		}
		if ("datetime".equals(type)) {
			try {
				// Produces a plain java.util.Date, not an ISCDate. Any parse failure returns the
				// text.
				return javax.xml.datatype.DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim())
					.toGregorianCalendar().getTime();
			} catch (Exception e) {
				return text;
			}
		}
		// Untyped or unrecognised types stay as the untrimmed String.
		return text;
	}

	private static void addAttributes(Element element, Map map) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr)attributes.item(i);
			String name = attr.getName();
			// Namespace declarations and xsi attributes are not record data, so they never become
			// Map entries.
			if (name.equals("xmlns") || name.startsWith("xmlns:") || XSI_NS.equals(attr.getNamespaceURI())) continue;
			// Prefixes are dropped, so two attributes with the same local name collide and the
			// later one wins.
			map.put(attr.getLocalName() != null ? attr.getLocalName() : name, attr.getValue());
		}
	}

	/**
	 * Escapes a String for XML text: &amp;, &lt; and &gt;, and with <code>quoteQuotes</code> also
	 * both quote characters (for attribute values).
	 *
	 * @param s the text
	 * @param quoteQuotes escape quotes too
	 * @return escaped text ("" for null)
	 */
	public static String quoteXMLString(String s, boolean quoteQuotes) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// Quotes are escaped only when quoteQuotes is set, as needed for attribute values.
				case '"': sb.append(quoteQuotes ? "&quot;" : "\""); break;
				case '\'': sb.append(quoteQuotes ? "&apos;" : "'"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes each record as an element named <code>tagName</code>. Beans and Maps are written
	 * through the request DataSource's bean filter (its fields, <code>valueXPath</code>,
	 * dropExtraFields); the DataSource's field types decide how Dates are written.
	 *
	 * @param tagName element name of each record
	 * @param records the records
	 * @param out destination
	 * @param prettyPrint indent nested elements, one per line
	 * @param dsRequest the request the records answer, may be null
	 * @throws Exception when a record can't be read
	 */
	public static void recordsToXML(String tagName, List records, Writer out, boolean prettyPrint, DSRequest dsRequest)
	throws Exception {
		// A null list writes nothing at all.
		if (records == null) return;
		DataSource ds = dsRequest == null ? null : dsRequest.getDataSource();
		IBeanFilter filter = beanFilter(ds, dsRequest);
		for (int i = 0; i < records.size(); i++) {
			// Each record ends with a newline, whether or not prettyPrint is set.
			writeElement(tagName, filtered(records.get(i), filter), out, prettyPrint, 0, ds);
			out.write("\n");
		}
	}

	/**
	 * Writes one record (a Map, bean, List or value) as an element named <code>tagName</code>.
	 *
	 * @param tagName element name
	 * @param record the value
	 * @param out destination
	 * @param prettyPrint indent nested elements, one per line
	 * @param dsRequest the request the record answers, may be null
	 * @throws Exception when the record can't be read
	 */
	public static void recordToXML(String tagName, Object record, Writer out, boolean prettyPrint, DSRequest dsRequest)
	throws Exception {
		DataSource ds = dsRequest == null ? null : dsRequest.getDataSource();
		writeElement(tagName, filtered(record, beanFilter(ds, dsRequest)), out, prettyPrint, 0, ds);
		out.write("\n");
	}

	private static IBeanFilter beanFilter(DataSource ds, DSRequest dsRequest) throws Exception {
		if (ds == null) return null;
		// The global setting is the default; a DataSource that defines dropExtraFields overrides
		// it.
		boolean dropExtraFields = Config.getGlobal().getBoolean("DSResponse.dropExtraFields", false);
		if (ds.dropExtraFieldsDefined()) dropExtraFields = ds.dropExtraFields();
		// dsRequest is never null here, because ds only comes from dsRequest.
		return new DataSourceBeanFilter(ds, dsRequest.getConsolidatedOutputs(), dsRequest.getDroppedFields(),
			dropExtraFields, true);
	}

	private static Object filtered(Object record, IBeanFilter filter) throws Exception {
		// Only Maps and beans go through the filter; values, Collections and arrays pass through
		// as they are.
		if (filter == null || record == null || isValue(record) || record instanceof Collection
			|| record.getClass().isArray()) {
			return record;
		}
		return filter.getProperties(record);
	}

	private static boolean isValue(Object obj) {
		return obj instanceof String || obj instanceof Number || obj instanceof Boolean || obj instanceof Date
			|| obj instanceof Character || obj instanceof Enum || obj instanceof byte[];
	}

	private static void writeElement(String name, Object value, Writer out, boolean prettyPrint, int depth, DataSource ds)
	throws Exception {
		// byte[] is excluded here so it is written once as base64 text rather than as repeated
		// elements.
		if (value instanceof Collection || (value != null && value.getClass().isArray() && !(value instanceof byte[]))) {
			// a List is written as repeated elements of the same name
			Iterator i;
			if (value instanceof Collection) {
				i = ((Collection)value).iterator();
			} else {
				List list = new ArrayList();
				// Reflection boxes primitive arrays, so int[] and Object[] are handled the same
				// way.
				for (int k = 0; k < Array.getLength(value); k++) list.add(Array.get(value, k));
				i = list.iterator();
			}
			boolean first = true;
			while (i.hasNext()) {
				// Items share the name and depth. An empty Collection writes no element at all, so
				// it reads back as an absent key.
				if (!first && prettyPrint) newline(out, depth);
				first = false;
				writeElement(name, i.next(), out, prettyPrint, depth, ds);
			}
			return;
		}
		out.write("<" + name + ">");
		if (value == null) {
			// an empty element reads back as null
		} else if (value instanceof Date) {
			String type = null;
			DSField field = ds == null ? null : ds.getField(name);
			// Only "date" and "time" fields pick a format; a null type leaves formatXMLSchemaDate
			// to use its default.
			if (field != null && ("date".equals(field.getType()) || "time".equals(field.getType()))) type = field.getType();
			out.write(JSTranslater.formatXMLSchemaDate((Date)value, type));
		} else if (value instanceof byte[]) {
			out.write(DataTools.base64Encode((byte[])value));
		} else if (value instanceof Enum) {
			out.write(quoteXMLString(((Enum)value).name(), false));
		} else if (value instanceof Map) {
			writeChildren((Map)value, out, prettyPrint, depth, ds);
		} else if (isValue(value) || value.getClass().getName().startsWith("java.")) {
			out.write(quoteXMLString(value.toString(), false));
		} else {
			writeChildren(JSTranslater.getBeanProperties(value), out, prettyPrint, depth, ds);
		}
		out.write("</" + name + ">");
	}

	private static void writeChildren(Map map, Writer out, boolean prettyPrint, int depth, DataSource ds) throws Exception {
		Iterator i = map.entrySet().iterator();
		boolean any = false;
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();
			// Each child goes on its own line one level deeper. The closing tag returns to the
			// parent depth only if a child was written, so an empty Map stays on one line.
			if (prettyPrint) newline(out, depth + 1);
			writeElement(String.valueOf(e.getKey()), e.getValue(), out, prettyPrint, depth + 1, ds);
			any = true;
		}
		if (any && prettyPrint) newline(out, depth);
	}

	private static void newline(Writer out, int depth) throws java.io.IOException {
		out.write("\n");
		// Indentation is four spaces per level.
		for (int i = 0; i < depth; i++) out.write("    ");
	}
}
