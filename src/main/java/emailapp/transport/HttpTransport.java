/*
 * Sends one request bundle to a server and turns the reply into an EntryStore. sendRequest writes
 * the bundle either as a hand-built HTTP/1.1 POST on a raw SocketConnection or through
 * HttpConnection request properties, calls readResponse, and always closes the output, input and
 * connection in its finally block. readResponse feeds the input in 1 KB chunks to a
 * ResponseHandler, which holds the parse state, and reports progress to the request's callback
 * after each chunk. Where this code sets the response's done field, 1 marks an empty HTTP body, 2
 * the end of the stream or a runtime failure, and 3 an I/O failure.
 */
package emailapp.transport;

import emailapp.cache.ResourceManager;
import emailapp.cache2.ConditionalRequest;
import emailapp.cache2.EntryStore;
import emailapp.multipart.MultipartReader;
import emailapp.multipart.ReadBuffer;
import emailapp.multipart.ResponseHandler;
import emailapp.transfer.RequestInfo;
import emailapp.transfer.TransferManager;
import emailapp.util.EmailUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

/**
 * Transport for client-server communication over a socket or HTTP connection.
 * Writes the request bundle and streams the response into a response handler.
 */
public final class HttpTransport {

    /**
     * Holds the parser and its partial response across the send, the read loop and the error
     * paths, which fall back to responseHandler.response.
     */
    private final ResponseHandler responseHandler;
    private Connection connection;
    /**
     * Streams may come from the caller; when null they are opened from the connection as needed,
     * and whichever are set get closed at the end of sendRequest.
     */
    private OutputStream output;
    private InputStream input;

    public HttpTransport(
            MultipartReader multipartReader,
            Connection connection,
            OutputStream output,
            InputStream input) {
        this.responseHandler = new ResponseHandler(multipartReader);
        this.connection = connection;
        this.output = output;
        this.input = input;

    }

    /**
     * POSTs the request bundle, reads the response, then closes the streams
     * and the connection.
     */
    public final EntryStore sendRequest(
            RequestInfo request,
            String httpMethod,
            TransferManager transferMgr) {
        EntryStore response = null;

        try {
            // The first attachment must be a ConditionalRequest; any other type throws
            // ClassCastException, which is not caught here and leaves after the finally block has
            // closed everything.
            ConditionalRequest conditionalReq = (ConditionalRequest) request.attachments[0];

            // With no connection nothing is written, and readResponse reads from whatever input
            // stream was passed to the constructor.
            if (connection != null) {
                if (connection instanceof SocketConnection) {
                    ConditionalRequest req = conditionalReq;
                    SocketConnection sockConn = (SocketConnection) connection;
                    HttpTransport tunnel = this;

                    if (tunnel.output == null) {
                        tunnel.output = ((OutputConnection) sockConn).openOutputStream();
                    }

                    byte[] reqData = req.toBytes();
                    int contentLen = reqData.length;
                    StringBuffer headerBuf = new StringBuffer();

                    // Request line: the method, the target from headerNames[2], the protocol
                    // version, then CRLF.
                    headerBuf.append("POST");
                    headerBuf.append(' ');
                    headerBuf.append(req.headerNames[2]); // Request-Target / path
                    headerBuf.append(' ');
                    headerBuf.append("HTTP/1.1");
                    headerBuf.append("\r\n");
                    ConditionalRequest.appendHeader(headerBuf, "Host", req.headerNames[1]);
                    ConditionalRequest.appendHeader(headerBuf, "Content-Type", "application/x-oz-requestbundle; version=1.0; charset=\"utf-8\"");
                    ConditionalRequest.appendHeader(headerBuf, "Accept-Language", "en-us");
                    ConditionalRequest.appendHeader(headerBuf, "X-Oz-ClientId", req.baseUrl);
                    ConditionalRequest.appendHeader(headerBuf, "X-Oz-HomeNetworkId", req.accept);
                    ConditionalRequest.appendHeader(headerBuf, "X-Nokia-Service", req.userAgent);
                    // Content-Length is the byte length of the serialized bundle, so it matches
                    // exactly what is written after the headers.
                    ConditionalRequest.appendHeader(headerBuf, "Content-Length", Integer.toString(contentLen));
                    // The empty line ends the header block; the bundle bytes follow directly.
                    headerBuf.append("\r\n");

                    byte[] headerBytes = EmailUtils.getStringBytes(headerBuf.toString(), "UTF-8");
                    tunnel.output.write(headerBytes);
                    tunnel.output.write(reqData);
                    // Flushed rather than closed; the finally block closes it after the response
                    // has been read.
                    tunnel.output.flush();
                } else if (connection instanceof HttpConnection) {
                    ConditionalRequest req = conditionalReq;
                    HttpConnection httpConn = (HttpConnection) connection;
                    HttpTransport tunnel = this;
                    HttpConnection conn = httpConn;

                    // Sets the same custom headers as the socket branch, but as request
                    // properties; the connection itself supplies the request line from its URL.
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept-Language", "en-us");
                    conn.setRequestProperty("Content-Type", "application/x-oz-requestbundle; version=1.0; charset=\"utf-8\"");
                    conn.setRequestProperty("X-Oz-ClientId", req.baseUrl);
                    conn.setRequestProperty("X-Oz-HomeNetworkId", req.accept);
                    conn.setRequestProperty("X-Nokia-Service", req.userAgent);

                    if (tunnel.output == null) {
                        tunnel.output = ((OutputConnection) conn).openOutputStream();
                    }

                    byte[] reqData = req.toBytes();
                    tunnel.output.write(reqData);
                    // Closing here ends the request body before the response is read; the later
                    // close in finally has its own try.
                    tunnel.output.close();
                }
            }

            response = readResponse(request, httpMethod, transferMgr);

        } catch (IOException ioex) {
            // On an I/O failure, any partial response the handler already holds is returned with
            // done 3 instead of being dropped; otherwise null is returned.
            response = (EntryStore) responseHandler.response;
            if (response != null) {
                response.done = 3;
            }
        } finally {
            // Each close has its own try, so one failing close does not skip the others.
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable t) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                }
            }
        }
        return response;
    }

    /**
     * Reads from the input stream until the response handler yields a
     * response or the stream ends, reporting progress to the request callback.
     */
    private EntryStore readResponse(
            RequestInfo request,
            String httpMethod,
            TransferManager transferMgr) {
        try {
            EntryStore response = null;

            try {
                byte[] responseBuffer = new byte[1024];
                // The progress label starts as message 99 and switches to httpMethod once a 200
                // response arrives.
                String stateMsg = ResourceManager.getMessage(99);
                boolean isFirstRead = true;
                boolean stateChanged = false;

                ReadBuffer buf = new ReadBuffer();

                buf.data = responseBuffer;
                buf.position = 0;
                buf.limit = responseBuffer.length;

                int streamSize = 0;

                if (connection instanceof HttpConnection) {
                    HttpConnection httpConn = (HttpConnection) connection;

                    // The handler gets the connection before the body stream opens; if
                    // contentLength is then zero or less, the read ends at once with done 1 and no
                    // progress callbacks.
                    responseHandler.readResponse(httpConn);

                    if (input == null) {
                        input = ((InputConnection) httpConn).openInputStream();
                    }

                    if (responseHandler.contentLength <= 0) {
                        response = (EntryStore) responseHandler.response;
                        response.done = 1;
                        return response;
                    }
                } else if (input == null && connection instanceof SocketConnection) {
                    input = ((InputConnection) connection).openInputStream();
                }

                // Exits once parse yields a complete response, or once end of stream finds one
                // already in the handler.
                while (response == null) {
                    // Phase 2 cancels the read: the request is removed from the manager and a
                    // checked Exception is thrown. It skips the RuntimeException catch, reaches
                    // the outer Throwable catch and is rethrown unchanged, and sendRequest's
                    // finally still closes everything.
                    if (request.phase == 2) {
                        transferMgr.removeRequest(request);
                        // Aborts the read; propagates to the caller unchecked
                        throw new Exception();
                    }

                    // Reset buffer before each read
                    buf.position = 0;
                    buf.limit = buf.data.length;

                    // read returns at most buf.data.length bytes, so the limit set below never
                    // exceeds the buffer; a return of -1 or 0 drops to the end-of-stream branch.
                    int bytesRead = this.input.read(buf.data);

                    if (bytesRead > 0) {
                        // Switch the progress label once a successful response starts arriving
                        if (!stateChanged && responseHandler.contentLength != -1
                            && responseHandler.response.statusCode == 200) {
                            stateMsg = httpMethod;
                            stateChanged = true;
                        }

                        // Deliver standard progress update
                        int progress = responseHandler.getProgress();
                        // The last argument to deliver is true only for the first chunk.
                        if (isFirstRead) {
                            request.callback.deliver(stateMsg, progress, null, request.tag, true);
                            isFirstRead = false;
                        } else {
                            request.callback.deliver(stateMsg, progress, null, request.tag, false);
                        }

                        streamSize = bytesRead;

                        // Update buffer bounds to the bytes just read
                        if (buf.data != null) {
                            // Example: a 300-byte read leaves position 0 and limit 300, so parse
                            // sees exactly those bytes and not stale data from an earlier, longer
                            // read.
                            if (streamSize > 0 && buf.data.length >= streamSize && buf.position <= streamSize) {
                                buf.limit = streamSize;
                            }
                            if (streamSize <= 0) {
                                buf.position = 0;
                                buf.limit = 0;
                            }
                        }

                        // parse returns null until a full response is assembled, which keeps the
                        // loop going.
                        response = (EntryStore) responseHandler.parse(buf);
                        continue;
                    }

                    // End of stream: take whatever response the handler holds
                    if (response == null && (response = (EntryStore) responseHandler.response) != null) {
                        response.done = 2;
                    }
                    break;
                }

                // Final state delivery
                request.callback.deliver(stateMsg, 100, null, request.tag, false);

            } catch (RuntimeException rtex) {
                // Fallback response handling on runtime exceptions
                if (response == null) {
                    response = (EntryStore) responseHandler.response;
                }
                if (response != null) {
                    response.done = 2;
                }
            }

            return response;
        } catch (Throwable t) {
            // Any other Throwable, including the cancel Exception and IOExceptions from reads,
            // leaves unchanged, so sendRequest's IOException catch handles read failures.
            throw HttpTransport.<RuntimeException>rethrow(t);
        }
    }

    /** Throws {@code thrown} unchanged without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
