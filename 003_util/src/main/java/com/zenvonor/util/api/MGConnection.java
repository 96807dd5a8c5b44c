package com.zenvonor.util.api;

import com.zenvonor.util.internal.MessageSink;
import com.zenvonor.util.internal.MessageSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Representation of a Connection between client and Media Grinder.
 * <P>
 * A connection is established between a client and the Media Grinder server. All
 * requests are made through a MGConnection.
 * </P>
 */
public class MGConnection {
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;

    /**
     * Same bit values as MGBatchStatusRequest.Flags, for public callers.
     */
    public static class Flags {
        public static final int None = 0;
        public static final int SendErrors = 1;
        public static final int SendErrorsIfDone = 2;
        public static final int SendXML = 4;
        public static final int SendExecutingStatus = 8;
    }


    private String hostname = "localhost"; //$NON-NLS-1$

    private int port = 9877;

    private Socket client = null;

    /**
     * At most one request and one batch are outstanding at a time; every new operation first calls
     * cleanup to discard them.
     */
    private MGRequest request = null;

    private MGBatch batch = null;

    private boolean connectionError = false;

    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    public MGConnection() throws IOException {
        connect();
    }

    public MGConnection(String hostname) throws IOException {
        this.hostname = hostname;
        connect();
    }

    public MGConnection(String hostname, int port) throws IOException {
        this.hostname = hostname;
        this.port = port;
        connect();
    }

    public MGConnection(String hostname, int port, int timeout) throws IOException {
        this.hostname = hostname;
        this.port = port;
        this.connectionTimeout = timeout;
        connect();
    }

    public String getHostName() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * Get status.
     * 
     * @return status information for Media Grinder.
     */
    public MGMgenStatusResponse mgenStatus(int flags) throws IOException,
            MGException {
        cleanup();
        request = new MGMgenStatusRequest(this, flags);
        return (MGMgenStatusResponse) request.commit();
    }

    /**
     * Create request.
     * 
     * @return a request object.
     */
    public MGRequest createRequest() throws IOException {
        cleanup();
        request = new MGMediaGeneratorRequest(this);
        return request;
    }

    /**
     * Create a batch request object.
     * 
     * @see MGBatch
     * @return a MGBatch request object.
     */
    public MGBatch createBatch() throws IOException, MGException {
        cleanup();
        batch = new MGBatch(this);
        return batch;
    }

    /**
     * Create a batch with optional completion tracking.
     * 
     * @param batchName
     *            the name for the batch.
     * @param trackCompletedJobs
     *            whether completed jobs of the batch are tracked.
     * 
     * @see MGBatch
     * @return a MGBatch request object.
     */
    public MGBatch createBatch(String batchName, boolean trackCompletedJobs)
            throws IOException, MGException {
        cleanup();
        batch = new MGBatch(this, batchName, trackCompletedJobs);
        return batch;
    }

    /**
     * Create a batch request object.
     * 
     * @param batchName
     *            - the name for the batch.
     * @see MGBatch
     * @return a MGBatch request object.
     */
    public MGBatch createBatch(String batchName) throws IOException,
            MGException {
        return createBatch(batchName, false);
    }

    /**
     * Create a Media Grinder Hot Folder request object.
     * 
     * @param subCommand
     *            - the hot folder supplemental command.
     * @see MGHotFolderRequest
     */
    public MGHotFolderRequest createHotFolderRequest(String subCommand)
            throws IOException {
        cleanup();
        MGHotFolderRequest req = new MGHotFolderRequest(this, subCommand);
        request = req;
        return req;
    }

    /**
     * Request a File.
     * <P>
     * Note that the client should never provide an absolute or relative pathname.
     * Media Grinder will use its own algorithms to find the requested resource.
     * </P>
     * 
     * @param path
     *            - Media Grinder file path.
     * 
     * @see MGFileResponse
     * @return a MGFileResponse object.
     */
    public MGFileResponse requestFile(String path) throws IOException,
            MGException {
        cleanup();
        request = new MGFileRequest(this, path, 0);
        return (MGFileResponse) request.commit();
    }

    /**
     * Request a shared File.
     * <P>
     * Note that the client should never provide an absolute or relative pathname.
     * Media Grinder will use its own algorithms to find the requested resource.
     * </P>
     * 
     * @param path
     *            - Media Grinder file path.
     * @param offset
     *            - file offset.
     * 
     * @see MGFileResponse
     * @return a MGFileResponse object.
     */
    public MGFileResponse requestSharedFile(String path, int offset)
            throws IOException, MGException {
        cleanup();
        request = new MGFileRequest(this, path, offset, 0);
        ((MGFileRequest) request).setSharedFile(true);
        return (MGFileResponse) request.commit();
    }

    /**
     * Request a File starting at an offset.
     * <P>
     * Note that the client should never provide an absolute or relative pathname.
     * Media Grinder will use its own algorithms to find the requested resource.
     * </P>
     * 
     * @param path
     *            - Media Grinder file path.
     * @param offset
     *            - file offset.
     * 
     * @see MGFileResponse
     * @return a MGFileResponse object.
     */
    public MGFileResponse requestFile(String path, int offset)
            throws IOException, MGException {
        cleanup();
        request = new MGFileRequest(this, path, offset, 0);
        return (MGFileResponse) request.commit();
    }

    /**
     * Get Batch Status.
     * 
     * @param batchID
     *            - Media Grinder batch identifier.
     * @param flags
     *            - Optional flags. See MGBatchStatusRequest.Flags.
     * 
     * @see MGBatchStatusResponse
     * @see MGBatchStatusRequest.Flags
     * @return a MGBatchStatusResponse object.
     */
    public MGBatchStatusResponse batchStatus(int batchID, int flags)
            throws IOException, MGException {
        cleanup();
        request = new MGBatchStatusRequest(batchID, this, flags);
        return (MGBatchStatusResponse) request.commit();
    }

    /**
     * Get Batch Status with no flags.
     * 
     * @param batchID - Media Grinder batch identifier.
     * 
     * @see MGBatchStatusResponse
     * @return a MGBatchStatusResponse object.
     */
    public MGBatchStatusResponse batchStatus(int batchID) throws IOException,
            MGException {
        return batchStatus(batchID, Flags.None);
    }

    /**
     * Forget batch.
     * 
     * @param batchID
     *            - Media Grinder batch identifier.
     */
    public void batchForget(int batchID) throws IOException, MGException {
        cleanup();
        // Kept in a local variable rather than the field; its discard also clears the field.
        MGRequest request = new MGBatchForgetRequest(batchID, this);
        request.commit();
        request.discard();
    }

    /**
     * Get the list of executing batches.
     * 
     * @return a MGBatchesExecutingResponse object
     */
    public MGBatchesExecutingResponse batchesExecuting() throws IOException,
            MGException {
        cleanup();
        request = new MGBatchesExecutingRequest(this);
        return (MGBatchesExecutingResponse) request.commit();
    }

    /**
     * Request Media Grinder to abort a batch.
     * 
     * @param batchId
     *            - Media Grinder batch identifier.
     * @param batchName
     *            - the name of the batch.
     */
    public void batchAbort(int batchId, String batchName) throws IOException {
        cleanup();

        // Send or read failures are swallowed, so an abort never throws beyond cleanup.
        try {
            MessageSource source = new MessageSource(getOutputStream(),
                    "BatchAbort", MGRequest.getClientType());

            source.addIntParam("BatchIdParam", batchId);
            source.addParam("BatchNameParam", batchName);

            source.endMessage();

            new MessageSink(getInputStream()).endMessage();
        } catch (Exception ex) {
        }
    }

    // close socket connection
    public void close() throws IOException {
        cleanup();

        // The close message is best effort; the socket is closed and dropped even if sending
        // fails.
        if (client != null) {
            try {
                MessageSource source = new MessageSource(getOutputStream(),
                        "ClosePersistentSocket", MGRequest.getClientType());
                source.endMessage();
            } catch (Exception ex) {
            }

            try {
                client.close();
            } catch (Exception ex) {
            }

            client = null;
        }
    }

    // return connection state
    boolean getConnectionError() {
        return connectionError;
    }

    // return socket input stream
    InputStream getInputStream() throws IOException {
        return client.getInputStream();
    }

    // return socket output stream
    OutputStream getOutputStream() throws IOException {
        return client.getOutputStream();
    }

    // get the current session id
    public long requestSessionId() throws MGException {
        long resp = 0;
        String val;

        if (client != null) {
            try {
                cleanup();

                MessageSource src = new MessageSource(getOutputStream(),
                        "Ping", MGRequest.getClientType());
                src.endMessage();

                MessageSink sink = new MessageSink(getInputStream());
                val = MGParameterMap.getOneStringParamValue(sink, "SessionId"); //$NON-NLS-1$

                resp = (val == null) ? -1L : Long.parseLong(val);

                sink.endMessage();
            } catch (IOException ex) {
                // The failure is only recorded in the error flag, so callers see 0 instead of an
                // exception.
                connectionError = true;
            }
        }

        return resp;
    }

    // ping the socket connection
    boolean ping() {
        try {
            // A zero id means no socket or an I/O failure; -1 still counts as reachable.
            return requestSessionId() != 0;
        } catch (MGException ex) {
            return false;
        }
    }

    // set the error state of the socket connection
    void setErrorState() {
        connectionError = true;
    }

    // discard any pending request and batch
    void cleanup() throws IOException {
        if (request != null) {
            request.discard();
            request = null;
        }

        if (batch != null) {
            batch.discard();
            batch = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        try {
            close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // clear batch
    void clearBatch() {
        batch = null;
    }

    // clear request
    void clearRequest() {
        request = null;
    }

    // connect to socket
    void connect() throws IOException {

        // Any old socket is closed first, so retries in MGBatch reuse this connection object with
        // a new socket.
        if (client != null) {
            client.close();
            client = null;
        }

        client = new Socket();

        SocketAddress sockAddr = new InetSocketAddress(hostname, port);
        // A positive timeout limits both the connect and every read; zero or a negative value
        // leaves both unbounded.
        if (connectionTimeout > 0) {
            client.setSoTimeout(connectionTimeout);
            client.connect(sockAddr, connectionTimeout);
        } else {
            client.connect(sockAddr);
        }

        // Every new socket announces a persistent session before any request is sent.
        MessageSource source = new MessageSource(getOutputStream(),
                "OpenPersistentSocket", MGRequest.getClientType()); //$NON-NLS-1$
        source.endMessage();

    }
}
