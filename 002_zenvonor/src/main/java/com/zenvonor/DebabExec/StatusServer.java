/*
 * Serves a small HTTP/1.0 monitoring page on the loopback interface that lists the entries of a
 * shared RequestList and lets a local browser view details, abort or stop, and delete them. One
 * listener thread accepts connections and hands each to handleClient, which reads the request
 * line, headers and optional form body byte by byte, parses the query or body into a Hashtable and
 * dispatches on the path and the "type" parameter. Views are rendered as HTML by createStatus and
 * createBatchDetails, while actions change the RequestList and answer with a 302 back to
 * /status.html. Every outcome, including exceptions mapped to a 500 page, is written by
 * sendResponse, which then closes the connection.
 */
package com.zenvonor.DebabExec;

import com.zenvonor.util.Logger;
import com.zenvonor.util.MessageFormatEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class StatusServer implements Runnable {
    private static final Logger LOGGER =  Logger.getLogger(StatusServer.class);

    /**
     * Also used by getRequestUrl to build the absolute URL that java.net.URL parses.
     */
    private static final int STATUS_SERVER_PORT =       8181;

    private Thread      listenerThread;
    private ServerSocket listener;
    /**
     * Volatile so that a stop() call made on another thread is seen by the accept loop in run().
     */
    private volatile boolean stop = false;
    private RequestList requests = null;

    public StatusServer(RequestList reqList) {
        this.requests = reqList;
    }

    public void start() {
        listenerThread = new Thread(this);
        listenerThread.setName("StatusServer");
        listenerThread.start();
    }

    /**
     * Closing the listener makes a blocked accept() throw, the loop swallows it and then sees stop
     * set; if run() has not yet created the listener, close() throws a NullPointerException that
     * is ignored here.
     */
    public void stop() {
        stop = true;
        try {
            listener.close();
        } catch (Exception e) {}
    }

    public void run() {
        // The page can abort and delete requests, so it is served on this machine only.
        try {
            // Backlog of 50 pending connections.
            listener = new ServerSocket(STATUS_SERVER_PORT, 50, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            // On a bind failure the thread ends and no page is served; nothing retries.
            LOGGER.error("Status server could not listen on port " + STATUS_SERVER_PORT + ": " + e.getMessage());
            return;
        }

        // Clients are handled one at a time on this thread, so a client that sends an incomplete
        // request delays the next one until the read timeout set in handleClient expires.
        while (!stop) {
            try {
                // Errors from accept or from one connection are dropped so the loop keeps running;
                // the request text that handleClient returns is discarded.
                handleClient(listener.accept());
            } catch (Exception e) {}
        }
    }

    /**
     * Each byte becomes one char with no charset decoding; the result keeps its trailing CRLF, and
     * at end of stream whatever was read, possibly "", is returned.
     */
    protected String readRequestLine(InputStream in) throws IOException {
        String inputLine = "";
        int i;
        while ((i = in.read()) != -1) {
            inputLine += (char) i;
            if (inputLine.endsWith("\r\n"))
                break;
        }
        return inputLine;
    }

    protected String getRequestType(String reqLine) {
        // "GET /status.html HTTP/1.0\r\n" gives "GET"; a line with no space makes substring(0, -1)
        // throw, which handleClient turns into a 500.
        return reqLine.substring(0, reqLine.indexOf(" ")).toUpperCase();
    }

    protected String getRequestUrl(String reqLine) {
        return "http://localhost:" + Integer.toString(STATUS_SERVER_PORT)
                + reqLine.substring(reqLine.indexOf(" ") + 1,
                reqLine.lastIndexOf(" "));
    }

    protected String getRequestProtocol(String reqLine) {
        // Starts at the last space, so the result keeps that space and the trailing CRLF, e.g. "
        // HTTP/1.1\r\n".
        return reqLine.substring(reqLine.lastIndexOf(" ")).toUpperCase();
    }

    /**
     * Called right after readRequestLine and stops at the first CRLFCRLF, so any body bytes stay
     * in the stream for readBody; the result includes the blank line.
     */
    protected String readHeaders(InputStream in) throws IOException {
        String headerLines = "";
        int i;
        while ((i = in.read()) != -1) {
            headerLines += (char) i;
            if (headerLines.endsWith("\r\n\r\n"))
                break;
        }
        return headerLines;
    }

    protected int getContentLength(String headers) {
        // Lower-casing is only for finding the header name; the index is then applied to the
        // original text, whose length is the same.
        int i = headers.toLowerCase().indexOf("content-length");
        if (i == -1)
            return 0;

        // "Content-Length: 42\r\n" takes the text after the colon up to the CRLF, trims " 42" and
        // returns 42.
        i = headers.indexOf(":", i) + 1;
        String lengthString = headers.substring(i,
                headers.indexOf("\r\n", i)).trim();
        // A non-numeric value throws NumberFormatException, which handleClient reports as a 500.
        return Integer.parseInt(lengthString);
    }

    protected String readBody(InputStream in, int length) throws IOException {
        if (length == 0)
            return "";
        byte[] buffer = new byte[length];
        // readNBytes blocks until length bytes or end of stream; on a short read the rest of the
        // buffer stays zero and is still decoded, using the platform default charset.
        in.readNBytes(buffer, 0, length);
        return new String(buffer);
    }

    /**
     * Parses "name=value&name=value": "type=detail&id=3" yields {type=detail, id=3}; null yields
     * an empty table, and each name and value is URL-decoded, so '+' becomes a space and a bad %
     * escape throws.
     */
    protected Hashtable getParameters(String requestLine) throws Exception {
        StringBuffer nameBuf = new StringBuffer();
        String name = "";
        Hashtable parms = new Hashtable();

        if (requestLine == null)
            return parms;

        for (int i = 0; i < requestLine.length(); i++) {
            char c = requestLine.charAt(i);

            // Every '=' ends a name, even inside a value: "a=b=c" stores "c" under "b".
            if (c == '=') {
                name = URLDecoder.decode(nameBuf.toString(), "UTF-8");
                nameBuf.delete(0, nameBuf.length());
            } else if (c == '&') {
                // A pair with no '=' before its '&', as in "flag&x=1" or "&x=1", rejects the whole
                // input.
                if (name == "")
                    throw new Exception("Error malformed post");

                parms.put(name, URLDecoder.decode(nameBuf.toString(), "UTF-8"));
                nameBuf.delete(0, nameBuf.length());

                name = "";
            } else
                nameBuf.append(c);

        }
        // The final pair needs a name too, so "" (a POST with no body) and "a=1&" both throw and
        // become a 500.
        if (name == "")
            throw new Exception("Error malformed post");
        parms.put(name, URLDecoder.decode(nameBuf.toString(), "UTF-8"));
        return parms;
    }

    // Sends the HTTP response to the client, including headers
    // and entity-body.
    private void sendResponse(OutputStream out,
                              Hashtable moreAttributes, int statusCode, String reason,
                              String messageBody) throws IOException {
        // send status line
        String response = "HTTP/1.0 " + String.valueOf(statusCode) + " "
                + reason + "\r\n";

        // The length counts bytes of the body in the default charset, the same encoding used for
        // the whole response below, so it matches what is written.
        String headers = "Content-length:" + messageBody.getBytes().length
                + "\r\n";
        // send other headers
        Set keys = moreAttributes.keySet();
        Iterator i = keys.iterator();

        // Extra headers come out in Hashtable order; the only one set in this class is Location
        // for redirects.
        while (i.hasNext()) {
            String key = (String) i.next();
            headers += key + ":" + moreAttributes.get(key) + "\r\n";
        }

        // The empty line separates the headers from the body.
        response += headers + "\r\n";
        // send messageBody
        response += messageBody;

        byte[] strbytes = response.getBytes();
        try {
            out.write(strbytes, 0, strbytes.length);

            out.flush();
            // Closing the socket's output stream closes the socket, so each connection carries
            // exactly one response.
            out.close();
        } catch (IOException e) {
            // On a write failure the stream is still closed before the error goes back to run(),
            // which drops it.
            try { out.close(); } catch (Exception e2) {}
            throw e;
        }
    }

    // Handles one client session, i.e. reads the HTTP request from client,
    // calls method to generate response, sends the response to client. Returns
    // the http request string for logging purposes.
    protected String handleClient(Socket socket) throws IOException {
        // Collects the raw request line, headers and body for the caller.
        String responseString = "";

        String status;
        Hashtable parameters = null;
        String messageBody = null;
        OutputStream responseStream = null;

        // Defaults for a successful page; the redirect, 404 and 500 branches overwrite them.
        int statusCode = 200;
        String reason = "OK";
        String statusPage = null;
        Hashtable moreAttributes = new Hashtable();
        try {
            // Get streams for reading from and writing to the socket; a client that sends nothing
            // holds the page for ten seconds at most.
            socket.setSoTimeout(10000);
            InputStream inputStream = socket.getInputStream();
            responseStream = socket.getOutputStream();

            // read HTTP request Header
            status = readRequestLine(inputStream);
            responseString += status;
            String headers = readHeaders(inputStream);
            responseString += headers;

            // URL splits the path from the query; a target it cannot parse throws
            // MalformedURLException and gives a 500.
            URL requestURL = new URL(getRequestUrl(status));

            if (getRequestType(status).equals("GET")) {
                // A GET with no query gives getQuery() null, hence an empty table, so "/" alone
                // shows the status listing.
                parameters = getParameters(requestURL.getQuery());
            } else if (getRequestType(status).equals("POST")) {
                // Reads exactly Content-Length bytes after the headers; a missing header means
                // length 0 and an empty body.
                String body = readBody(inputStream, getContentLength(headers));
                responseString += body;
                parameters = getParameters(body);
            }
            // Only "/" and "/status.html" are served, compared without case; any other path such
            // as "/favicon.ico" gets a 404.
            if (requestURL.getPath().toLowerCase().equals("/status.html")
                    || requestURL.getPath().toLowerCase().equals("/")) {
                String type = (String) (parameters.get("type"));
                if (type == null) {
                    // standard status update request
                    statusPage = createStatus();
                } else {
                    if (type.equals("detail")) {
                        int requestNumber;
                        String batchNumber = (String) (parameters.get("id"));
                        // A missing id gives parseInt(null), which throws NumberFormatException
                        // and becomes a 500.
                        requestNumber = Integer.parseInt(batchNumber);
                        statusPage = createBatchDetails(requestNumber);
                    } else if (type.equals("removeallcompleted")) {
                        requests.removeAllCompleted();
                        // The redirect leaves the browser on /status.html without the query, so
                        // the page's timed refresh reloads the listing instead of repeating the
                        // action.
                        statusCode = 302;
                        reason = "Object moved";
                        statusPage = "<html><head><title>Object moved</title><body>";
                        statusPage += "If you are not redirected click ";
                        statusPage += "<a href=\"/status.html\">here</a></body></html>";
                        moreAttributes.put("Location",
                                "/status.html");
                    } else if (type.equals("delete")) {
                        int batchNumber = Integer.parseInt((String)(parameters.get("id")));
                        try {
                            // A failed removal is logged with its batch number and rethrown, so
                            // the outer catch turns it into a 500.
                            requests.removeRequestWithBatchNumber(batchNumber);
                            statusCode = 302;
                            reason = "Object moved";
                            statusPage = "<html><head><title>Object moved</title><body>";
                            statusPage += "If you are not redirected click ";
                            statusPage += "<a href=\"/status.html\">here</a></body></html>";
                            moreAttributes.put("Location",
                                    "/status.html");
                        } catch (Exception e) {
                            LOGGER.error(MessageFormatEx.format("Failed to remove batch job {0}\n.{1}", Integer.valueOf(batchNumber).toString(), e.getMessage()));
                            throw e;
                        }
                    } else if (type.equals("abort")) {
                        String batchNumber = (String) (parameters.get("id"));
                        // Both the Abort and the Stop button send type=abort, so both go through
                        // cancel() here.
                        requests.getRequest(Integer.parseInt(batchNumber))
                                .cancel();
                        statusCode = 302;
                        reason = "Object moved";
                        statusPage = "<html><head><title>Object moved</title><body>";
                        statusPage += "If you are not redirected click ";
                        statusPage += "<a href=\"/status.html\">here</a></body></html>";
                        moreAttributes.put("Location",
                                "/status.html");
                    } else
                        throw new Exception("Unknown request type");
                }
            } else {
                statusCode = 404;
                reason = "Page not found";
                statusPage = "<html><head><title>Page not found</title><body>Page not found</body></html>";
            }

        } catch (Exception e) {
            // Any exception from reading, parsing or dispatching ends here and replaces whatever
            // page was being built.
            statusCode = 500;
            reason = "Server error";
            // escape the message, it may echo request parameters
            statusPage = "<html><head><title>Server Error</title><body>"
                    + e.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    + "</body></html>";
        }
        // Written once, after every branch has set the status, reason, extra headers and page.
        sendResponse(responseStream, moreAttributes, statusCode, reason,
                statusPage);
        return responseString;
    }

    /**
     * The hidden fields reproduce the query that handleClient's "delete" branch expects.
     */
    private String createStatusPageDeleteButton(BPRequest req) {
        StringBuffer bbuf = new StringBuffer();

        bbuf.append("<form style=\"margin:0\" action=\"/status.html\" method=\"get\">"
                + "<input type=\"hidden\" name=\"type\" value=\"delete\">"
                + "<input type=\"hidden\" name=\"id\" value=\"");
        bbuf.append(req.getBatchNumber());
        bbuf.append("\">");
        bbuf.append("<input type=\"submit\" value=\"Delete\"></form>");

        return bbuf.toString();
    }

    /**
     * Hot folders get a "Stop" label and other requests "Abort"; both post type=abort.
     */
    private String createStatusPageAbortButton(BPRequest req) {

        StringBuffer bbuf = new StringBuffer();

        bbuf.append("<form style=\"margin:0\" action=\"/status.html\" method=\"get\">"
                + "<input type=\"hidden\" name=\"type\" value=\"abort\">"
                + "<input type=\"hidden\" name=\"id\" value=\"");
        bbuf.append(req.getBatchNumber());
        bbuf.append("\">");
        bbuf.append("<input type=\"submit\" value=\"");
        bbuf.append(req.isHotFolder() ? "Stop" : "Abort");
        bbuf.append("\"></form>");

        return bbuf.toString();
    }

    /**
     * Later checks win: a complete request shows Delete even if it was cancelled, a cancelled one
     * shows plain text, and only a running one keeps the abort button built first.
     */
    private String createStatusPageActionButton(BPRequest req) {

        String actionLabel = createStatusPageAbortButton(req);

        if (req.getCancelled()) {
            actionLabel = req.isHotFolder() ? "Stopped" : "Aborted";
        }

        if (req.isComplete()) {
            actionLabel = createStatusPageDeleteButton(req);
        }

        return actionLabel;
    }

    /**
     * Plain while work remains; once completed equals count, 5 of 5 with 1 error gives red
     * "errnumber" and 5 of 5 with 0 errors gives green "sucnumber".
     */
    private String getNumberClass(BPRequest req) {
        String className = "number";
        if (req.getCount() == req.getCompleted()) {
            if (req.getErrors() > 0) {
                className = "errnumber";
            } else {
                className = "sucnumber";
            }
        }
        return className;
    }

    /**
     * Hot folder counters are green while the folder is still running and plain once it is
     * complete.
     */
    private String getHFNumberClass(BPRequest req) {
        return (req.isComplete() ? "number" : "sucnumber");
    }

    /**
     * String.valueOf turns null into "null"; quotes are escaped too, so the result can sit inside
     * a quoted attribute value as well as in text.
     */
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds the listing as two tables, hot folders first and standard jobs second, each row
     * carrying a detail button and an action button that post back to /status.html.
     */
    private String createStatus() {
        // CSS style used to display monitoring page

        StringBuffer buf = new StringBuffer();
        buf.append("<html><head><title>Status</title>\n");

        buf.append("<style>");
        buf.append("BODY{background-color: white; color: black; font: 8pt Arial;} ");
        buf.append("A{text-decoration: none; color: blue;}");
            buf.append("A:active{text-decoration: none; color:#ff0000}");
            buf.append("TABLE{background-color: white; color: black; font: 8pt Arial;");
        buf.append("width: 100%;border-collapse: collapse;} ");
        buf.append("TR{}.alternate{background-color: #e0eeff;} TD{}");
        buf.append(".number{text-align:right;}");
        buf.append(".sucnumber{color: green; text-align:right;}");
        buf.append(".errnumber{color: red; text-align:right;}");
        buf.append("FORM{}.rightAlign{float:right}.leftAlign{float:left}");
        buf.append("</style>");

        // The browser reloads the current URL every 6 seconds.
        buf.append("<meta http-equiv=\"refresh\" content=\"6\">");
        buf.append("</head>\n");
        buf.append("<body>\n");

        // These forms use GET, so their fields reach handleClient through the query string.
        buf.append("<form class=\"rightAlign\" action=\"/status.html\" method=\"get\"><input type=\"hidden\" name=\"type\" value=\"removeallcompleted\"><input type=\"submit\" value=\"Remove All Completed\"></form>");
        buf.append("<form class=\"rightAlign\" action=\"/status.html\" method=\"get\"><input type=\"submit\" value=\"Refresh\"></form>");
        buf.append("<br/>\n");
        buf.append("<br/>\n");
        buf.append("<hr noshade=\"true\" style=\"float:left;width:100%;height:1px;border:0;margin:0\" />\n");
        buf.append("<p style=\"float:left\">Hot Folders</p>\n");
        buf.append("<center>\n");
        buf.append("<table style=\"float:left\">\n");
        buf.append("<tr><td align=\"center\">Hot Folder ID</td><td align=\"center\">Hot Folder</td><td align=\"center\">Server</td><td class=\"number\">Jobs</td><td class=\"number\">Job Errors</td><td class=\"number\">Completed</td><td class=\"number\">Errors</td><td align=\"center\">Status</td><td align=\"center\">Action</td></tr>\n");

        // Runs from the highest index down to 0, so later list entries appear first; the second
        // loop repeats this walk for non-hot-folder entries.
        for (int i = requests.getCount() - 1; i > -1; i--) {
            BPRequest req = requests.getRequestAt(i);
            
            if (req.isHotFolder()) {
            
                buf.append("<tr");
                buf.append(">");
                buf.append("<td align=\"center\">");
                buf
                        .append("<form style=\"margin:0\" action=\"/status.html\" method=\"get\">"
                                + "<input type=\"hidden\" name=\"type\" value=\"detail\">"
                                + "<input type=\"hidden\" name=\"id\" value=\"");
                // The batch number in the hidden id is what the "detail" branch parses to find
                // this request again.
                buf.append(req.getBatchNumber());
                buf.append("\">");
                buf.append("<input type=\"submit\" value=\"");
                // The batch name is the button label, escaped because it sits inside an attribute
                // value.
                buf.append(escapeHtml(req.getBatchName()));
                buf.append("\"></form>");
                buf.append("</td>");
                buf.append("<td align=\"center\">");
                buf.append(escapeHtml(req.getHotFolderDirectory()));
                buf.append("</td>");
                buf.append("<td align=\"center\">");
                buf.append(escapeHtml(req.getHost()));
                buf.append("</td>");
                // The same class is applied to all four hot folder counters.
                buf.append("<td class=\"" + getHFNumberClass(req) + "\">");
                buf.append(req.getHotFolderBatchCount());
                buf.append("</td>");
                buf.append("<td class=\"" + getHFNumberClass(req) + "\">");
                buf.append(req.getHotFolderBatchErrorCount());
                buf.append("</td>");
                buf.append("<td class=\"" + getHFNumberClass(req) + "\">");
                buf.append(req.getHotFolderJobCount());
                buf.append("</td>");
                buf.append("<td class=\"" + getHFNumberClass(req) + "\">");
                buf.append(req.getHotFolderJobErrorCount());
                buf.append("</td>");
                buf.append("<td align=\"center\">");
                buf.append(escapeHtml(req.getStatusStr()));
                buf.append("</td>");
                buf.append("<td align=\"center\">");
                buf.append(createStatusPageActionButton(req));
                buf.append("</td>");
                buf.append("</tr>\n");
                
                if (req.getRequestError() != null) {
                    buf.append("<tr");
                    buf
                            .append("><td /><td style=\"color:red\" align=\"left\" colspan=\"6\">");
                    // Escaping comes before the newline replacement so the inserted <br/> tags are
                    // not escaped themselves.
                    buf.append(escapeHtml(req.getRequestError()).replaceAll("[\r\n]+","<br/>"));
                    buf.append("</td></tr>\n");
                }
            }
        }

        // Spans 9 columns, the width of the hot folder header row.
        buf.append("<tr><td colspan=\"9\"><hr noshade=\"true\" style=\"float:left;width:100%;height:1px;border:0;bottom-margin:0\" /></td>");
        buf.append("</table>\n");
        buf.append("</center>\n");

        buf.append("<p style=\"float:left\">Standard Jobs</p>\n");
        buf.append("<center>\n");
        buf.append("<table style=\"float:left\">\n");
        buf.append("<tr><td align=\"center\">Job ID</td><td align=\"center\">Server</td><td class=\"number\">Submitted</td><td class=\"number\">In Progress</td><td class=\"number\">Completed</td><td class=\"number\">Errors</td><td align=\"center\">Status</td><td align=\"center\">Action</td></tr>\n");

        for (int i = requests.getCount() - 1; i > -1; i--) {
            BPRequest req = requests.getRequestAt(i);

            if (!req.isHotFolder()) {

                buf.append("<tr");
                buf.append(">");
                buf.append("<td align=\"center\">");
                buf
                        .append("<form style=\"margin:0\" action=\"/status.html\" method=\"get\">"
                                + "<input type=\"hidden\" name=\"type\" value=\"detail\">"
                                + "<input type=\"hidden\" name=\"id\" value=\"");
                buf.append(req.getBatchNumber());
                buf.append("\">");
                buf.append("<input type=\"submit\" value=\"");
                buf.append(escapeHtml(req.getBatchName()));
                buf.append("\"></form>");
                buf.append("</td>");
                buf.append("<td align=\"center\">");
                buf.append(escapeHtml(req.getHost()));
                buf.append("</td>");

                buf.append("<td class=\"" + getNumberClass(req) + "\">");
                buf.append(req.getCount());
                buf.append("</td>");

                buf.append("<td class=\"" + getNumberClass(req) + "\">");
                // In Progress is derived: count 10 with 7 completed shows 3.
                buf.append(req.getCount() - req.getCompleted());
                buf.append("</td>");

                buf.append("<td class=\"" + getNumberClass(req) + "\">");
                buf.append(req.getCompleted());
                buf.append("</td>");

                buf.append("<td class=\"" + getNumberClass(req) + "\">");
                buf.append(req.getErrors());
                buf.append("</td>");

                buf.append("<td align=\"center\">");
                // A queued request shows how many remain to submit: count 10 with 4 submitted
                // gives "6 to submit".
                if (req.getStatus() == BPRequest.RequestStatus.Queued) {
                    int numberToSubmit = req.getCount()
                            - req.getSubmittedCount();
                    buf.append("<B>");
                    buf.append(Integer.toString(numberToSubmit));
                    buf.append(" to submit</B>");
                } else {
                    buf.append(escapeHtml(req.getStatusStr()));
                }
                buf.append("</td>");

                buf.append("<td align=\"center\">");
                buf.append(createStatusPageActionButton(req));
                buf.append("</td>");

                buf.append("</tr>\n");

                // The post status row, in green, comes before the error row, both spanning the
                // columns after the empty first cell.
                if (req.getPostStatus() != null) {
                    buf.append("<tr");
                    buf
                            .append("><td /><td style=\"color:darkgreen\" align=\"left\" colspan=\"6\">");
                    buf.append(escapeHtml(req.getPostStatus()).replaceAll("[\r\n]+","<br/>"));
                    buf.append("</td></tr>\n");
                }

                if (req.getRequestError() != null) {
                    buf.append("<tr");
                    buf
                            .append("><td /><td style=\"color:red\" align=\"left\" colspan=\"6\">");
                    buf.append(escapeHtml(req.getRequestError()).replaceAll("[\r\n]+","<br/>"));
                    buf.append("</td></tr>\n");
                }
            }
        }

        buf.append("</table>\n");
        buf.append("</center>\n");
        buf.append("</body></html>\n");

        return buf.toString();
    }

    /**
     * Callback handed to BPRequest.doForEachJob; each execute call appends the rows for one job to
     * the StringBuffer it shares with createBatchDetails, and keeps the request to check
     * isPreflight.
     */
    private static class WriteJob implements BPRequest.BPJobFunction {
        StringBuffer buf;

        BPRequest req;

        WriteJob(StringBuffer buf, BPRequest req) {
            this.buf = buf;
            this.req = req;
        }

        /**
         * Incremented once per execute call.
         */
        int jobCount = 0;

        /**
         * Two empty cells, matching the two-column label/value layout of the details table.
         */
        private void writeBlankListLine(StringBuffer buf) {

            // blank line separating list entries
            buf.append("<tr");
            buf.append(">");
            buf.append("<td>&nbsp;</td>");
            buf.append("<td>&nbsp;</td>");
            buf.append("</tr>\n");

        }

        /**
         * Writes source, generated file, error, warnings and debug in that order, then a spacer
         * row, so jobs are separated by blank rows.
         */
        public boolean execute(BPJob job) {

            jobCount++;

            // Source File
            buf.append("<tr");
            buf.append(">");
            buf.append("<td>");
            buf.append("Source File:");
            buf.append("</td>");
            buf.append("<td>");
            buf.append(escapeHtml(job.getSourcePath()));
            buf.append("</td>");
            buf.append("</tr>\n");

            // Generated file
            if (!req.isPreflight()) {
                buf.append("<tr");
                buf.append(">");
                buf.append("<td>");
                buf.append("Generated File:");
                buf.append("</td>");
                buf.append("<td>");
                buf.append(escapeHtml(job.getDestPath()));
                buf.append("</td>");
                buf.append("</tr>\n");
            }

            // Script error
            String scriptError = job.getScriptError();
            // An empty string means no error; the text is split on CRLF only, so "a\r\nb" gives a
            // labelled row for "a" and an unlabelled row for "b", while LF-only text stays in one
            // row.
            if (scriptError.length() > 0) {
                writeBlankListLine(buf);
                String lines[] = scriptError.split("\r\n");

                buf.append("<tr>");
                buf.append("<td>");
                buf.append("Error:");
                buf.append("</td>");
                buf.append("<td style=\"color:red\">");
                buf.append(escapeHtml(lines[0]));
                buf.append("</td>");
                buf.append("</tr>\n");

                if (lines.length > 1) {
                    for (int i = 1; i < lines.length; i++) {
                        buf.append("<tr><td></td>");
                        buf.append("<td style=\"color:red\">");
                        buf.append(escapeHtml(lines[i]));
                        buf.append("</td></tr>\n");
                    }
                }
            }

            // Warnings
            String warnings = job.getWarnings();
            // Same layout as the error block, in orange.
            if (warnings.length() > 0) {
                writeBlankListLine(buf);
                String lines[] = warnings.split("\r\n");

                buf.append("<tr>");
                buf.append("<td>");
                buf.append("Warnings:");
                buf.append("</td>");
                buf.append("<td style=\"color:darkorange\">");
                buf.append(escapeHtml(lines[0]));
                buf.append("</td>");
                buf.append("</tr>\n");

                if (lines.length > 1) {
                    for (int i = 1; i < lines.length; i++) {
                        buf.append("<tr><td></td>");
                        buf.append("<td style=\"color:darkorange\">");
                        buf.append(escapeHtml(lines[i]));
                        buf.append("</td></tr>\n");
                    }
                }
            }

            // Debug Messages -- placed below other items as
            // this could generate a lot of text
            String debug = job.getDebug();
            // Debug text goes into one cell unsplit, so its line breaks collapse when the browser
            // renders it.
            if (debug.length() > 0) {
                buf.append("<tr");
                buf.append(">");
                buf.append("<td>");
                buf.append("Debug:");
                buf.append("</td>");
                buf.append("<td>");
                buf.append(escapeHtml(debug));
                buf.append("</td>");
                buf.append("</tr>\n");
            }

            writeBlankListLine(buf);

            return true;
        }
    }

    /**
     * Renders one request's details; any exception while building it yields a short fallback page
     * instead of a 500.
     */
    private String createBatchDetails(int reqNumber) {

        StringBuffer buf = new StringBuffer();

        try {
            BPRequest req = requests.getRequest(reqNumber);

            buf.append("<html><head><title>Job Details</title>\n");
            buf.append("<style>BODY{background-color: white; color: black; font: 8pt Arial;} A{text-decoration: none; color: blue;}A:active{text-decoration: none; color:#ff0000}TABLE{background-color: white; color: black; font: 8pt Arial;width: 100%;border-collapse: collapse;} TR{}.alternate{background-color: #e0eeff;} TD{}.number{text-align:right;}FORM{}.rightAlign{float:right}.leftAlign{float:left}</style>");
            buf.append("</head>");
            buf.append("<body>\n");
            buf
                    .append("<form class=\"rightAlign\" action=\"/status.html\" method=\"get\">");
            buf.append("<input type=\"submit\" value=\"OK\"></form>");
            buf
                    .append("<br/><br/><hr noshade=\"true\" style=\"float:left;width:100%;height:1px;border:0;margin:0\" /><br/><br/>\n");

            // Hot folder requests supply their own HTML report, which is appended as given without
            // escaping here.
            if (req.isHotFolder()) {
                // Print information for a Hot Folder
                buf.append(req.getHotFolderHTMLReport());
            } else {
                // Print information for standard script
                buf.append("<center>\n");
                buf.append("<table border=\"0\">\n");

                // Length before the request-level rows, so the check below can tell whether any of
                // them were written.
                int prelen = buf.length();

                String s = req.getRequestError();
                if (s != null && s.length() > 0) {
                    buf.append("<tr");
                    buf.append(">");
                    buf.append("<td>");
                    buf.append("Request Error:");
                    buf.append("</td>");
                    buf.append("<td>");
                    buf.append(escapeHtml(s));
                    buf.append("</td>");
                    buf.append("</tr>\n");
                }

                s = req.getRequestWarnings();
                if (s != null && s.length() > 0) {
                    buf.append("<tr");
                    buf.append(">");
                    buf.append("<td>");
                    buf.append("Request Warnings:");
                    buf.append("</td>");
                    buf.append("<td>");
                    buf.append(escapeHtml(s));
                    buf.append("</td>");
                    buf.append("</tr>\n");
                }

                s = req.getRequestDebug();
                if (s != null && s.length() > 0) {
                    buf.append("<tr");
                    buf.append(">");
                    buf.append("<td>");
                    buf.append("Request Debug Msgs:");
                    buf.append("</td>");
                    buf.append("<td>");
                    buf.append(escapeHtml(s));
                    buf.append("</td>");
                    buf.append("</tr>\n");
                }

                // The spacer row is added only when at least one request error, warning or debug
                // row was written.
                if (buf.length() > prelen) {
                    buf.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
                }

                // Job rows are appended to the same buffer inside the open table, so the closing
                // tags must follow this call.
                req.doForEachJob(new WriteJob(buf, req));

                buf.append("</table>\n");
                buf.append("</center>\n");
            }

            buf.append("</body></html>\n");
        } catch (Exception e) {
            // Drops the partly built markup so the fallback page is not mixed with it.
            buf = new StringBuffer();
            buf.append("<html><head>");
            buf.append("<title>Job Details</title>");
            buf.append("<body>");
            buf.append("Job Details are currently unavailable");
            buf.append("hit refresh to try again.");
            buf.append("</body>");
            buf.append("</html>");
        }
        return buf.toString();
    }
}
