/*
 * Shows a one-button alert dialog with the Techron logo, a fixed title and a fixed message, built
 * fresh on each call.
 */
package com.quanetra.ViewHelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quanetra.R;

/**
 * Dialog shown when the Techron promotion row of the station list is tapped.
 */
public class TechronPromotionDialogHelper
{
  public static void show(Context context)
  {
    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setIcon(R.drawable.techron_logo_lockup);
    alertDialog.setTitle("Techron");
    alertDialog.setMessage("Every grade of gasoline at these stations contains Techron, which helps keep your engine clean.");
    // The OK listener calls cancel() on the dialog itself; no cancel listener is set here, so
    // tapping OK only closes it.
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        alertDialog.cancel();
      }
    });
    alertDialog.show();
  }
}
