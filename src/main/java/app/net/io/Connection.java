/*
 * Connection to a content URL: its status, a stream for the response body, a stream for a request
 * body, a timeout, the content length, and close.
 */
package app.net.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A connection to a content URL, as app.http.HttpConnection gives it.
 */
public interface Connection {

  int getStatusCode() throws IOException;

  DataInputStream getContentStream() throws IOException;

  void close() throws IOException;

  OutputStream getRequestBody() throws IOException;

  void setTimeout(int millis);

  long getContentLength();
}
