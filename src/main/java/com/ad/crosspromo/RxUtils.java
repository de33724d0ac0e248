/*
 * Wraps blocking HttpURLConnection calls in RxJava types: POST emits the reply body as a String,
 * and download completes once a URL's bytes are in a file. The work sits inside fromCallable and
 * fromAction, so nothing is sent until subscription, and each subscription sends the request
 * again. Both go through open and copy; copy rejects a status outside 200–299 before reading the
 * body, so an error status reaches the subscriber as onError.
 */
package com.ad.crosspromo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Completable;
import rx.Observable;

/**
 * Network calls as rx types. Each subscription makes the call again, so retryWhen resends it.
 */
final class RxUtils {
  private RxUtils() {
  }

  static final class Network {
    private Network() {
    }

    /** POSTs the JSON body and emits the reply's body; a status that is not 2xx is an error. */
    static Observable<String> POST(String url, String body) {
      return Observable.fromCallable(() -> {
        HttpURLConnection connection = open(url);
        try {
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          // Closing the stream finishes the request body before copy asks for the status.
          try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
          }
          ByteArrayOutputStream reply = new ByteArrayOutputStream();
          copy(connection, reply);
          return reply.toString("UTF-8");
        } finally {
          connection.disconnect();
        }
      });
    }

    /** Fetches url into file; on a failure no file is left behind. */
    static Completable download(String url, File file) {
      return Completable.fromAction(() -> {
        HttpURLConnection connection = null;
        // The file is created before connecting, so a failed connection also leaves a file for the
        // catch to delete.
        try (OutputStream out = new FileOutputStream(file)) {
          connection = open(url);
          copy(connection, out);
        } catch (IOException e) {
          // The try-with-resources stream is already closed when this catch runs, so the partial
          // file can be deleted.
          file.delete();
          throw new RuntimeException("download failed: " + url, e);
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
      });
    }

    private static HttpURLConnection open(String url) throws IOException {
      return (HttpURLConnection) new URL(url).openConnection();
    }

    private static void copy(HttpURLConnection connection, OutputStream out) throws IOException {
      int status = connection.getResponseCode();
      // Integer division keeps the hundreds digit: 204 gives 2 and passes, 304 gives 3 and throws.
      if (status / 100 != 2) {
        throw new IOException("HTTP " + status + " from " + connection.getURL());
      }
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
        }
      }
    }
  }
}
