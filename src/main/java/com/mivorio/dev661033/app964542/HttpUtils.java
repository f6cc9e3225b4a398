/*
 * Opens HTTP GET connections and streams their bodies to files with progress reports. A caller
 * gets a live connection from openConnection and may check its media type with hasContentType. It
 * then hands the connection to downloadToFile, which always disconnects it. The listener is first
 * given the total size, then asked for its report interval, then called with running byte counts.
 */
package com.mivorio.dev661033.app964542;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for the file downloader.
 */
public final class HttpUtils {

  /**
   * Follows a download. getBufferSize is asked after setTotalBytes and gives the number of bytes
   * between two progress reports; reportProgress returns true to stop the download.
   */
  public interface ProgressListener {
    int getBufferSize();

    void setTotalBytes(long bytes);

    boolean reportProgress(long bytes);
  }

  private HttpUtils() {
  }

  /**
   * Opens a GET request and returns the connection once the response has arrived. A response
   * code of 400 or more throws an IOException.
   */
  public static HttpURLConnection openConnection(String uri, String accept, String userAgent,
                                                 int connectTimeout, int readTimeout) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    if (accept != null) connection.setRequestProperty("Accept", accept);
    if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
    // getResponseCode() sends the request and waits for the status line, so both timeouts apply
    // here and network failures surface as IOException from this call.
    int code = connection.getResponseCode();
    // The connection is closed before throwing because the caller never receives it, and error
    // bodies are never handed on as content.
    if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
      connection.disconnect();
      throw new IOException("HTTP " + code + " for " + uri);
    }
    return connection;
  }

  /**
   * True when the response's media type, without parameters such as charset, is one of types.
   */
  public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
    String contentType = connection.getContentType();
    if (contentType == null) return false;
    int i = contentType.indexOf(';');
    if (i >= 0) contentType = contentType.substring(0, i);
    // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". Entries of types are compared
    // exactly, so they must be lower case.
    contentType = contentType.trim().toLowerCase(Locale.US);
    for (String type : types) {
      if (contentType.equals(type)) return true;
    }
    return false;
  }

  /**
   * Writes the response body to file. When the listener stops the download, or reading fails,
   * the partial file is deleted.
   */
  public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
      throws IOException {
    // getContentLength() is -1 when the server gives no length, so the listener then receives 0.
    long total = connection.getContentLength();
    listener.setTotalBytes(total > 0 ? total : 0);
    int reportEvery = listener.getBufferSize();
    boolean complete = false;
    InputStream in = connection.getInputStream();
    OutputStream out = new FileOutputStream(file);
    try {
      byte[] buffer = new byte[8192];
      long bytes = 0;
      // With reportEvery 65536 and full 8192-byte reads, reports fall at 65536, 131072 and so on.
      // A zero or negative interval reports after every read.
      long nextReport = reportEvery;
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        bytes += n;
        if (bytes >= nextReport) {
          nextReport = bytes + reportEvery;
          // Returning here leaves complete false, so the finally block deletes the partial file.
          if (listener.reportProgress(bytes)) return;
        }
      }
      // A last report with the full count is always made, and the listener can still reject the
      // finished file, which is then deleted.
      complete = !listener.reportProgress(bytes);
    } finally {
      out.close();
      in.close();
      connection.disconnect();
      // complete turns true only after the final report, so an exception from read or write also
      // deletes the file before it propagates.
      if (!complete) file.delete();
    }
  }
}
