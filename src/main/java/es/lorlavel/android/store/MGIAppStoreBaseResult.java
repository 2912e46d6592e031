/*
 * Error callbacks shared by request results: network failure, non-200 status, processing failure.
 */
package es.lorlavel.android.store;

public interface MGIAppStoreBaseResult {

  void handleConnectionError(String errorMsg);

  void handleHttpError(int httpCode);

  void handleError(String errorMsg, Object source);
}
