/*
 * Shows a dialog about DRM rights for a file, driven by the starting intent's "filePath" and
 * "result" extras. A result of 0 offers launch and cancel buttons. Launching asks OMADRMManager
 * for the file's MIME type and opens the file with an ACTION_VIEW intent of that type. A result of
 * 10 shows a single neutral OK button, and any other result ends the activity without showing
 * anything. The buttons and the back key end the activity, and onDestroy dismisses the dialog kept
 * in dlg.
 */
package com.sec.android.providers.drm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.drm.mobile2.OMADRMException;
import android.drm.mobile2.OMADRMManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;

public class OmaDrmPopup extends Activity {

    AlertDialog dlg = null;
    @Override
    public void onCreate(Bundle bundleState) {
        super.onCreate(bundleState);
        String filePath = getIntent().getStringExtra("filePath");
        // A missing extra reads as 0, which selects the launch and cancel dialog.
        int result = getIntent().getIntExtra("result", 0);
        createClearLicensePopup(getApplicationContext(),filePath,result);
    }

    private void createClearLicensePopup(Context context, final String filePath, final int result)
    {
        final DialogInterface.OnClickListener okButtonListener =
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogue, int which) {
                // With a null or blank path, nothing is launched and the activity just finishes.
                if((filePath != null) && (filePath.trim().length() > 0))
                {
                    String contentmimeType = null;
                    // Any failure in the lookup leaves contentmimeType null, so the viewer intent
                    // below is skipped.
                    try{
                        OMADRMManager manager = OMADRMManager.getInstance();
                        if(manager!=null)
                        {
                            contentmimeType = manager.getMimeType(filePath);
                        }
                    } catch (OMADRMException drme) {
                        drme.printStackTrace();
                    }
                    catch(IOException ioe)
                    {
                        ioe.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (contentmimeType != null) {
                        Log.i("OmaDrmPopup", "contentMimeType is :" + contentmimeType);
                        Uri fileuri = Uri.fromFile(new File(filePath));
                        Log.i("OmaDrmPopup", "fileUri :" + fileuri.toString());
                        Intent intent = new Intent();
                        // The file URI and the DRM-reported MIME type are both set so that a
                        // viewer for that type is chosen.
                        intent.setDataAndType(fileuri, contentmimeType);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        startActivity(intent);

                    }
                    else
                    {
                        Log.i("OmaDrmPopup", "contentMimeType is NULL");
                    }
                    // The activity finishes whether or not a viewer was started.
                    finish();
                }
                else if(dialogue != null)
                {
                 finish();
                }
            }
        };

        final DialogInterface.OnClickListener cancelButtonListener =
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogue, int which) {
                if(dialogue != null)
                {
                    finish();
                }
            }
        };

         final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((dialog != null) && (keyCode == KeyEvent.KEYCODE_BACK))
                {
                    finish();
                }
                // Returning false leaves the key event to the dialog's default handling after
                // finishing.
                return false;
            }
        };

        final DialogInterface.OnClickListener neutralButtonListener =
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(dialog != null)
                {
                    finish();
                }
            }
        };

        // The title comes from the application context passed in, while the builder uses this
        // activity.
        dlg = new AlertDialog.Builder(this)
                .setTitle(context.getString(R.string.installdrm_rights_popup_title))
                .create();

        if (dlg != null) {
            // When the path is null or blank, the dialog for 10 or 0 is shown with its buttons but
            // no message.
            if (result == 10)
            {
                Log.i("OmaDrmPopup", "Rights are not valid yet.So display only the OK button");
                dlg.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.installdrm_rights_popup_ok), neutralButtonListener);
                if((filePath != null) && (filePath.trim().length() > 0))
                {
                    dlg.setMessage(context.getString(R.string.installdrm_future_rights_popup_message_begin)+"\n"+filePath);
                }
            }
            else if(result == 0)
            {
                Log.i("OmaDrmPopup", "Rights are valid .So display to Launch the application");
                dlg.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.installdrm_rights_popup_launch), okButtonListener);
                dlg.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.installdrm_rights_popup_cancel), cancelButtonListener);
                if((filePath != null) && (filePath.trim().length() > 0))
                {
                    // For example, the path "/sdcard/a.dcf" yields the begin text, a newline, then
                    // "/sdcard/a.dcf ?".
                    dlg.setMessage(context.getString(R.string.installdrm_rights_popup_message_begin)+"\n"+filePath+ " ?");
                }
            }
            else
            {
                Log.i("OmaDrmPopup", "Invlid result.Do not do anything");
                // The return skips setting the key listener and showing the dialog.
                finish();
                return;
            }
            // The key listener is attached only to dialogs that are actually shown.
            dlg.setOnKeyListener(keyListener);
            dlg.show();
        }
        else
        {
            Log.i("OmaDrmPopup", "Unable to create the dialogue");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the destroyed activity.
        if(dlg != null)
        {
            dlg.dismiss();
        }
    }
}
