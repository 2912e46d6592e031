/*
 * Holds a reply's status code and, only for 200 replies, the whole body as bytes. Its constructors
 * and setters are package-private, so only the client package fills it in and other code can only
 * read it.
 */
package es.lorlavel.android.store.client;

import java.io.Serializable;

public class HttpResponse implements Serializable {

  private static final long serialVersionUID = 7869569651711835596L;
  
  HttpResponse() {
  }

  HttpResponse(int responseCode) {
    this.responseCode = responseCode;
  }

  private byte[] content;

  private int responseCode;

  void setContent(byte[] content) {
    this.content = content;
  }

  public byte[] getContent() {
    return content;
  }

  public int getResponseCode() {
    return responseCode;
  }

  void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

}
