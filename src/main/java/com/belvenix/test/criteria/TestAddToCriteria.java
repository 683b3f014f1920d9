/*
 * Two test handlers add conditions to a request's criteria and return the resulting advanced
 * criteria as text for comparison.
 */
package com.belvenix.test.criteria;

import com.belvenix.datasource.DSRequest;

public class TestAddToCriteria {
	
	
	public String add2arg(DSRequest req) throws Exception {
                    req.setAdvancedCriteria(req.getAdvancedCriteria());
                    // The operation id picks whether numval is added as the integer 20, as the
                    // string "20", or not at all.
                    if ("add2arg2".equals(req.getOperationId())) {
                        req.addToCriteria("numval", 20);
                    } else if ("add2arg3".equals(req.getOperationId())) {
                        req.addToCriteria("numval", "20");
                    }
                    req.addToCriteria("strval", "abc");
                    req.addToCriteria("dateval", "bogus");

		return req.getAdvancedCriteria().toString();
	}
	
	
	
	public String add3arg(DSRequest req) throws Exception {
		req.addToCriteria("numval", "iContains", 20);
		req.addToCriteria("strval", "greaterThan", "abc");
		req.addToCriteria("dateval", "lessOrEqual", "bogus");
		
		return req.getAdvancedCriteria().toString();
	}
}
