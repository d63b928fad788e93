/*
 * Full-screen text entry dialog. The constructors store a callback and an optional character limit
 * and starting text. onCreate inflates the "compose" layout by resource name, wires its
 * cancelButton, clearButton, sendButton and composeText views, and places it inside a black
 * LCAbsoluteLayout. Send and Cancel each dismiss the dialog and report to the callback. Clear
 * restores the starting text rather than emptying the field.
 */
package net.cyvovia.metadata;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.cyvovia.display.LCAbsoluteLayout;
import net.cyvovia.root.RootStub;

public class ComposeView extends Dialog {

  private static final String LOG_TAG = "ComposeView";
  
  /**
   * Receives the outcome of the dialog; closing it with the back key calls neither method.
   */
  public interface ComposeViewCallback {
    
    /**
     * called when send button is pressed.
     * @param text text on compose field
     */
    void send(String text);
    
    /**
     * called when cancel button is pressed
     */
    void cancel();
    
  }
  
  private LCAbsoluteLayout composeView;
  private EditText composeText;
  private String defaultText = "";
  /**
   * Defaults kept by the two-argument constructor: a limit of 2000 characters and an empty
   * starting text.
   */
  private int charLimit = 2000;
  private ComposeViewCallback callback;
  
  public ComposeView(ComposeViewCallback aCallback, RootStub context, int aCharLimit, String aDefaultText) {
    // Fields set after the chained constructor still take effect, because onCreate, which reads
    // them, runs only when the dialog is first created or shown.
    this(aCallback, context);
    charLimit = aCharLimit;
    defaultText = aDefaultText;
  }

  public ComposeView(ComposeViewCallback aCallback, RootStub context) {
    super(context);
    callback = aCallback;
    this.setOnKeyListener(new OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the key: search is swallowed with no action, back closes the
        // dialog, and any other key goes on to default handling.
        boolean result = true;
        switch(event.getKeyCode()) {
          case KeyEvent.KEYCODE_SEARCH: // nothing
            break;
          case KeyEvent.KEYCODE_BACK:
            dismiss();
            break;
          default:
            result = false;
        }
        return result;
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    composeView = new LCAbsoluteLayout(RootStub.getInstance());
    composeView.setLayoutParams(LCAbsoluteLayout.LayoutParams.fullScreenLayout);
    composeView.setBackgroundColor(Color.BLACK);
    composeView.setTag("ComposeView");
    
    // Layout and view ids are looked up by name at runtime in the app's own package; getIdentifier
    // returns 0 when the name is not found.
    int composeView_ident = RootStub.getInstance().getResources()
    .getIdentifier("compose", "layout", RootStub.getInstance().getPackageName());

    // Without the layout the error is only logged and no content is added to the dialog.
    if (composeView_ident == 0) {
      Log.e(LOG_TAG, "show: Missing compose.xml in layout folder");
    } else {
      
      LinearLayout composeLinearLayout = (LinearLayout) ((LayoutInflater) RootStub.getInstance()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(composeView_ident, null, false);
      composeView.addView(composeLinearLayout);
      
      int cancelButton_ident = RootStub.getInstance().getResources()
      .getIdentifier("cancelButton", "id", RootStub.getInstance().getPackageName());
        
      Button cancelButton = (Button) composeLinearLayout.findViewById(cancelButton_ident);

      cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Click handlers run on the UI thread, where runOnUiThread executes the Runnable at
          // once, so the dialog is dismissed before callback.cancel runs.
          RootStub.getInstance().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
              dismiss();
            }
          });
          callback.cancel();
        }
      });
      
      int composeText_ident = RootStub.getInstance().getResources()
      .getIdentifier("composeText", "id", RootStub.getInstance().getPackageName());
        
      composeText = (EditText) composeLinearLayout.findViewById(composeText_ident);
      
      // The filter is installed before setText, so a starting text longer than charLimit is cut to
      // the limit as well as typed input.
      composeText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(charLimit)});
      
      composeText.setText(defaultText);
      
      int clearButton_ident = RootStub.getInstance().getResources()
      .getIdentifier("clearButton", "id", RootStub.getInstance().getPackageName());
        
      Button clearButton = (Button) composeLinearLayout.findViewById(clearButton_ident);
      
      clearButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          RootStub.getInstance().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
              // Clear resets the field to defaultText, which is empty only when the two-argument
              // constructor was used.
              composeText.setText(defaultText);
            }
          });
        }
      });
      
      int sendButton_ident = RootStub.getInstance().getResources()
      .getIdentifier("sendButton", "id", RootStub.getInstance().getPackageName());
        
      Button sendButton = (Button) composeLinearLayout.findViewById(sendButton_ident);

      sendButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          RootStub.getInstance().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
              dismiss();
            }
          });
          // The text is read after dismissal; the EditText still holds its content at that point.
          callback.send(composeText.getText().toString());
        }
      });

      // requestWindowFeature has to come before any content is added, so it is called just ahead
      // of addContentView.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.addContentView(composeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }
}
