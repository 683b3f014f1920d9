/*
 * Normalizes a value into a list, aiming for Long entries. A List is handed element by element to
 * the inherited toRecords. For a DOM element, the child records are read, and then each Integer or
 * numeric String becomes a Long, while Longs and nested lists are kept as they are. Any other item
 * is kept unchanged with a warning. Values of every other kind are wrapped into a list by
 * makeListIfSingle.
 */
package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** IntegerListType for converting data from various format.
 *  Lists and elements are converted; any other value is wrapped into a list.
 * */
public class IntegerListType extends BasicDataSource {
    private static Logger log = new Logger(IntegerListType.class.getName());

    @Override
    public Object toRecord(Object data, ValidationContext context) throws Exception {
        if (data instanceof List) {
            return toRecords((List)data, context);
        }
        if (data instanceof Element) {
            Element element = (Element)data;
            List children = XML.getElementChildren(element);
            // makeListIfSingle lets a single parsed record be iterated like a list.
            List l = DataTools.makeListIfSingle(recordsFromXML(children, context));
            List result = new ArrayList();
            for (Object item : l) {
                if (item instanceof List) {
                    result.add(item);
                    continue;
                }
                if (item instanceof Long) {
                    result.add(item);
                    continue;
                }
                if (item instanceof Integer) {
                    // Widens an Integer to Long so numeric entries share one type, e.g. 7 becomes
                    // 7L.
                    result.add(new Long(((Integer)item).longValue()));
                    continue;
                }
                if (item instanceof String) {
                    try {
                        // A numeric string such as "42" becomes 42L; a string that is not numeric,
                        // such as "4x", is kept as a string and a warning is logged.
                        Long value = Long.parseLong((String)item);
                        result.add(value);
                        continue;
                    } catch (NumberFormatException ex) {
                        log.warn("Cannot convert " + item + "with type " + item.getClass().getName() + " to " +
                                 "Long. Adding it to result as it is.");
                        result.add(item);
                        continue;
                    }
                }

                log.warn("Unknown type of element " + item.getClass().getName() + " in IntegerListType. " +
                         "Adding it to result as it is.");
                result.add(item);
            }
            return result;
        }
        // Wraps a single value such as a Long or String into a list.
        return DataTools.makeListIfSingle(data);
    }
}
