/*
 * Lets the user create or edit a stored WiFi entry tied to a schema, and can start authentication
 * right after creating one. onCreate reads either a schema id (creation) or a stored WiFi row id
 * (edit) from the intent extras. In edit mode getSchemaID fills wifiBundle from the database and
 * returns the schema id. initUI then wires okButton or updateButton, depending on whether
 * wifiBundle exists, and calls populateList to build a name field plus the schema's form views.
 * Both buttons rebuild the fields string from those views and write it through the content
 * resolver; creation may then hand the id and password to the background Connecting task.
 */
package com.dalnovik.wifiautoconnect;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FormActivity extends CommonActivity {
  /**
   * View id given to the name EditText in populateList and used by both buttons to find it again.
   */
  private static final int ID_NAME = 3;
  private LinearLayout formList;
  private String name;
  /**
   * id is the schema id and wifiID the stored row id; 0 in either means none was supplied or
   * found.
   */
  private int id, wifiID;
  private Schema schema;
  private String SSID;
  /**
   * Non-null only in edit mode, holding the stored name, fields and ssid; its presence is what
   * switches initUI to the update button.
   */
  private Bundle wifiBundle;

  View.OnClickListener cancelButton = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      stopActivity();
    }
  };

  View.OnClickListener okButton = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      String fields = "";

      // Get the name
      EditText nameField = (EditText) formList.findViewById(ID_NAME);
      name = nameField.getText().toString();

      if (schema != null) {
        // parseMapping returns the item count; an index that yields no item is skipped.
        int countItems = schema.parseMapping();

        // Extract value from UI
        for (int i=0; i < countItems; i++) {
          Schema.FormItem formItem = schema.getFormItem(i);
          if (formItem != null) {
            // Values are joined with "&", so items giving "a" and "b" produce "a&b"; the first
            // value gets no separator.
            if (!fields.equals("")) {
              fields += "&";
            }
            fields += formItem.getValue(formList);
          }
        }
      }

      // Set the values that will be used for creating the entry in Databases
      ContentValues values = new ContentValues();
      values.put("name", name);
      values.put("ssid", SSID);
      // The schema id, not a row id, goes into the schema column.
      values.put("schema", id);
      values.put("fields", fields);

      // Insert the new WiFi into the Databases
      context.getContentResolver().insert(DataBase.WiFiTable.CONTENT_URI, values);

      WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

      // The connected SSID comes back quoted, so quotes are stripped before comparing with the
      // schema SSID; with no match the entry is only saved.
      if (wifiInfo != null && wifiInfo.getSSID() != null && Utilities.removeQuotes(wifiInfo.getSSID()).equals(SSID)) {
        // Only initiate authentication if we are connected to the new WiFi
        showProgressDialog(R.string.connecting);
        // The id and password are pulled back out of the fields string just built; the task closes
        // the dialog and the activity when it finishes.
        new Connecting().execute(
                Schema.getField("%id", fields),
                Schema.getField("%pass", fields));
      } else {
        stopActivity();
      }
    }
  };

  View.OnClickListener showPassword = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The checkbox tag carries, as text, the view id of the EditText it controls.
      EditText targetToTransform = (EditText) formList.findViewById(Integer.valueOf(v.getTag().toString()));
      CheckBox check = (CheckBox) v;
      // Checked shows the text plainly; unchecked masks it again.
      if (check.isChecked()) {
        targetToTransform.setTransformationMethod(new SingleLineTransformationMethod());
      } else {
        targetToTransform.setTransformationMethod(new PasswordTransformationMethod());
      }
    }
  };

  View.OnClickListener updateButton = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      String fields = "";

      // Get the name
      EditText nameField = (EditText) formList.findViewById(ID_NAME);
      name = nameField.getText().toString();

      if (schema != null) {
        int countItems = schema.parseMapping();

        // Extract value from UI
        for (int i=0; i < countItems; i++) {
          Schema.FormItem formItem = schema.getFormItem(i);
          if (formItem != null) {
            if (!fields.equals("")) {
              fields += "&";
            }
            fields += formItem.getValue(formList);
          }
        }
      }

      // Set the values that will be used for updating the entry in Databases
      ContentValues values = new ContentValues();
      values.put("name", name);
      values.put("ssid", SSID);
      values.put("schema", id);
      values.put("fields", fields);

      // Updates the row addressed by wifiID; unlike creation, no connection attempt follows and
      // the activity closes at once.
      context.getContentResolver().update( ContentUris.withAppendedId(DataBase.WiFiTable.CONTENT_ID_URI_BASE, wifiID),
              values, null, null);

      stopActivity();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getIntent().getExtras();

    // Defaults
    id = 0;
    wifiID = 0;
    name = null;
    SSID = null;
    schema = null;
    wifiBundle = null;

    // Either a schema ID (creation) or a stored WiFi ID (edition)
    if (bundle != null) {
      // id takes precedence: if both keys are present, wifiID is ignored and the screen runs in
      // creation mode.
      if (bundle.containsKey("id")) {
        id = bundle.getInt("id");
      } else if (bundle.containsKey("wifiID")) {
        wifiID = bundle.getInt("wifiID");
        // Also fills wifiBundle as a side effect; returns 0 when the row is missing.
        id = getSchemaID(wifiID);
      }
    }

    // Without a positive schema id, schema and SSID stay null and the form shows only the name
    // field.
    if (id > 0) {
      schema = new Schema(context,id);
      SSID = schema.getSSID();

      // The default name
      name = SSID;
    }

    setContentView(R.layout.form_access_point);
  }

  /**
   * Load the stored WiFi entry into the bundle and return its schema ID
   */
  private int getSchemaID(int id) {
    // Columns copied as strings into wifiBundle under the same keys.
    String from[] = new String[] {
            "name",
            "fields",
            "ssid"
    };
    Cursor cursor = DataBase.getWiFi(context, id);

    int schema_id = 0;

    // Hydrate the bundle with data so we can create the forms
    wifiBundle = new Bundle();
    // Only the first row is read. wifiBundle is created even when the cursor is null or empty, so
    // the activity still enters edit mode, with no stored values.
    if (cursor != null) {
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        for (int i=0; i < from.length; i++) {
          wifiBundle.putString(from[i], cursor.getString(cursor.getColumnIndex(from[i])));
        }
        // The schema column is read as an int and returned to onCreate.
        schema_id = cursor.getInt(cursor.getColumnIndex("schema"));
      }
      cursor.close();
    }

    return schema_id;
  }

  @Override
  public void initUI() {
    findViewById(R.id.cancel_button).setOnClickListener(cancelButton);

    if (wifiBundle != null) {
      // Show the "update" button in edit mode
      ((Button) findViewById(R.id.ok_button)).setText(R.string.update);
      findViewById(R.id.ok_button).setOnClickListener(updateButton);
    } else {
      // Show the "ok" button in creation mode
      findViewById(R.id.ok_button).setOnClickListener(okButton);
    }

    formList = (LinearLayout) findViewById(R.id.form_list);

    // The title of the dialog
    TextView title = (TextView) findViewById(R.id.configuration_for);
    // SSID is null here when no schema was loaded.
    title.setText( getString(R.string.configuration_for, SSID));

    populateList();
  }

  /**
   * Populate the UI based on the schema
   */
  private void populateList() {
    // Clearing first keeps repeated calls from stacking duplicate views.
    formList.removeAllViews();

    // Name
    EditText nameField = new EditText(this);
    nameField.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    // Starts from the SSID default set in onCreate; edit mode then replaces it with the stored
    // name.
    nameField.setText(name);

    if (wifiBundle != null) {
      // Override the defaults based on the bundle
      nameField.setText(wifiBundle.getString("name"));
    }

    nameField.setSingleLine();
    nameField.setTransformationMethod(new SingleLineTransformationMethod());
    nameField.setId(ID_NAME);
    nameField.setRawInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    formList.addView(nameField);

    if (schema != null) {
      // Parse the mapping
      int countItems = schema.parseMapping();

      // Each item may add several views, counted by getCount; wifiBundle is passed along and is
      // null in creation mode.
      for (int i=0; i < countItems; i++) {
        // Get structure for a form item
        Schema.FormItem formItem = schema.getFormItem(i);

        if (formItem != null) {
          // Set listener for check box
          formItem.setOnPasswordShowListener(showPassword);

          // Create the UI for the form item
          for (int k = 0; k<formItem.getCount(); k++) {
            View view = formItem.getView(this,k,wifiBundle);
            formList.addView(view);
          }
        }
      }

      // Only when the schema has items does the keyboard offer Next and move focus down from the
      // name field.
      if (countItems > 0) {
        nameField.setNextFocusDownId(100);
        nameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
      }
    }
  }

  private void stopActivity() {
    finish();
  }

  /**
   * Background task that authenticates on the access point
   */
  private class Connecting extends AsyncTask<String, Void, Integer> {
    @Override
    protected Integer doInBackground(String... strings) {
      // With no schema nothing is attempted; null arguments are left out of the bundle, and the
      // result is always null.
      if (schema != null) {
        Bundle formBundle = new Bundle();
        if (strings.length > 0) {
          if (strings[0] != null) formBundle.putString("%id", strings[0]);
        }
        if (strings.length > 1) {
          if (strings[1] != null) formBundle.putString("%pass", strings[1]);
        }
        schema.connect(formBundle, false);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
      // Runs on the UI thread after connect returns, so the dialog and activity close only once
      // authentication has finished.
      dismissProgressDialog();
      stopActivity();
    }
  }
}
