/*
 * Wraps a single HTTP GET, sent with Apache HttpClient, behind the Connection interface. The
 * public constructor builds the request but sends nothing. The first call to getStatusCode,
 * getContentStream or getContentLength runs it through getResponse. That response is cached, so
 * the status, headers and body all come from one exchange. close shuts down the client's
 * connection manager.
 */
package app.http;

import app.net.io.Connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpConnection implements Connection {

  private HttpResponse response;
  private HttpRequestBase request;
  private DefaultHttpClient client;

  protected HttpConnection() {

  }
  
  public HttpConnection(String url) {
    
    request = new HttpGet(url);
    client = new DefaultHttpClient();
  }

  /**
   * Returns the value of the first header named key. It returns null when the header is absent or
   * when running the request fails; such failures are printed rather than thrown.
   */
  private String getHeaderValue(String key) {

    Header header = null;

    try {
      header = getResponse().getFirstHeader(key);

    } catch (ClientProtocolException e) {
      e.printStackTrace();

    } catch (IOException e) {
      e.printStackTrace();
    }

    return (header != null) ? header.getValue() : null;
  }

  @Override
  public final int getStatusCode() throws IOException {
    return getResponse().getStatusLine().getStatusCode();
  }

  @Override
  public final DataInputStream getContentStream() throws IOException {
    HttpEntity entity = getResponse().getEntity();

    System.out.println("Content length:" + entity.getContentLength());

    InputStream instr = entity.getContent();
    return new DataInputStream(instr);
  }

  // the request is executed once, on first access
  private HttpResponse getResponse() throws ClientProtocolException, IOException {

    if (response == null) {
      response = client.execute(request);
    }
    return response;
  }

  @Override
  public final void close() throws IOException {

    client.getConnectionManager().shutdown();
  }

  @Override
  public final OutputStream getRequestBody() throws IOException {
    return null;
  }

  @Override
  public final void setTimeout(int millis) {

  }

  @Override
  public final long getContentLength() {

    // Stays -1 when the header is missing, when it is not a number (for example "abc" makes
    // parseLong throw) or when the request fails.
    long length = -1;

    try {
      String value = getHeaderValue("Content-Length");

      if (value != null) {

        length = Long.parseLong(value);
      }
    } catch (Exception e) {

      e.printStackTrace();
    }
    return length;
  }

}
