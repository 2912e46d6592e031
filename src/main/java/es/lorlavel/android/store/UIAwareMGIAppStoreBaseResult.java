/*
 * Base for result callbacks tied to a screen. Each error callback first calls the subclass's
 * onPostError. Connection and HTTP failures then show a short toast with the connection_error
 * text, while processing errors show nothing. Subclasses still implement their interface's success
 * method.
 */
package es.lorlavel.android.store;

import android.content.Context;
import android.widget.Toast;

import es.lorlavel.android.R;

public abstract class UIAwareMGIAppStoreBaseResult implements MGIAppStoreBaseResult {
  private Context context;

  public UIAwareMGIAppStoreBaseResult(Context context) {
    this.context = context;
  }

  @Override
  public void handleConnectionError(String errorMsg) {
    onPostError();
    Toast.makeText(context, context.getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void handleHttpError(int httpCode) {
    onPostError();
    Toast.makeText(context, context.getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void handleError(String errorMsg, Object source) {
    onPostError();
  }

  protected Context getContext() {
    return context;
  }

  protected abstract void onPostError();
}
