/*
 * Shows modal "Sorry" dialogs whose text comes from string resources, read through the application
 * context and displayed over the caller's activity context. The station-not-found path leaves a
 * listener in a static field. showErrorDialog takes that listener and clears the field at once, so
 * the listener is bound to that one dialog and runs when it is dismissed. A dialog is skipped when
 * the context is null or is a Home that is finishing.
 */
package com.quanetra.ViewHelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quanetra.ChevronApplication;
import com.quanetra.Home;
import com.quanetra.R;

public class DialogHelper 
{
  /**
   * Set just before a showErrorDialog call and cleared inside it, so at most one dialog ever reads
   * a given listener.
   */
  private static DialogActionListener dialogActionListener;

  /*
  * Dialogs
  */
  
  public static void showUnrecognizableTextDialog(Context activityContext, String candidateString)
  {
    // The resource is a format string, and candidateString fills its placeholder through
    // String.format.
    showErrorDialog(activityContext, String.format(ChevronApplication.getContext().getString( R.string.error_unrecognizable_text ), candidateString));
  }
  
  public static void showServerBusyDialog(Context activityContext)
  {
    showErrorDialog(activityContext, ChevronApplication.getContext().getString( R.string.error_server_busy ));
  }

  public static void showNoNetworkDialog(Context activityContext)
  {
    showErrorDialog(activityContext, ChevronApplication.getContext().getString( R.string.error_no_network ));
  }

  public static void showLocationNotFoundDialog(Context activityContext)
  {
    showErrorDialog(activityContext, ChevronApplication.getContext().getString( R.string.error_location_not_found ));
  }

  public static void showStationNotFoundDialog(Context activityContext, String stationId, DialogActionListener listener)
  {
    // Must be stored before showErrorDialog runs, because that call reads the field and then
    // clears it.
    dialogActionListener = listener;
    showErrorDialog(activityContext,
        String.format(ChevronApplication.getContext().getString(R.string.error_station_not_found),
                stationId));
  }

  public static void showErrorDialog(Context activityContext, String errorMessage)
  {
    // The listener belongs to this dialog only; later dialogs do not run it again.
    final DialogActionListener listener = dialogActionListener;
    dialogActionListener = null;
    // Only a Home context is checked for finishing; other non-null contexts are shown without that
    // check. The field was already cleared above, so a skipped dialog's listener never runs.
    if ((activityContext != null) && ((!(activityContext instanceof Home)) || (!((Home) activityContext).isFinishing())))
    {
      final AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
      alertDialog.setTitle("Sorry");
      alertDialog.setMessage(errorMessage);
      alertDialog.setButton("OK", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface arg0, int arg1)
        {
          // Cancelling also dismisses the dialog, which triggers the dismiss listener below.
          alertDialog.cancel();
        }
      });
      alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          // The dialog stays cancelable, so this runs however it closes, by OK or by back, since
          // both end in a dismiss.
          if (listener != null) {
            listener.onOkClick();
          }
        }
      });
      alertDialog.show();
    }
  }

  public interface DialogActionListener {

    void onOkClick();
  }

}
