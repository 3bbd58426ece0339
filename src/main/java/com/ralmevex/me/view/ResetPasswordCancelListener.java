/*
 * Closes the password prompt with cancel, which runs any cancel listener and then dismisses it. No
 * reset is sent on this path.
 */
package com.ralmevex.me.view;

import android.content.DialogInterface;

class ResetPasswordCancelListener implements DialogInterface.OnClickListener {
                     final ResetPasswordListener resetPasswordListener;

                    ResetPasswordCancelListener(ResetPasswordListener resetPasswordListener) {
                         this.resetPasswordListener = resetPasswordListener;
                     }

                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.cancel();
                     }
                 }
