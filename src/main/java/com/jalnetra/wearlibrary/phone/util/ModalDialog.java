/*
 * Lets a plain object act as a dialog fragment. Subclasses override onCreateDialog, onDismiss and
 * onCancel, and show wraps the object in MyDialogFragment0, which forwards those framework
 * callbacks back to it. The activity passed to show is kept for getActivity.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ModalDialog {
  protected Activity activity;

  public void show(Activity activity) {
    this.activity = activity;

    MyDialogFragment0 dialog = new MyDialogFragment0();
    dialog.init(this);
    // The class name serves as the fragment tag, so each subclass, anonymous ones included, gets
    // its own tag.
    dialog.show(activity.getFragmentManager(), getClass().getName());
  }

  protected Activity getActivity() {
    return this.activity;
  }

  protected void onDismiss(DialogInterface dialogInterface) {
  }

  protected void onCancel(DialogInterface dialogInterface) {
  }

  protected Dialog onCreateDialog(Bundle savedInstanceState) {
    return null;
  }

  public static class MyDialogFragment0 extends DialogFragment {
    private ModalDialog modalDialog;

    public void init(ModalDialog modalDialog) {
      this.modalDialog = modalDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
      super.onDismiss(dialogInterface);
      if (modalDialog != null) modalDialog.onDismiss(dialogInterface);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
      super.onCancel(dialogInterface);
      if (modalDialog != null) modalDialog.onCancel(dialogInterface);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // When the framework recreates the fragment, init has not been called and modalDialog is
      // null, so the default DialogFragment dialog is built instead.
      if (modalDialog != null) return modalDialog.onCreateDialog(savedInstanceState);
      else return super.onCreateDialog(savedInstanceState);
    }
  }
}
