/*
 * Shows a modal dialog where the user names a recording and saves it, with a spinning image while
 * the save runs. The OK handler rejects an empty name. If SaveEffectHelper reports that the name
 * already exists, it asks before overwriting. It then starts WorkTaskSaveRecord: the listener's
 * save runs on a worker thread, and finish plus dismiss run back on the UI thread. Cancel notifies
 * the listener and closes the dialog. The listener is optional; every call on it is null-checked,
 * so the dialog still closes when none is set.
 */
package com.solmerel.voice.nw.customComponents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solmerel.voice.nw.R;
import com.solmerel.voice.nw.helpers.FontsHelper;
import com.solmerel.voice.nw.helpers.SaveEffectHelper;

public class SaveDialog extends Dialog {
    private EditText nameET;
    private ImageView progressBarI;
    private ImageView okI;
    private ImageView cancelI;
    private Animation loadingAnimation;
    /**
     * Initial text for the name field; it must not be null, because onCreate reads its length to
     * place the cursor.
     */
    private String name;

    /**
     * Set through setSaveDialogInterface and read at the moment each handler or task step runs, so
     * it can be set before or after the dialog is shown.
     */
    private SaveDialogInterface mSaveDialogInterface;

    /**
     * Constructor
     * @param context Context
     * @param name name
     */
    public SaveDialog(Context context,String name) {
        super(context, R.style.Dialog);
        // Only stored here; the views that show it are not built until onCreate.
        this.name=name;
    }

    /**
     * Set save dialog interface
     * @param mSaveDialogInterface SaveDialogInterface
     */
    public void setSaveDialogInterface(SaveDialogInterface mSaveDialogInterface){
        this.mSaveDialogInterface=mSaveDialogInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.dialog_save);
        //Progress bar
        progressBarI=findViewById(R.id.progressBarI);
        //Animation
        loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate);
        // Hidden until a save starts; the animation loaded above is started on it in onPreExecute.
        progressBarI.setVisibility(View.GONE);

        //Name edit text
        nameET=findViewById(R.id.nameET);
        nameET.setTextColor(ContextCompat.getColor(getContext(),R.color.dialogSaveColor));
        nameET.setTypeface(FontsHelper.getInstance(getContext()).getFontMain());
        nameET.setText(name);
        // Puts the cursor after the last character, e.g. a name of "rec" gives selection 3, so
        // typing appends to it.
        nameET.setSelection(name.length());
        nameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When the field gains focus, the keyboard is forced to stay visible; getWindow is
                // null-checked first.
                if(b && getWindow()!=null)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        //Cancel image view
        cancelI=findViewById(R.id.cancelI);
        cancelI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mSaveDialogInterface!=null)
                    mSaveDialogInterface.cancel();
                dismiss();
            }
        });

        //Ok image view
        okI=findViewById(R.id.okI);
        okI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the length is checked, so an empty name shows a toast and leaves the dialog
                // open, while a name of just spaces passes.
                if(nameET.getText().toString().length()==0)
                    Toast.makeText(getContext(),getContext().getString(R.string.enterName),Toast.LENGTH_SHORT).show();
                else
                {
                    // A new name saves at once; an existing name goes through the confirmation
                    // below.
                    if(!SaveEffectHelper.getInstance(getContext()).isRecordExists(nameET.getText().toString())) {
                        new WorkTaskSaveRecord().execute(nameET.getText().toString());
                    }
                    else { // Name already exists, ask before overwriting
                        new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.fileExists))
                                .setMessage(getContext().getString(R.string.fileExistsDescription))
                                .setPositiveButton(getContext().getString(R.string.notSaveDialogYes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The name is read from the field again when "yes" is clicked,
                                    // not from the earlier click. Choosing "no" closes only the
                                    // alert, and the save dialog stays open for another name.
                                    new WorkTaskSaveRecord().execute(nameET.getText().toString());
                                }
                            })
                                .setNegativeButton(getContext().getString(R.string.notSaveDialogNo), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                }
            }
        });
    }

    /**
     * Save dialog interface
     */
    public interface SaveDialogInterface{
        /**
         * On save success
         * @param recordName Record name
         */
        void finish(String recordName);

        /**
         * Save record
         * @param recordName Record name
         */
        void save(String recordName);

        /**
         * Cancel
         */
        void cancel();
    }

    /**
     * Work task save record
     */
    @SuppressLint("StaticFieldLeak")
    class WorkTaskSaveRecord extends AsyncTask<String,String,String> {

        /**
         * Runs on the UI thread before the background step. It hides the keyboard, then hides OK,
         * Cancel and the field so the user cannot start a second save while the spinner runs.
         */
        @Override
        protected void onPreExecute() {
            View view=getCurrentFocus();
            if(view!=null) {
                InputMethodManager inputMethodManager=(InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(inputMethodManager!=null)
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            okI.setVisibility(View.GONE);
            cancelI.setVisibility(View.GONE);
            nameET.setVisibility(View.GONE);
            progressBarI.setVisibility(View.VISIBLE);
            //Start loading animation
            progressBarI.startAnimation(loadingAnimation);
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread, so the listener's save is called off the UI thread and must not
         * touch views.
         */
        @Override
        protected String doInBackground(String... strings) {
            //Save record
            if(mSaveDialogInterface!=null)
                mSaveDialogInterface.save(strings[0]);
            // Hands the same name on to onPostExecute, which passes it to finish.
            return strings[0];
        }

        @Override
        protected void onPostExecute(String name) {
            // Back on the UI thread, finish is called before the dialog is dismissed.
            if(mSaveDialogInterface!=null)
                mSaveDialogInterface.finish(name);
            dismiss();
        }
    }
}
