/*
 * Times one request: the clock starts in the constructor, and stop logs the elapsed milliseconds
 * with the URI at debug level.
 */
package com.belvenix.servlet;

import javax.servlet.http.HttpServletRequest;

import com.belvenix.log.Logger;

/** Measures how long a request takes and logs it when stopped. */
public class RequestTimer {

    private static Logger log = new Logger(RequestTimer.class.getName());

    private long start;
    private String uri;

    public RequestTimer(HttpServletRequest request) {
        start = System.currentTimeMillis();
        uri = request.getRequestURI();
    }

    public void stop() {
        // The time is computed only when debug logging is on. stop does not reset the start, so a
        // second call logs a longer time.
        if (log.isDebugEnabled()) log.debug("Request " + uri + " processed in " + (System.currentTimeMillis() - start) + "ms");
    }
}
