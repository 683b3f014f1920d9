package com.belvenix.js;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Translates Java objects to JavaScript (or strict JSON) text, and JSON text to Java objects.
 * <P>
 * Written: Maps (objects), Collections, arrays and Iterators (arrays), Strings, numbers, booleans,
 * null, Dates, enums, byte arrays and streams (base64 strings), {@link JSONFilter}s (records through
 * their bean filter), {@link CurrentMillisMarker}s (the time of writing) and any other object as a
 * bean through its getters.
 * <P>
 * Dates are written as <code>new Date(ms)</code> in JavaScript mode, and as XML Schema strings in
 * strict JSON mode or with {@link #setWriteXMLSchemaDate(boolean)}.
 */
public class JSTranslater {

	private static Logger log = new Logger(JSTranslater.class.getName());

	/**
	 * Built once and shared. A configured JsonMapper may be used from several threads.
	 */
	private static final JsonMapper mapper = JsonMapper.builder()
		.enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
		.enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
		.enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
		.enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS)
		.enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
		.enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
		.build();

	private boolean prettyPrint = false;
	private boolean omitNullMapValues = false;
	private boolean quoteForTextArea = false;
	private boolean strictJSON = false;
	private boolean writeXMLSchemaDate = false;
	private boolean preserveLiteralNulls = true;
	private Boolean trimMilliseconds;
	private ValidationContext typeLookupVC;
	private String enumTranslateStrategy;
	private String enumOrdinalProperty;
	private String enumConstantProperty;

	// objects being written, to cut reference cycles between beans
	private IdentityHashMap inProgress = new IdentityHashMap();

	/** A fresh translater with default settings. */
	public static JSTranslater instance() {
		// A new object each time, because the settings and the cycle table belong to the instance.
		// One translater should not serve concurrent writes.
		return new JSTranslater();
	}

	/** A fresh translater with default settings. */
	public static JSTranslater get() {
		return new JSTranslater();
	}

	public void enablePrettyPrinting(boolean value) { prettyPrint = value; }

	/** Leave out Map entries whose value is null. */
	public void omitNullMapValues(boolean value) { omitNullMapValues = value; }

	/**
	 * The output goes into a TEXTAREA: '&lt;' and '&amp;' inside strings are written as unicode
	 * escapes so that neither a closing tag nor an entity reference can appear in the text.
	 */
	public void quoteForTextArea() { quoteForTextArea = true; }

	/** Write strict JSON: no JavaScript constructs (dates become XML Schema strings). */
	public void strictJSONMode() { strictJSON = true; }

	public void setWriteXMLSchemaDate(boolean value) { writeXMLSchemaDate = value; }

	/** When true, datetimes written as <code>new Date(ms)</code> lose their milliseconds. */
	public void setTrimMilliseconds(Boolean value) { trimMilliseconds = value; }

	/**
	 * The DataSource of this context's request gives the field types of written Map entries: a Date
	 * in a field of type "date" or "time" is written as a logical date or time.
	 */
	public void setTypeLookupVC(ValidationContext vc) { typeLookupVC = vc; }

	/** How enums are written: "string" (the default, the constant name), "ordinal" or "bean". */
	public void setEnumTranslateStrategy(String value) { enumTranslateStrategy = value; }

	/** With the "bean" strategy, the property that carries the enum's ordinal (none if null). */
	public void setEnumOrdinalProperty(String value) { enumOrdinalProperty = value; }

	/** With the "bean" strategy, the property that carries the enum's constant name (default "_constant"). */
	public void setEnumConstantProperty(String value) { enumConstantProperty = value; }

	/** For fromJS: keep Map entries whose value is a literal null (true, the default) or drop them. */
	public void preserveLiteralNulls(boolean value) { preserveLiteralNulls = value; }

	/**
	 * Parses JSON (lenient: unquoted names, single quotes, comments allowed) into Maps, Lists,
	 * Strings, Longs (BigIntegers beyond long), Doubles, Booleans and nulls.
	 */
	public Object fromJS(String js) throws Exception {
		if (js == null) return null;
		return toJava(mapper.readTree(js));
	}

	private Object toJava(JsonNode node) {
		// A JSON null and a missing node both become Java null.
		if (node == null || node.isNull() || node.isMissingNode()) return null;
		if (node.isObject()) {
			Map map = new LinkedHashMap();
			Iterator<Map.Entry<String, JsonNode>> i = node.fields();
			while (i.hasNext()) {
				Map.Entry<String, JsonNode> e = i.next();
				Object value = toJava(e.getValue());
				// Only object members are dropped. Nulls inside arrays are always kept, so
				// positions don't shift.
				if (value == null && !preserveLiteralNulls) continue;
				map.put(e.getKey(), value);
			}
			return map;
		}
		if (node.isArray()) {
			List list = new ArrayList();
			for (JsonNode child : node) list.add(toJava(child));
			return list;
		}
		if (node.isIntegralNumber()) {
			// For example, 12 becomes Long 12, while 9223372036854775808 (one past Long.MAX_VALUE)
			// becomes a BigInteger.
			if (node.canConvertToLong()) return Long.valueOf(node.longValue());
			return node.bigIntegerValue();
		}
		// For example, 1.5 becomes a Double. NaN and Infinity are accepted here because
		// non-numeric numbers are enabled.
		if (node.isNumber()) return Double.valueOf(node.doubleValue());
		if (node.isBoolean()) return Boolean.valueOf(node.booleanValue());
		// Only text and other scalar nodes reach this point and are answered as text.
		return node.asText();
	}

	/** Writes obj as JavaScript / JSON to out. */
	public void toJS(Object obj, Writer out) throws IOException, UnconvertableException {
		// The top-level value has no field name, so the date type lookup applies only to Map
		// entries.
		write(obj, out, 0, null);
	}

	/** Returns obj as JavaScript / JSON text. */
	public String toJS(Object obj) throws IOException, UnconvertableException {
		StringWriter sw = new StringWriter();
		toJS(obj, sw);
		return sw.toString();
	}

	private void write(Object obj, Writer out, int depth, String fieldName) throws IOException, UnconvertableException {
		if (obj == null) {
			out.write("null");
		} else if (obj instanceof String || obj instanceof Character) {
			writeString(obj.toString(), out);
		} else if (obj instanceof Boolean) {
			out.write(obj.toString());
		} else if (obj instanceof Number) {
			writeNumber((Number)obj, out);
		} else if (obj instanceof CurrentMillisMarker) {
			// The current time when the marker is written, not when it was created.
			out.write(String.valueOf(((CurrentMillisMarker)obj).getMillis()));
		} else if (obj instanceof Date) {
			writeDate((Date)obj, out, fieldName);
		} else if (obj instanceof JSONFilter) {
			JSONFilter filter = (JSONFilter)obj;
			writeFiltered(filter.getObj(), filter.getBeanFilter(), out, depth);
		} else if (obj instanceof Enum) {
			writeEnum((Enum)obj, out, depth);
		} else if (obj instanceof byte[]) {
			writeString(DataTools.base64Encode((byte[])obj), out);
		} else if (obj instanceof InputStream) {
			writeString(DataTools.base64Encode((InputStream)obj), out);
		} else if (obj instanceof Class) {
			writeString(((Class)obj).getName(), out);
		} else if (inProgress.containsKey(obj)) {
			// a reference back to an object being written
			out.write("null");
		} else {
			// The object is marked before its contents are written and unmarked in finally. Only a
			// true back-reference becomes null; the same object reached twice through sibling
			// branches is written twice.
			inProgress.put(obj, obj);
			try {
				// The order matters. Maps and Collections are java.util classes, so they must be
				// tested before isPlainValue, or they would be written through toString.
				if (obj instanceof Map) writeMap((Map)obj, out, depth);
				else if (obj instanceof Collection) writeIterator(((Collection)obj).iterator(), out, depth);
				else if (obj instanceof Iterator) writeIterator((Iterator)obj, out, depth);
				else if (obj.getClass().isArray()) writeArray(obj, out, depth);
				else if (isPlainValue(obj)) writeString(obj.toString(), out);
				else writeMap(getBeanProperties(obj), out, depth);
			} finally {
				inProgress.remove(obj);
			}
		}
	}

	// JDK value classes (Locale, File, UUID, ...) are written through toString(), not as beans
	private boolean isPlainValue(Object obj) {
		String name = obj.getClass().getName();
		// Decided by the object's own class, so a user subclass of a JDK class is written as a
		// bean.
		return name.startsWith("java.") || name.startsWith("javax.");
	}

	private void writeFiltered(Object obj, IBeanFilter filter, Writer out, int depth) throws IOException, UnconvertableException {
		if (filter == null) {
			write(obj, out, depth, null);
			return;
		}
		Iterator records = null;
		if (obj instanceof Collection) records = ((Collection)obj).iterator();
		else if (obj instanceof Iterator) records = (Iterator)obj;
		else if (obj != null && obj.getClass().isArray() && !(obj instanceof byte[])) {
			List list = new ArrayList();
			for (int i = 0; i < Array.getLength(obj); i++) list.add(Array.get(obj, i));
			records = list.iterator();
		}
		if (records == null) {
			// A single object, or null, is written as one record rather than as an array.
			writeRecord(obj, filter, out, depth);
			return;
		}
		out.write("[");
		boolean first = true;
		while (records.hasNext()) {
			if (!first) out.write(",");
			first = false;
			newline(out, depth + 1);
			writeRecord(records.next(), filter, out, depth + 1);
		}
		// An empty input writes "[]" with no line break, even when pretty printing.
		if (!first) newline(out, depth);
		out.write("]");
	}

	private void writeRecord(Object record, IBeanFilter filter, Writer out, int depth) throws IOException, UnconvertableException {
		// Scalars and JDK value objects go straight to write. A java.util Map still goes through
		// the filter, because it is excluded from the isPlainValue test.
		if (record == null || record instanceof String || record instanceof Number || record instanceof Boolean
			|| record instanceof Date || (!(record instanceof Map) && isPlainValue(record))) {
			write(record, out, depth, null);
			return;
		}
		Map props;
		try {
			props = filter.getProperties(record);
		} catch (Exception e) {
			UnconvertableException uce = new UnconvertableException("Can't read the properties of " + record.getClass().getName());
			uce.initCause(e);
			throw uce;
		}
		// Written through write, so nested values get the full rules: cycle cutting, date typing
		// by key, and enums.
		write(props, out, depth, null);
	}

	private void writeMap(Map map, Writer out, int depth) throws IOException, UnconvertableException {
		out.write("{");
		boolean first = true;
		Iterator i = map.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();
			Object value = e.getValue();
			// Skipped before the comma logic, so omitted entries leave no stray comma.
			if (value == null && omitNullMapValues) continue;
			if (!first) out.write(",");
			first = false;
			newline(out, depth + 1);
			// Non-String keys are written by String.valueOf, so a null key becomes "null".
			String key = String.valueOf(e.getKey());
			writeString(key, out);
			out.write(prettyPrint ? ": " : ":");
			// The key is passed on so that a Date value can find its field's type.
			write(value, out, depth + 1, key);
		}
		if (!first) newline(out, depth);
		out.write("}");
	}

	private void writeIterator(Iterator i, Writer out, int depth) throws IOException, UnconvertableException {
		out.write("[");
		boolean first = true;
		while (i.hasNext()) {
			if (!first) out.write(",");
			first = false;
			newline(out, depth + 1);
			// Elements have no field name, so a Date in a list is typed by its class only.
			write(i.next(), out, depth + 1, null);
		}
		if (!first) newline(out, depth);
		out.write("]");
	}

	private void writeArray(Object array, Writer out, int depth) throws IOException, UnconvertableException {
		List list = new ArrayList();
		for (int i = 0; i < Array.getLength(array); i++) list.add(Array.get(array, i));
		writeIterator(list.iterator(), out, depth);
	}

	private void newline(Writer out, int depth) throws IOException {
		if (!prettyPrint) return;
		out.write("\n");
		// Four spaces per level of depth.
		for (int i = 0; i < depth; i++) out.write("    ");
	}

	private void writeNumber(Number n, Writer out) throws IOException {
		if (n instanceof Double || n instanceof Float) {
			double d = n.doubleValue();
			// NaN and Infinity have no JSON form, so they are written as null.
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				out.write("null");
				return;
			}
			// Whole values are written without a decimal or exponent. For example, 12345678.0
			// gives "12345678", not "1.2345678E7", and -0.0 gives "0". The 1e15 bound keeps the
			// long cast exact.
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				out.write(String.valueOf((long)d));
				return;
			}
			out.write(n.toString());
		} else if (n instanceof BigDecimal) {
			// toPlainString avoids exponent notation. For example, 1E+3 gives "1000".
			out.write(((BigDecimal)n).toPlainString());
		} else if (n instanceof BigInteger || n instanceof Long || n instanceof Integer
				|| n instanceof Short || n instanceof Byte) {
			out.write(n.toString());
		} else {
			// Other Number types (such as AtomicInteger) go through toString, with NaN and
			// Infinity still becoming null.
			double d = n.doubleValue();
			out.write(Double.isNaN(d) || Double.isInfinite(d) ? "null" : n.toString());
		}
	}

	private void writeString(String s, Writer out) throws IOException {
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				// U+2028 and U+2029 end a line inside older JavaScript string literals, so they
				// must be escaped.
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				case '<':
					if (quoteForTextArea) sb.append("\\u003C");
					else if (i + 1 < s.length() && s.charAt(i + 1) == '/') sb.append("<\\");
					else sb.append(c);
					break;
				case '&':
					if (quoteForTextArea) sb.append("\\u0026");
					else sb.append(c);
					break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int)c));
					} else {
						sb.append(c);
					}
			}
		}
		sb.append('"');
		out.write(sb.toString());
	}

	private void writeDate(Date date, Writer out, String fieldName) throws IOException {
		String type = logicalType(date, fieldName);
		if (strictJSON || writeXMLSchemaDate) {
			writeString(formatXMLSchemaDate(date, type), out);
			return;
		}
		long ms = date.getTime();
		// floorMod rounds negative times down as well. For example, 1500 gives 1000, and -1500
		// gives -2000.
		if (Boolean.TRUE.equals(trimMilliseconds)) ms = ms - Math.floorMod(ms, 1000L);
		out.write("new Date(" + ms + ")");
	}

	// "date", "time" or "datetime", by class, else by the type of the field in the type lookup DataSource
	private String logicalType(Date date, String fieldName) {
		// The class of the Date wins over any field type.
		if (date instanceof ISCDate || date instanceof java.sql.Date) return "date";
		if (date instanceof ISCTime || date instanceof java.sql.Time) return "time";
		if (fieldName != null && typeLookupVC != null) {
			try {
				DataSource ds = typeLookupVC.getCurrentDataSource();
				DSField field = ds == null ? null : ds.getField(fieldName);
				String type = field == null ? null : field.getType();
				// Fields of type "datetime", unknown fields and failed lookups all fall back to a
				// datetime.
				if ("date".equals(type) || "time".equals(type)) return type;
			} catch (Exception e) {
				log.debug("No type lookup for field " + fieldName + ": " + e);
			}
		}
		return "datetime";
	}

	/**
	 * Formats a Date as XML Schema text: "yyyy-MM-dd" for a logical date, "HH:mm:ss" for a time
	 * (both in the server's zone), else "yyyy-MM-dd'T'HH:mm:ss" in UTC.
	 *
	 * @param date the value
	 * @param type "date", "time" or anything else for a datetime; null to decide by the Date's class
	 * @return the formatted value
	 */
	public static String formatXMLSchemaDate(Date date, String type) {
		if (type == null) {
			if (date instanceof ISCDate || date instanceof java.sql.Date) type = "date";
			else if (date instanceof ISCTime || date instanceof java.sql.Time) type = "time";
		}
		// Dates and times use the server's default zone, and datetimes use UTC. A SimpleDateFormat
		// is built per call because it is not thread-safe.
		if ("date".equals(type)) return new SimpleDateFormat("yyyy-MM-dd").format(date);
		if ("time".equals(type)) return new SimpleDateFormat("HH:mm:ss").format(date);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(date);
	}

	private void writeEnum(Enum e, Writer out, int depth) throws IOException, UnconvertableException {
		if ("ordinal".equals(enumTranslateStrategy)) {
			out.write(String.valueOf(e.ordinal()));
		} else if ("bean".equals(enumTranslateStrategy)) {
			Map props = getBeanProperties(e);
			// Enum's getDeclaringClass shows up as the property "declaringClass" and is left out.
			props.remove("declaringClass");
			// Put after the bean properties, so it replaces any getter with the same name.
			props.put(enumConstantProperty != null ? enumConstantProperty : "_constant", e.name());
			if (enumOrdinalProperty != null) props.put(enumOrdinalProperty, Integer.valueOf(e.ordinal()));
			writeMap(props, out, depth);
		} else {
			writeString(e.name(), out);
		}
	}

	/**
	 * The readable properties of a bean (public getters, except getClass), by name.
	 *
	 * @param bean any object
	 * @return property name to value
	 * @throws UnconvertableException when the bean can't be introspected or a getter fails
	 */
	public static Map getBeanProperties(Object bean) throws UnconvertableException {
		Map props = new LinkedHashMap();
		try {
			// Object is the stop class, so getClass is not read as a property.
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
			for (int i = 0; i < descriptors.length; i++) {
				Method getter = descriptors[i].getReadMethod();
				if (getter == null || getter.getParameterCount() != 0) continue;
				// Lets public getters on non-public classes be called.
				getter.setAccessible(true);
				// A getter that throws fails the whole bean with an UnconvertableException.
				props.put(descriptors[i].getName(), getter.invoke(bean));
			}
		} catch (Exception e) {
			UnconvertableException uce = new UnconvertableException("Can't read the properties of " + bean.getClass().getName());
			uce.initCause(e);
			throw uce;
		}
		return props;
	}
}
