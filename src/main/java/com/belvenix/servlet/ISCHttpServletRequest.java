package com.belvenix.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import com.belvenix.log.Logger;
import com.belvenix.util.IOUtil;

/**
 * The request as the framework sees it: the container's request plus access to the query string
 * alone and to the string fields of a multipart body.
 */
public class ISCHttpServletRequest extends HttpServletRequestWrapper {

    private static Logger log = new Logger(ISCHttpServletRequest.class.getName());

    private Map queryParams;
    private Map multipartParams;

    public ISCHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    /** A parameter from the query string only, never from the body. */
    public String getQueryParameter(String name) {
        // Parsed once and cached; a repeated name keeps its first value.
        if (queryParams == null) queryParams = ServletTools.parseQueryString(getQueryString());
        return (String)queryParams.get(name);
    }

    public boolean isMultipart() {
        String contentType = getContentType();
        // The match ignores case, so any multipart subtype in any case counts.
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    /**
     * The request's parameters, name to (first) value. For a multipart body the string fields of
     * the parts are included. The Map is a fresh copy the caller may change.
     */
    public Map getStringParams() {
        Map params = new HashMap();
        for (Enumeration e = getRequest().getParameterNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            params.put(name, getRequest().getParameter(name));
        }
        if (isMultipart()) {
            for (Iterator i = getMultipartParams().entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                // Container parameters win over part fields of the same name.
                if (!params.containsKey(entry.getKey())) params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    /** For a multipart body, string fields the container does not report are found in the parts. */
    public String getParameter(String name) {
        String value = super.getParameter(name);
        // Parts are read only when the container has no value, and only for multipart requests.
        if (value == null && isMultipart()) value = (String)getMultipartParams().get(name);
        return value;
    }

    private Map getMultipartParams() {
        // Cached even when empty after a failed read, so the body is read at most once.
        if (multipartParams != null) return multipartParams;
        multipartParams = new HashMap();
        // UTF-8 is used when the request declares no encoding.
        Charset charset = getCharacterEncoding() != null ? Charset.forName(getCharacterEncoding()) : StandardCharsets.UTF_8;
        try {
            try {
                // works when the servlet has a multipart config
                for (Iterator i = getParts().iterator(); i.hasNext();) {
                    Part part = (Part)i.next();
                    // File parts are skipped; for a repeated field name the first part wins.
                    if (part.getSubmittedFileName() != null || multipartParams.containsKey(part.getName())) continue;
                    multipartParams.put(part.getName(), new String(readAll(part.getInputStream()), charset));
                }
            } catch (IllegalStateException noMultipartConfig) {
                // Without a multipart config getParts throws IllegalStateException, so the raw
                // body is split by hand.
                parseMultipart(readAll(getInputStream()), charset);
            }
        } catch (Exception e) {
            // On a read failure the fields found so far are kept and the error is only logged.
            log.warn("Could not read the multipart request body", e);
        }
        return multipartParams;
    }

    // splits the body at the boundary and keeps the parts without a filename
    private void parseMultipart(byte[] body, Charset charset) {
        String boundary = null;
        String[] attrs = getContentType().split(";");
        for (int i = 1; i < attrs.length; i++) {
            String attr = attrs[i].trim();
            // substring(9) drops "boundary="; quotes around the value are removed.
            if (attr.toLowerCase().startsWith("boundary=")) boundary = attr.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        // ISO-8859-1 maps bytes to chars one to one, so offsets stay byte offsets
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = raw.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            // "--" right after a delimiter marks the closing one.
            if (raw.startsWith("--", start)) break;
            int next = raw.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            int headerEnd = raw.indexOf("\r\n\r\n", start);
            // A part whose blank line lies past the next delimiter has no body and is skipped.
            if (headerEnd > 0 && headerEnd < next) {
                String headers = raw.substring(start, headerEnd);
                String name = headerAttribute(headers, "name");
                if (name != null && headerAttribute(headers, "filename") == null && !multipartParams.containsKey(name)) {
                    // Offsets into the ISO-8859-1 string index the byte array directly; +4 skips
                    // the blank line. headerEnd 40 and next 52 give the 8 bytes from 44 to 51.
                    multipartParams.put(name, new String(body, headerEnd + 4, next - headerEnd - 4, charset));
                }
            }
            // Skipping only the CRLF leaves the next indexOf finding this same delimiter.
            pos = next + 2;
        }
    }

    private static String headerAttribute(String headers, String attribute) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String attr : line.split(";")) {
                attr = attr.trim();
                // Each attribute is matched from its start, so looking up name never hits
                // filename.
                if (attr.startsWith(attribute + "=")) {
                    String value = attr.substring(attribute.length() + 1);
                    // Quotes are stripped only when both ends have one; a lone quote is kept.
                    if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) value = value.substring(1, value.length() - 1);
                    return value;
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtil.copyStreams(in, out);
        return out.toByteArray();
    }
}
