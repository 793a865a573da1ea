/*
 * Sends one request with the JDK client. fetch reads url, timeout, proxyserver and proxyport from
 * the settings, adds only the headers whose setters were called, and returns the body as UTF-8
 * text. Setter values persist across fetch calls. Interrupt, I/O and bad-argument failures become
 * a QueryException coded "HttpException".
 */
package PrilaTix;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * One HTTP request to a REST service through the JDK client, set up from the op's settings: url, timeout
 * (seconds, 0 = none) and proxyserver/proxyport. A status outside 2xx throws, keeping the status and the body.
 */
public class HttpClient {
  private final ColumnDefinition settings;
  private String accept;
  private String authorization;
  private String body;
  private String contentType;
  private String lastError;
  private int statusCode;

  public HttpClient(ColumnDefinition settings) {
    this.settings = settings;
  }

  public void setAccept(String accept) {
    this.accept = accept;
  }

  public void setAuthorization(String authorization) {
    this.authorization = authorization;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public String getLastError() {
    return this.lastError;
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  /** Sends the request with the method (GET, POST, PUT, DELETE) and returns the response body. */
  public String fetch(String method) throws QueryException {
    String url = this.settings.get("url");
    // With the default of 0, neither a connect timeout nor a request timeout is set, so the JDK
    // client waits without limit.
    int timeout = StringUtil.toInt(this.settings.get("timeout"), 0);
    java.net.http.HttpClient.Builder builder = java.net.http.HttpClient.newBuilder();
    String proxy = this.settings.get("proxyserver");
    if (!StringUtil.isEmpty(proxy)) {
      // The proxy port defaults to 80 when the setting gives none.
      builder.proxy(ProxySelector.of(new InetSocketAddress(proxy, StringUtil.toInt(this.settings.get("proxyport"), 80))));
    }
    if (timeout > 0) {
      builder.connectTimeout(Duration.ofSeconds(timeout));
    }
    try {
      // A malformed url makes URI.create throw IllegalArgumentException, which the catch below
      // turns into an HttpException.
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
      if (timeout > 0) {
        request.timeout(Duration.ofSeconds(timeout));
      }
      if (this.accept != null) {
        request.header("Accept", this.accept);
      }
      if (this.authorization != null) {
        request.header("Authorization", this.authorization);
      }
      if (this.contentType != null) {
        request.header("Content-Type", this.contentType);
      }
      // With no body set, noBody sends no content; a body that is set is encoded as UTF-8.
      HttpRequest.BodyPublisher publisher = (this.body == null) ? HttpRequest.BodyPublishers.noBody()
          : HttpRequest.BodyPublishers.ofString(this.body, StandardCharsets.UTF_8);
      // The method is upper-cased, so "get" works too; a new JDK client is built on each call.
      HttpResponse<String> response = builder.build().send(request.method(method.toUpperCase(), publisher).build(),
          HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      this.statusCode = response.statusCode();
      // E.g. 204 returns its empty body, while 404 throws a QueryException with the code "404".
      if (this.statusCode < 200 || this.statusCode > 299) {
        // lastError is set only here, so it keeps the last failing body even after later calls
        // succeed.
        this.lastError = response.body();
        throw new QueryException(Integer.toString(this.statusCode), "HTTP protocol error. {0} {1}.", this.statusCode, method + " " + url);
      }
      return response.body();
    } catch (InterruptedException e) {
      // Restores the interrupt flag, which is cleared when InterruptedException is thrown, so
      // callers can still see the interrupt.
      Thread.currentThread().interrupt();
      throw new QueryException("HttpException", "The request was interrupted.");
    } catch (java.io.IOException | IllegalArgumentException e) {
      // IllegalArgumentException is caught as well, covering a bad url or a header the JDK client
      // rejects.
      throw new QueryException("HttpException", "The request to {0} failed: {1}", url, CodedException.messageOf(e));
    }
  }
}
