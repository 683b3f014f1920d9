/*
 * Converts a point value into a two-element list of Longs in the order x, y. It accepts a DOM
 * element with x and y attributes, or a HashMap with x and y keys whose values are Long, Integer
 * or a numeric String; bad input throws. A List goes to the inherited toRecords, and any other
 * value is wrapped into a list with a warning.
 */
package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class PointType extends BasicDataSource {
    private static Logger log = new Logger(PointType.class.getName());

    @Override
    public Object toRecord(Object data, ValidationContext context) throws Exception {
        if (data instanceof List) {
            log.warn("data is already a List");
            return toRecords((List)data, context);
        }
        if (data instanceof Element) {
            Element element = (Element)data;
            // Both attributes must be present before either is parsed, so a point with only x
            // fails here and not in parsing.
            if (!element.hasAttribute("x") ||
                !element.hasAttribute("y"))
                throw new Exception("Point must have x and y attributes");
            // Conversion for points represented as element
            List result = new ArrayList();
            try {
                // Example: x="3" and y="-4" give [3L, -4L]; a value that is not numeric in either
                // attribute throws.
                long l = Long.parseLong(element.getAttribute("x"));
                result.add(new Long(l));
                l = Long.parseLong(element.getAttribute("y"));
                result.add(new Long(l));
                return result;
            } catch (NumberFormatException ex) {
                throw new Exception("y and y attributes must be numeric");
            }
        }
        // Client supplies data as Map with props 'x' and 'y' containing
        // values, which represent point coordinates.
        if (data instanceof HashMap) {
            HashMap map = (HashMap)data;
            if (!map.containsKey("x") || !map.containsKey("y"))
                throw new Exception("Point must have x and y attributes");

            // x is added before y, so the list order is always x, y. An Integer 7 becomes 7L, and
            // a String "12" becomes 12L.
            Object attr = map.get("x");
            List res = new ArrayList();
            if (attr instanceof Long) res.add(attr);
            else if (attr instanceof Integer) {
                Long l = new Long(((Integer)attr).longValue());
                res.add(l);
            } else if (attr instanceof String) {
                try {
                    Long l = Long.parseLong((String)attr);
                    res.add(l);
                } catch (NumberFormatException ex) {
                    throw new Exception("X coordinate of point must be number");
                }
            } else throw new Exception("Unknow type " + attr.getClass().getName() + " for coordinate x");

            attr = map.get("y");
            if (attr instanceof Long) res.add(attr);
            else if (attr instanceof Integer) {
                Long l = new Long(((Integer)attr).longValue());
                res.add(l);
            } else if (attr instanceof String) {
                try {
                    Long l = Long.parseLong((String)attr);
                    res.add(l);
                } catch (NumberFormatException ex) {
                    throw new Exception("Y coordinate of point must be number");
                }
            } else throw new Exception("Unknow type " + attr.getClass().getName() + " for coordinate Y");

            return res;
        }

        // Any other type, e.g. a single Long, is logged and wrapped into a one-element list.
        log.warn("Instance of data is " + data.getClass().getName() + ".Using " +
                 "DataTools.makeListIfSingle to convert it to List");
        return DataTools.makeListIfSingle(data);
    }
}
