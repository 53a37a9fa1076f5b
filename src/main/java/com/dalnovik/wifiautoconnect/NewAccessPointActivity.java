/*
 * Lets the user pick a nearby open Wi-Fi network, join it, and build or download a login
 * description (a Schema row) for it, while listing the stored schemas and the scanned networks. A
 * tap on a scanned network starts SwitchWiFi, which joins the network and probes connectivity. Its
 * result leads to CreateSchema (fetch and parse the login page), to a no-authentication dialog, or
 * to a prompt for the URL. The two broadcast receivers feed shared fields: the scan receiver fills
 * wifiSSIDs and redraws the list, and the connect receiver sets isConnected and currentSSID, which
 * SwitchWiFi polls from its background thread. Download, share and upload tasks talk to a server
 * through Server and return status codes that onPostExecute turns into error dialogs or list
 * refreshes; dialogs keep their target in SSID, schemaID or schemaBundle for the later button
 * callback.
 */
package com.dalnovik.wifiautoconnect;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAccessPointActivity extends CommonActivity {
  /**
   * Request code for FormActivity; when it returns, onActivityResult redraws both lists.
   */
  private static final int ACTIVITY_FORM = 1;
  /**
   * DIALOG_* codes choose the message in showErrorDialog; DIALOG_FAIL, and any code without its
   * own case there, shows the generic failure text.
   */
  public static final int DIALOG_FAIL = 1;
  public static final int DIALOG_TIMEOUT = 2;
  public static final int DIALOG_NOT_SUPPORTED = 3;
  public static final int DIALOG_NO_WIFI = 4;
  public static final int DIALOG_NO_INTERNET = 5;
  public static final int DIALOG_OLD = 6;
  public static final int DIALOG_NO_PRE_CONFIGURATION = 7;
  /**
   * Holds the discovered schema values from showAskDialog until the user picks an entry in
   * dialogSchemaClickListener.
   */
  private Bundle schemaBundle;
  private int schemaID;
  /**
   * Ids of the existing rows for the SSID being asked about, in the same order as the "update"
   * entries of the ask dialog.
   */
  private int[] schemaIDs;
  /**
   * Written by wifiConnect on the main thread and read by the SwitchWiFi wait loop on a background
   * thread.
   */
  private boolean isConnected;
  private EditText editText;
  private LinearLayout schemaList;
  private LinearLayout wifiList;
  /**
   * Set by populateWiFiList to SSIDFile.getList() minus every visible SSID that has a plain file
   * and no pending file; a non-empty list shows the request button.
   */
  private List<String> ssidFileList;
  private List<String> wifiSSIDs;
  /**
   * The network last targeted by createNewSchema, wifiUpload(String) or SwitchWiFi; CreateSchema
   * and WifiUpload read it later, so it must be set before they start.
   */
  private String SSID;
  private String currentSSID;
  private WifiManager wifiManager;
  /**
   * On each network-state change isConnected is first reset to false and becomes true only in the
   * CONNECTED state, when currentSSID also gets the name without quotes; on disconnect currentSSID
   * keeps its old value.
   */
  BroadcastReceiver wifiConnect = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      isConnected = false;
      if (wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        isConnected = true;
        currentSSID = Utilities.removeQuotes(info.getSSID());
      }
    }
  };
  BroadcastReceiver wifiScanDone = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Only results whose capabilities string is empty or exactly "[ESS]" (no security flags) are
      // kept, and an SSID heard from several access points is added once. Example: A "[ESS]", A
      // "[ESS]", B "[WPA2-PSK-CCMP][ESS]", C "" give [A, C].
      List<ScanResult> wifiScan = wifiManager.getScanResults();
      wifiSSIDs.clear();
      for (int i = 0; i < wifiScan.size(); i++) {
        if (wifiScan.get(i).capabilities.equals("") || wifiScan.get(i).capabilities.equals("[ESS]")) {
          if (!wifiSSIDs.contains(wifiScan.get(i).SSID)) {
            wifiSSIDs.add(wifiScan.get(i).SSID);
          }
        }
      }
      // Natural String order, so upper case sorts before lower case; the dismiss closes the dialog
      // opened by onCreate or the refresh button.
      Collections.sort(wifiSSIDs);
      populateWiFiList();
      dismissProgressDialog();
    }
  };
  DialogInterface.OnClickListener dialogSchemaClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
      // The ask dialog lists one update entry per schemaIDs element and then one create entry, so
      // which equal to schemaIDs.length means create. Example: two existing rows give items 0 and
      // 1 (update) and 2 (create).
      if (which == schemaIDs.length) {
        Schema schema = new Schema(context, 0);
        schema.setSSID(schemaBundle.getString("ssid"));
        schema.setType(schemaBundle.getInt("type"));
        schema.setMethod(schemaBundle.getString("method"));
        schema.setUrl(schemaBundle.getString("url"));
        schema.setFields(schemaBundle.getString("fields"));
        schema.setMapping(schemaBundle.getString("mapping"));
        schema.setSource(schemaBundle.getInt("source"));
        schema.setSID(schemaBundle.getInt("sid"));
        // create returns the new row's Uri; openForm(Uri) takes the trailing id from it to open
        // the form.
        Uri id = schema.create();
        openForm(id);
      } else {
        int id = schemaIDs[which];
        Schema schema = new Schema(context, id);
        schema.setSSID(schemaBundle.getString("ssid"));
        schema.setType(schemaBundle.getInt("type"));
        schema.setMethod(schemaBundle.getString("method"));
        schema.setUrl(schemaBundle.getString("url"));
        schema.setFields(schemaBundle.getString("fields"));
        schema.setMapping(schemaBundle.getString("mapping"));
        schema.setSource(schemaBundle.getInt("source"));
        schema.setSID(schemaBundle.getInt("sid"));
        // Overwrites the chosen row with the discovered values; no form is opened and the lists
        // are not redrawn here.
        schema.update();
      }
    }
  };
  View.OnClickListener downloadPreConfigurationButton = new View.OnClickListener() {
    @Override
    public void onClick(final View button) {
      // Builds the SSID array sent to the server: every scanned SSID, then each saved
      // configuration not in the scan whose preSharedKey and first WEP key are both null. The
      // first pass only counts the extra entries so the array can be sized.
      int count = 0;
      int i = 0;
      showProgressDialog(R.string.loading);
      List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
      if (wifiList != null) {
        for (i = 0; i < wifiList.size(); i++) {
          // Saved configurations keep the SSID in double quotes; the substring drops the first and
          // last character, so "\"Cafe\"" becomes Cafe.
          String ssid = wifiList.get(i).SSID.substring(1, wifiList.get(i).SSID.length() - 1);
          if (!wifiSSIDs.contains(ssid)) {
            if ((wifiList.get(i).preSharedKey == null) && (wifiList.get(i).wepKeys[0] == null)) {
              count++;
            }
          }
        }
      }
      String[] wifis = new String[wifiSSIDs.size() + count];
      for (i = 0; i < wifiSSIDs.size(); i++) {
        wifis[i] = wifiSSIDs.get(i);
      }
      // count now becomes the next write index, just past the scanned names. Example: 3 scanned
      // and 2 saved open networks give an array of 5 with the saved ones at 3 and 4.
      count = wifiSSIDs.size();
      if (wifiList != null) {
        for (i = 0; i < wifiList.size(); i++) {
          String ssid = wifiList.get(i).SSID.substring(1, wifiList.get(i).SSID.length() - 1);
          if (!wifiSSIDs.contains(ssid)) {
            if ((wifiList.get(i).preSharedKey == null) && (wifiList.get(i).wepKeys[0] == null)) {
              wifis[count] = ssid;
              count++;
            }
          }
        }
      }
      // An empty array makes DownloadPreConfiguration report STATUS_NO_WIFI.
      new DownloadPreConfiguration().execute(wifis);
    }
  };
  View.OnClickListener refreshWiFiListButton = new View.OnClickListener() {
    @Override
    public void onClick(final View button) {
      // With Wi-Fi off nothing happens and no dialog opens; otherwise wifiScanDone redraws the
      // list and closes the dialog when results arrive.
      if (wifiManager.isWifiEnabled()) {
        showProgressDialog(R.string.loading);
        //----Erase the current intems
        wifiSSIDs.clear();
        //-----Restart scanning
        wifiManager.startScan();
      }
    }
  };
  View.OnClickListener requestSupportButton = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      // A single candidate skips the chooser and goes straight to the confirm dialog of
      // wifiUpload(String).
      if (ssidFileList.size() == 1) {
        wifiUpload(ssidFileList.get(0));
      } else {
        requestSupport();
      }
    }
  };
  View.OnClickListener schemaClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      // Schema rows carry their database id as tag (set in populateSchemaList), read back from its
      // string form.
      openForm(Integer.parseInt(view.getTag().toString()));
    }
  };
  View.OnLongClickListener schemaLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(final View view) {
      // The name passed to the confirm text is the displayed one, which may carry a " (n)" suffix.
      deleteSchema(Integer.parseInt(view.getTag().toString()), ((TextView)view.findViewById(R.id.name)).getText().toString());
      return true;
    }
  };
  View.OnClickListener shareSchemaClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      // The share icon sits inside the row layout, so the row name is looked up through its
      // parent.
      LinearLayout linearLayout = (LinearLayout)view.getParent();
      shareSchema(Integer.parseInt(view.getTag().toString()), ((TextView)linearLayout.findViewById(R.id.name)).getText().toString());
    }
  };
  View.OnClickListener wifiClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      // The tag is the raw SSID set by populateWiFiList.
      String SSID = view.getTag().toString();
      switchToSSID(SSID);
    }
  };
  View.OnClickListener wifiStatusListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      wifiStatus(view.getTag().toString());
    }
  };
  View.OnClickListener wifiUploadListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      wifiUpload(view.getTag().toString());
    }
  };

  /**
   * Asks the user for the login page URL; OK runs CreateSchema with the typed text as its only
   * parameter, so it takes the page-fetching branch. SSID is stored first because CreateSchema
   * reads the field.
   */
  private void createNewSchema(final String SSID) {
    this.SSID = SSID;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.identification_url);
    editText = new EditText(this);
    editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    editText.setHint(R.string.url_hint);
    editText.setSingleLine();
    editText.setTransformationMethod(new SingleLineTransformationMethod());
    editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    builder.setView(editText);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        showProgressDialog(R.string.loading);
        new CreateSchema().execute(editText.getText().toString());
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {/* empty */
      }
    });
    builder.show();
  }

  /**
   * Deletes on the main thread and redraws the schema list right away.
   */
  private void deleteSchema(final int id) {
    Schema schema = new Schema(context, id);
    schema.delete();
    populateSchemaList();
  }

  /**
   * The id is kept in schemaID because the Yes callback runs after this method has returned.
   */
  private void deleteSchema(final int id, final String name) {
    schemaID = id;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.delete);
    LinearLayout layout = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.delete_pre_configuration, null);
    TextView textView = (TextView)layout.findViewById(R.id.delete);
    textView.setText(getString(R.string.delete_pre_configuration, name));
    builder.setView(layout);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        deleteSchema(schemaID);
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {/* empty */
      }
    });
    builder.show();
  }

  /**
   * Binds the two list containers and the three buttons, then draws both lists; populateWiFiList
   * shows its placeholder row while wifiSSIDs is null or empty.
   */
  @Override
  public void initUI() {
    wifiList = (LinearLayout)findViewById(R.id.wifi_list);
    schemaList = (LinearLayout)findViewById(R.id.schema_list);
    findViewById(R.id.refresh_button).setOnClickListener(refreshWiFiListButton);
    findViewById(R.id.download_button).setOnClickListener(downloadPreConfigurationButton);
    findViewById(R.id.request_button).setOnClickListener(requestSupportButton);
    populateSchemaList();
    populateWiFiList();
  }

  /**
   * Runs CreateSchema with no parameters, which stores a schema of type none for the SSID field,
   * or asks when rows for it already exist.
   */
  private void noForm(final boolean reset) {
    showProgressDialog(R.string.loading);
    new CreateSchema().execute();
  }

  /**
   * Shown when SwitchWiFi finds working internet on the network; Yes only closes the dialog, while
   * No records a schema of type none through noForm(true).
   */
  private void noForm() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.no_authentication);
    LinearLayout layout = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.no_authentication, null);
    builder.setView(layout);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {/* empty */
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        noForm(true);
      }
    });
    builder.show();
  }

  /**
   * FormActivity may have created or changed rows, so both lists are redrawn whatever the result
   * code.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case NewAccessPointActivity.ACTIVITY_FORM:
        populateWiFiList();
        populateSchemaList();
        break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Receivers are registered before the first startScan so its results broadcast reaches
    // wifiScanDone; they stay registered until onDestroy.
    registerReceiver(wifiScanDone, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    registerReceiver(wifiConnect, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    wifiSSIDs = new ArrayList<String>();
    setContentView(R.layout.add_access_point);
    isConnected = false;
    // With Wi-Fi off no scan starts and no progress dialog opens, and the list keeps its no-Wi-Fi
    // placeholder.
    if (wifiManager.isWifiEnabled()) {
      //----Erase the current intems
      wifiSSIDs.clear();
      showProgressDialog(R.string.loading);
      //-----Start scanning
      wifiManager.startScan();
      // Set before any broadcast arrives; wifiConnect overwrites it on its next delivery.
      isConnected = true;
    }
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(wifiScanDone);
    unregisterReceiver(wifiConnect);
    super.onDestroy();
  }

  /**
   * FormActivity gets the row id under "id"; it is 0 when openForm(Uri) finds no id.
   */
  private void openForm(final int id) {
    Intent intent = new Intent(context, FormActivity.class);
    intent.putExtra("id", id);
    startActivityForResult(intent, NewAccessPointActivity.ACTIVITY_FORM);
  }

  /**
   * Takes the last run of digits from the Uri. The first test needs the string to end in a digit,
   * and the pattern needs a non-digit before the run. Example: ".../schema/42" gives 42; a null
   * Uri gives 0.
   */
  private void openForm(final Uri uri) {
    int id = 0;
    if (uri != null && uri.toString().matches(".*([0-9]+)")) {
      Pattern idPattern = Pattern.compile(".*[^0-9]([0-9]+)");
      Matcher matcher = idPattern.matcher(uri.toString());
      while (matcher.find()) {
        id = Integer.parseInt(matcher.group(1));
      }
    }
    openForm(id);
  }

  /**
   * Rebuilds the schema list from DataBase.getSchemaList. The map exists only to number repeated
   * SSIDs in cursor order: three rows named Cafe show as Cafe, Cafe (2), Cafe (3).
   */
  private void populateSchemaList() {
    boolean found = false;
    schemaList.removeAllViews();
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    Cursor cursor = DataBase.getSchemaList(context);
    Bundle map = new Bundle();
    if (cursor != null) {
      cursor.moveToFirst();
      // Ends after the last row is added, or at once when the cursor is empty (isAfterLast right
      // after moveToFirst).
      while (true) {
        if (!cursor.isAfterLast()) {
          found = true;
          LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.access_point, null);
          linearLayout.findViewById(R.id.details).setVisibility(View.GONE);
          int id = cursor.getInt(cursor.getColumnIndex("_id"));
          String name = cursor.getString(cursor.getColumnIndex("ssid"));
          String newName = name;
          int i = 1;
          while (map.containsKey(newName)) {
            i++;
            newName = name + " (" + i + ")";
          }
          map.putInt(newName, id);
          ((TextView)linearLayout.findViewById(R.id.name)).setText(newName);
          linearLayout.setTag(id);
          linearLayout.setOnClickListener(schemaClickListener);
          linearLayout.setOnLongClickListener(schemaLongClickListener);
          String mapping = cursor.getString(cursor.getColumnIndex("mapping"));
          // The share icon appears only for rows with a non-empty mapping that are DISCOVER rows
          // or have sid 0; a successful share sets source DOWNLOAD and the server sid, so the icon
          // is gone after a share that stores a nonzero sid.
          if ((cursor.getInt(cursor.getColumnIndex("source")) == Schema.DISCOVER || cursor.getInt(cursor.getColumnIndex("sid")) == 0) && (mapping != null && !mapping.equals(""))) {
            ImageView imageView = (ImageView)linearLayout.findViewById(R.id.logo);
            imageView.setVisibility(View.VISIBLE);
            imageView.setTag(id);
            imageView.setOnClickListener(shareSchemaClickListener);
          }
          schemaList.addView(linearLayout);
          if (cursor.isLast()) {
            break;
          }
          cursor.moveToNext();
        } else {
          break;
        }
      }
      cursor.close();
    }
    // Placeholder row when the cursor is null or has no rows.
    if (!found) {
      LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.access_point, null);
      ((TextView)linearLayout.findViewById(R.id.name)).setText(R.string.no_schema);
      linearLayout.findViewById(R.id.details).setVisibility(View.GONE);
      schemaList.addView(linearLayout);
    }
  }

  /**
   * One row per scanned open SSID. The icon comes from SSIDFile: a pending file shows the status
   * icon, which opens WiFiStatusActivity. Otherwise a plain file shows the layout's icon, which
   * starts the upload. The pending test runs first, so a pending file wins.
   */
  private void populateWiFiList() {
    SSIDFile ssidFile = new SSIDFile(context);
    ssidFileList = ssidFile.getList();
    wifiList.removeAllViews();
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (wifiSSIDs != null && wifiSSIDs.size() > 0) {
      for (int i = 0; i < wifiSSIDs.size(); i++) {
        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.access_point, null);
        linearLayout.findViewById(R.id.details).setVisibility(View.GONE);
        ((TextView)linearLayout.findViewById(R.id.name)).setText(wifiSSIDs.get(i));
        linearLayout.setTag(wifiSSIDs.get(i));
        linearLayout.setOnClickListener(wifiClickListener);
        ImageView imageView = (ImageView)linearLayout.findViewById(R.id.logo);
        SSIDFile wifiFile = new SSIDFile(context, wifiSSIDs.get(i));
        imageView.setVisibility(View.GONE);
        if (wifiFile.hasPendingFile()) {
          imageView.setVisibility(View.VISIBLE);
          imageView.setTag(wifiSSIDs.get(i));
          imageView.setImageResource(R.drawable.status);
          imageView.setOnClickListener(wifiStatusListener);
        } else if (wifiFile.hasFile()) {
          imageView.setVisibility(View.VISIBLE);
          imageView.setTag(wifiSSIDs.get(i));
          imageView.setOnClickListener(wifiUploadListener);
          if (ssidFileList != null) {
            // A visible SSID with its own upload icon leaves ssidFileList, so the request button
            // only offers files without an icon on screen.
            ssidFileList.remove(wifiSSIDs.get(i));
          }
        }
        wifiList.addView(linearLayout);
      }
    } else {
      // Shown when the scan gave no open network or Wi-Fi is off; the description text is HTML.
      LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.access_point, null);
      ((TextView)linearLayout.findViewById(R.id.name)).setText(R.string.no_wifi);
      linearLayout.findViewById(R.id.label).setVisibility(View.GONE);
      ((TextView)linearLayout.findViewById(R.id.ssid)).setText(Html.fromHtml(getString(R.string.no_wifi_description)));
      wifiList.addView(linearLayout);
    }
    // The button is hidden first, so it stays hidden when ssidFileList is null or empty.
    findViewById(R.id.request_button).setVisibility(View.GONE);
    if (ssidFileList != null && ssidFileList.size() > 0) {
      findViewById(R.id.request_button).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Lists every remaining SSID file; the index check guards against the list having changed since
   * the dialog was built.
   */
  private void requestSupport() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.request_ssid_support);
    String[] items = new String[ssidFileList.size()];
    for (int i = 0; i < ssidFileList.size(); i++) {
      items[i] = ssidFileList.get(i);
    }
    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        if (which < ssidFileList.size()) {
          wifiUpload(ssidFileList.get(which));
        }
      }
    });
    builder.show();
  }

  /**
   * Sends the row to the server in the background; the result redraws the schema list or shows an
   * error.
   */
  private void shareSchema(final int id) {
    showProgressDialog(R.string.loading);
    new ShareSchema().execute(id);
  }

  /**
   * The id is kept in schemaID because the Yes callback runs later.
   */
  private void shareSchema(final int id, final String name) {
    schemaID = id;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.share);
    LinearLayout layout = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_pre_configuration, null);
    TextView textView = (TextView)layout.findViewById(R.id.share);
    textView.setText(Html.fromHtml(getString(R.string.share_pre_configuration, name)));
    builder.setView(layout);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        shareSchema(schemaID);
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {/* empty */
      }
    });
    builder.show();
  }

  /**
   * Called when CreateSchema found rows for the SSID already. The discovered values wait in
   * schemaBundle. One update entry is built per existing row, using the same " (n)" suffix style
   * as the schema list, followed by a create entry. Example: two rows give update Cafe, update
   * Cafe (2), create.
   */
  private void showAskDialog(final String SSID, final int type, final String method, final String url, final String fields, final String mapping, final int source, final int sid) {
    schemaBundle = new Bundle();
    schemaBundle.putString("ssid", SSID);
    schemaBundle.putInt("type", type);
    schemaBundle.putString("method", method);
    schemaBundle.putString("url", url);
    schemaBundle.putString("fields", fields);
    schemaBundle.putString("mapping", mapping);
    schemaBundle.putInt("source", source);
    schemaBundle.putInt("sid", sid);
    Cursor cursor = DataBase.getSchemaList(context, SSID);
    schemaIDs = null;
    int i;
    if (cursor != null) {
      cursor.moveToFirst();
      // Sized by getCount and filled in cursor order, so index i of schemaIDs matches item i of
      // the dialog.
      schemaIDs = new int[cursor.getCount()];
      i = 0;
      while (true) {
        if (!cursor.isAfterLast()) {
          schemaIDs[i] = cursor.getInt(cursor.getColumnIndex("_id"));
          if (cursor.isLast()) {
            break;
          }
          cursor.moveToNext();
          i++;
        } else {
          break;
        }
      }
      cursor.close();
    }
    String[] items = new String[schemaIDs.length + 1];
    for (i = 0; i < schemaIDs.length; i++) {
      if (i == 0) {
        items[i] = getString(R.string.update_configuration, SSID);
      } else {
        items[i] = getString(R.string.update_configuration, SSID + " (" + (i + 1) + ")");
      }
    }
    // After the loop i equals schemaIDs.length, the last slot, which holds the create entry.
    items[i] = getString(R.string.create_configuration);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.select_action);
    builder.setItems(items, dialogSchemaClickListener);
    builder.show();
  }

  /**
   * One dialog for all errors; the code only picks the message text.
   */
  private void showErrorDialog(final int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.error);
    LinearLayout layout = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.error, null);
    TextView textView = (TextView)layout.findViewById(R.id.error);
    switch (id) {
      case DIALOG_TIMEOUT:
        textView.setText(R.string.error_timeout);
        break;
      case DIALOG_NOT_SUPPORTED:
        textView.setText(R.string.error_not_supported);
        break;
      case DIALOG_NO_WIFI:
        textView.setText(R.string.error_no_open_wifi);
        break;
      case DIALOG_NO_INTERNET:
        textView.setText(R.string.error_no_internet);
        break;
      case DIALOG_OLD:
        textView.setText(R.string.error_application_old);
        break;
      case DIALOG_NO_PRE_CONFIGURATION:
        textView.setText(R.string.error_no_pre_configuration);
        break;
      default:
        textView.setText(R.string.error_fail);
        break;
    }
    builder.setView(layout);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {/* empty */
      }
    });
    builder.show();
  }

  /**
   * Shows the switching message and starts SwitchWiFi, which decides how the schema is built.
   */
  private void switchToSSID(final String SSID) {
    showProgressDialog(getString(R.string.switching_to, SSID), 2);
    new SwitchWiFi().execute(SSID);
  }

  /**
   * The status screen gets the network name under "SSID".
   */
  private void wifiStatus(final String SSID) {
    Intent intent = new Intent(context, WiFiStatusActivity.class);
    intent.putExtra("SSID", SSID);
    startActivity(intent);
  }

  /**
   * Uploads for the SSID field, which wifiUpload(String) set before showing its confirm dialog.
   */
  private void wifiUpload() {
    showProgressDialog(R.string.uploading);
    new WifiUpload().execute(SSID);
  }

  /**
   * SSID is stored in the field so the Yes callback can reach wifiUpload().
   */
  private void wifiUpload(final String SSID) {
    this.SSID = SSID;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.submit);
    LinearLayout layout = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.submit_configuration, null);
    TextView textView = (TextView)layout.findViewById(R.id.submit);
    textView.setText(getString(R.string.submit_configuration, SSID));
    builder.setView(layout);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        wifiUpload();
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {/* empty */
      }
    });
    builder.show();
  }

  /**
   * With a URL parameter, fetches the page, follows meta refreshes and parses a single login form;
   * with no parameter, prepares a schema of type none. In both cases a new row is written only
   * when the SSID has none, otherwise STATUS_ASK hands the values to showAskDialog. The fields
   * carry these values from doInBackground to onPostExecute.
   */
  public class CreateSchema extends AsyncTask<String, Void, Integer> {
    private static final int STATUS_OK = 1;
    private static final int STATUS_TIMEOUT = 0;
    private static final int STATUS_NOT_SUPPORTED = 2;
    private static final int STATUS_FAIL = 3;
    private static final int STATUS_ASK = 4;
    private String action;
    private String fields;
    private String method;
    private String mapping;
    private String url;
    private URLLoader urlLoader;
    private int type;
    private int source;
    private Uri id;

    @Override
    protected Integer doInBackground(final String... params) {
      int status;
      if (params.length > 0) {
        type = Schema.TYPE_SIMPLE_FORM;
        source = Schema.DISCOVER;
        urlLoader = new URLLoader();
        url = params[0];
        String content = urlLoader.getURL(url);
        content = checkRedirect(urlLoader, content, 0, url);
        // A null page after redirect handling stays STATUS_TIMEOUT; a page that parses decides
        // between OK, ASK and NOT_SUPPORTED.
        status = STATUS_TIMEOUT;
        if (content != null) {
          if (parseContent(content)) {
            // Any row for this SSID means the user must choose; a null cursor counts as no rows.
            Cursor cursor = DataBase.getSchemaList(context, SSID);
            boolean noSSID = true;
            if (cursor != null) {
              cursor.moveToFirst();
              if (cursor.isAfterLast()) {
                noSSID = true;
              } else {
                noSSID = false;
              }
              cursor.close();
            }
            if (noSSID) {
              Schema schema = new Schema(context, 0);
              schema.setSSID(SSID);
              schema.setType(type);
              schema.setMethod(method);
              // The stored URL is the form action that parseContent resolved, not the fetched page
              // URL.
              schema.setUrl(action);
              schema.setFields(fields);
              schema.setMapping(mapping);
              schema.setSource(source);
              id = schema.create();
              status = STATUS_OK;
            } else {
              status = STATUS_ASK;
            }
          } else {
            status = STATUS_NOT_SUPPORTED;
          }
        }
      } else {
        // Fixed values for a network without a login form; mapping "0;" is the parameter count 0
        // followed by the separator, in the format parseContent builds.
        type = Schema.TYPE_NONE_FORM;
        source = Schema.DISCOVER;
        mapping = "0;";
        url = "none";
        action = url;
        fields = "none";
        method = "none";
        Cursor cursor = DataBase.getSchemaList(context, SSID);
        boolean noSSID = true;
        if (cursor != null) {
          cursor.moveToFirst();
          if (cursor.isAfterLast()) {
            noSSID = true;
          } else {
            noSSID = false;
          }
          cursor.close();
        }
        if (noSSID) {
          Schema schema = new Schema(context, 0);
          schema.setSSID(SSID);
          schema.setType(type);
          schema.setMethod(method);
          schema.setUrl(action);
          schema.setFields(fields);
          schema.setMapping(mapping);
          schema.setSource(source);
          id = schema.create();
          status = STATUS_OK;
        } else {
          status = STATUS_ASK;
        }
      }
      return status;
    }

    @Override
    protected void onPostExecute(final Integer result) {
      dismissProgressDialog();
      if (result == STATUS_OK) {
        openForm(id);
      } else if (result == STATUS_ASK) {
        // sid 0 is passed because the values were discovered on the device.
        showAskDialog(SSID, type, method, action, fields, mapping, source, 0);
      } else if (result == STATUS_NOT_SUPPORTED) {
        showErrorDialog(DIALOG_NOT_SUPPORTED);
      } else if (result == STATUS_TIMEOUT) {
        showErrorDialog(DIALOG_TIMEOUT);
      } else {
        showErrorDialog(DIALOG_FAIL);
      }
    }

    /**
     * Looks for a meta tag whose http-equiv is refresh (any case), takes the url from its content
     * attribute, resolves it against the previous URL, fetches it and checks again. The first such
     * tag with a content attribute decides. Calls with redirectCount 0 to 8 recurse; at 9 the
     * tenth fetch is returned unchecked. If the url cannot be found or resolved, the current page
     * is returned.
     */
    private String checkRedirect(final URLLoader urlLoader, final String content, final int redirectCount, final String previousUrl) {
      String newContent = content;
      if (newContent != null) {
        HTMLParser parser = new HTMLParser(content);
        String[] tags = parser.getEnclosedTags("meta");
        for (int i = 0; tags != null && i < tags.length; i++) {
          String attribute = parser.getAttribute("http-equiv", tags[i]);
          if (attribute != null && attribute.toLowerCase(Locale.US).equals("refresh")) {
            attribute = parser.getAttribute("content", tags[i]);
            if (attribute != null) {
              newContent = parser.getAttribute("url", attribute);
              newContent = formatUrl(newContent, previousUrl);
              if (newContent != null) {
                int count = redirectCount + 1;
                if (count < 10) {
                  return checkRedirect(urlLoader, urlLoader.getURL(newContent), count, newContent);
                }
                return urlLoader.getURL(newContent);
              }
              return content;
            }
          }
        }
      }
      return newContent;
    }

    public String formatUrl(String url, final String previousUrl) {
      String fullUrl = url;
      if (url != null && !url.matches("http.*")) {
        if (url.charAt(0) == '/') {
          Pattern pattern = Pattern.compile("(http|https)://[^/]+");
          Matcher matcher = pattern.matcher(previousUrl);
          if (matcher.find()) {
            fullUrl = matcher.group() + url;
          } else {
            fullUrl = null;
          }
        } else {
          Pattern pattern = Pattern.compile("(?<=[^/]/)[^/]*$");
          Matcher matcher = pattern.matcher(previousUrl);
          if (matcher.find()) {
            if (matcher.group().equals("")) {
              fullUrl = previousUrl + url;
            } else {
              fullUrl = previousUrl.substring(0, matcher.start()) + url;
            }
          } else {
            // An address with no path, such as "http://host"
            fullUrl = previousUrl + "/" + url;
          }
        }
      }
      return fullUrl;
    }

    /**
     * Accepts a page only when it has exactly one form and that form parses with at most one text
     * input, at most one password input and no input types besides submit, hidden, text and
     * password. The return value is true on acceptance. Example:
     * inputs hidden token=abc, text user, password pw, submit go=Login give fields
     * "token=abc&user=%id&pw=%pass&go=Login" and mapping "2;%id:text:%id;%pass:password:%pass".
     */
    private boolean parseContent(final String content) {
      boolean accepted = false;
      fields = "";
      mapping = "";
      HTMLParser parser = new HTMLParser(content);
      if (parser.parse() && parser.getFormCount() == 1) {
        HTMLParser.Form form = parser.getForm(0);
        method = form.getMethod();
        action = form.getAction();
        Pattern pattern = Pattern.compile("^(http|https)");
        // A missing action posts back to the page URL. A relative action starting with "/" gets
        // the base URL of the page in front, and other relative actions stay as written. The page
        // URL field gains a trailing slash first.
        if (action == null) {
          action = url;
        } else {
          Matcher matcher = pattern.matcher(action);
          if (!matcher.find()) {
            pattern = Pattern.compile("/$");
            if (!pattern.matcher(url).find()) {
              url += "/";
            }
            pattern = Pattern.compile("^/");
            if (pattern.matcher(action).find()) {
              action = parser.getBaseUrl(url) + action;
            }
          }
        }
        if (form.parse()) {
          int passwordCount = 0;
          int idCount = 0;
          int paramCount = 0;
          for (int i = 0; i < form.getInputCount(); i++) {
            HTMLParser.Input input = form.getInput(i);
            if (!fields.equals("")) {
              fields += "&";
            }
            // The separator goes in before an added text or password entry only.
            if (!mapping.equals("") && input.getType().toLowerCase(Locale.US).matches("text|password")) {
              mapping += ";";
            }
            if (input.getType().toLowerCase(Locale.US).equals("submit") || input.getType().toLowerCase(Locale.US).equals("hidden")) {
              fields += input.getName() + "=" + input.getValue();
            } else if (input.getType().toLowerCase(Locale.US).equals("text")) {
              fields += input.getName() + "=%id";
              mapping += "%id:text:%id";
              idCount++;
              paramCount++;
            } else if (input.getType().toLowerCase(Locale.US).equals("password")) {
              fields += input.getName() + "=%pass";
              mapping += "%pass:password:%pass";
              passwordCount++;
              paramCount++;
            } else {
              // Any other input type, such as a checkbox, raises passwordCount to 10 so the
              // passwordCount < 2 test below rejects the form.
              passwordCount = 10;
            }
          }
          // paramCount counts the text and password inputs and becomes the prefix of mapping.
          mapping = paramCount + ";" + mapping;
          if (passwordCount < 2 && idCount < 2) {
            accepted = true;
          }
        }
      }
      if (!accepted) {
        // Every rejected page reaches parser.save, whether the parse failed, the page had other
        // than one form, or the inputs failed the checks.
        parser.save(url, SSID, urlLoader);
      }
      return accepted;
    }
  }

  /**
   * Sends the SSID array to the server and applies the returned list by creating, updating,
   * deleting or merging schema rows, and clears the SSID files of every listed entry. The status
   * codes map to the dialogs in onPostExecute.
   */
  private class DownloadPreConfiguration extends AsyncTask<String, Void, Integer> {
    private static final int STATUS_NO_INTERNET = 1;
    private static final int STATUS_FAIL = 2;
    private static final int STATUS_NONE = 3;
    private static final int STATUS_OK = 4;
    private static final int STATUS_NO_WIFI = 5;
    private static final int STATUS_TIMEOUT = 6;
    private static final int STATUS_OLD = 7;

    @Override
    protected Integer doInBackground(final String... params) {
      int status = STATUS_FAIL;
      if (params.length > 0) {
        ConnectivityManager connectivityService = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityService.getActiveNetworkInfo();
        URLLoader urlLoader = new URLLoader();
        // Needs both an active connected network and a positive urlLoader.checkConnectivity();
        // otherwise STATUS_NO_INTERNET.
        if (networkInfo != null && networkInfo.isConnected() && urlLoader.checkConnectivity()) {
          Server server = new Server(context);
          String content = Server.getJSON(server.getPreConfiguration(params));
          if (content != null) {
            try {
              JSONObject object = new JSONObject(content);
              // A missing status or any value other than OLD or OK leaves STATUS_FAIL.
              if (object.has("status") && object.getString("status").equals("OLD")) {
                status = STATUS_OLD;
              } else if (object.has("status") && object.getString("status").equals("OK")) {
                int count = 0;
                if (object.has("list")) {
                  JSONArray array = object.getJSONArray("list");
                  // One Schema object serves every entry; each iteration sets SSID and sid before
                  // exists() is asked.
                  Schema schema = new Schema(context, 0);
                  for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    schema.setSSID(json.getString("SSID"));
                    schema.setSID(json.getInt("sid"));
                    int delete = 0;
                    if (json.has("delete")) {
                      delete = json.getInt("delete");
                    }
                    int mergeId = 0;
                    if (json.has("merge")) {
                      mergeId = json.getInt("merge");
                    }
                    // A new entry is created only when it has neither delete nor merge. An
                    // existing one is deleted on delete 1, merged on merge > 0, and updated
                    // otherwise. count grows for each existing entry, even when a merge finds no
                    // target. Example: new, existing with delete 1, and new with delete 1 give
                    // count 2.
                    if (!schema.exists()) {
                      if (delete == 0 && mergeId == 0) {
                        schema.setMethod(json.getString("method"));
                        schema.setFields(json.getString("fields"));
                        schema.setUrl(json.getString("url"));
                        schema.setType(json.getInt("type"));
                        schema.setMapping(json.getString("mapping"));
                        schema.setSource(Schema.DOWNLOAD);
                        schema.create();
                        count++;
                      }
                    } else {
                      schema.setMethod(json.getString("method"));
                      schema.setFields(json.getString("fields"));
                      schema.setUrl(json.getString("url"));
                      schema.setType(json.getInt("type"));
                      schema.setMapping(json.getString("mapping"));
                      schema.setSource(Schema.DOWNLOAD);
                      if (delete == 1) {
                        schema.delete();
                      } else if (mergeId > 0) {
                        int existingId = schema.getID(mergeId);
                        if (existingId > 0) {
                          // Move the access points of this schema to the merged one
                          ContentValues values = new ContentValues();
                          values.put("schema", existingId);
                          // Access points pointing at this schema are moved to the merge target
                          // before the row is deleted, so they are not left pointing at a deleted
                          // id.
                          getContentResolver().update(DataBase.WiFiTable.CONTENT_URI, values, "schema=?", new String[] { String.valueOf(schema.getID()) });
                          schema.delete();
                        }
                      } else {
                        schema.update();
                      }
                      count++;
                    }
                    // Runs for every listed entry, including skipped ones, so their upload and
                    // pending icons disappear.
                    SSIDFile ssidFile = new SSIDFile(context, json.getString("SSID"));
                    ssidFile.deleteFile();
                    ssidFile.deletePendingFile();
                  }
                }
                status = STATUS_OK;
                // An OK answer that changed nothing gives STATUS_NONE, which shows the no
                // pre-configuration message.
                if (count == 0) {
                  status = STATUS_NONE;
                }
              }
            } catch (JSONException e) {
              // A parse error leaves STATUS_FAIL, even when earlier entries of the list were
              // already written.
              Log.e("Fail to parse JSON string", e);
            }
          } else {
            status = STATUS_TIMEOUT;
          }
        } else {
          status = STATUS_NO_INTERNET;
        }
      } else {
        status = STATUS_NO_WIFI;
      }
      return status;
    }

    @Override
    protected void onPostExecute(final Integer result) {
      dismissProgressDialog();
      // Both lists are redrawn because schema rows changed and SSID files were removed.
      switch (result) {
        case STATUS_OK:
          populateSchemaList();
          populateWiFiList();
          break;
        case STATUS_NONE:
          showErrorDialog(DIALOG_NO_PRE_CONFIGURATION);
          break;
        case STATUS_OLD:
          showErrorDialog(DIALOG_OLD);
          break;
        case STATUS_NO_INTERNET:
          showErrorDialog(DIALOG_NO_INTERNET);
          break;
        case STATUS_NO_WIFI:
          showErrorDialog(DIALOG_NO_WIFI);
          break;
        case STATUS_TIMEOUT:
          showErrorDialog(DIALOG_TIMEOUT);
          break;
        default:
          showErrorDialog(DIALOG_FAIL);
          break;
      }
    }
  }

  /**
   * Sends one schema to the server. An OK reply with a sid stores that sid and source DOWNLOAD,
   * which hides the row's share icon; an OK reply without a sid stays STATUS_FAIL.
   */
  private class ShareSchema extends AsyncTask<Integer, Void, Integer> {
    private static final int STATUS_OK = 2;
    private static final int STATUS_FAIL = 1;
    private static final int STATUS_TIMEOUT = 3;
    private static final int STATUS_OLD = 4;

    @Override
    protected Integer doInBackground(final Integer... params) {
      int status = STATUS_FAIL;
      // params[0] is the id kept in schemaID by the share confirm dialog.
      Schema schema = new Schema(context, params[0]);
      Server server = new Server(context);
      String content = Server.getJSON(server.shareSchema(schema));
      if (content != null) {
        try {
          JSONObject object = new JSONObject(content);
          if (object.has("status") && object.getString("status").equals("OLD")) {
            status = STATUS_OLD;
          } else if (object.has("status") && object.getString("status").equals("OK")) {
            if (object.has("sid")) {
              schema.setSID(object.getInt("sid"));
              schema.setSource(Schema.DOWNLOAD);
              schema.update();
              status = STATUS_OK;
            }
          }
        } catch (JSONException e) {
          Log.e("Fail to parse JSON string", e);
        }
      } else {
        status = STATUS_TIMEOUT;
      }
      return status;
    }

    @Override
    protected void onPostExecute(final Integer result) {
      dismissProgressDialog();
      switch (result) {
        case STATUS_OK:
          populateSchemaList();
          break;
        case STATUS_OLD:
          showErrorDialog(DIALOG_OLD);
          break;
        case STATUS_TIMEOUT:
          showErrorDialog(DIALOG_TIMEOUT);
          break;
        default:
          showErrorDialog(DIALOG_FAIL);
          break;
      }
    }
  }

  /**
   * Joins the target network unless already on it, waits for wifiConnect to report it, then probes
   * connectivity. STATUS_FORM means the probe failed and the loader saw a new URL, kept in
   * urlConnect. STATUS_NO_FORM means internet works. STATUS_FAIL, also the result of a join
   * timeout, makes onPostExecute ask the user for the URL.
   */
  private class SwitchWiFi extends AsyncTask<String, Integer, Integer> {
    private static final int STATUS_FORM = 1;
    private static final int STATUS_FAIL = 0;
    private static final int STATUS_NO_FORM = 2;
    private String urlConnect;

    @Override
    protected Integer doInBackground(final String... params) {
      int status = STATUS_FAIL;
      // Progress steps are 0 here and 1 (STATUS_FORM) once the network is joined; onProgressUpdate
      // passes them to updateProgressDialog.
      publishProgress(STATUS_FAIL);
      WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
      WifiInfo info = wifiManager.getConnectionInfo();
      // Written on the background thread; onPostExecute and CreateSchema read the field
      // afterwards.
      SSID = params[0];
      // The current SSID is compared without quotes; a null connection or SSID also counts as not
      // on the network.
      if (info == null || info.getSSID() == null || !Utilities.removeQuotes(info.getSSID()).equals(SSID)) {
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        boolean found = false;
        // Each saved configuration whose quoted SSID matches is enabled in turn; enableNetwork
        // with true disables the other networks.
        for (int i = 0; i < wifiConfigurations.size(); i++) {
          WifiConfiguration wifiConfiguration = wifiConfigurations.get(i);
          // ----- Existing configuration for this SSID
          if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals("\"" + SSID + "\"")) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(wifiConfiguration.networkId, true);
            wifiManager.reconnect();
            found = true;
          }
        }
        // With no saved configuration an open one (KeyMgmt NONE) is added; a negative network id
        // skips connecting, and the wait loop below then runs out.
        if (!found) {
          WifiConfiguration wifiConfiguration = new WifiConfiguration();
          wifiConfiguration.SSID = "\"" + SSID + "\"";
          wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
          int networkId = wifiManager.addNetwork(wifiConfiguration);
          if (networkId >= 0) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
          }
        }
        boolean notConnected = true;
        int loop = 0;
        // Sleeps one second and then checks; loop reaches 10 after eleven checks, so the wait
        // lasts about 11 seconds at most. Once connected, notConnected ends the loop at the next
        // test.
        while (notConnected) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            Log.e("NewAccessPointActivity[SwitchWiFi], interrupt", e);
          }
          if (isConnected && currentSSID != null && currentSSID.equals(SSID)) {
            notConnected = false;
          }
          if (loop == 10) {
            break;
          }
          loop++;
        }
        // No connection to the target in time gives STATUS_FAIL.
        if (notConnected) {
          return status;
        }
      }
      publishProgress(STATUS_FORM);
      URLLoader urlLoader = new URLLoader();
      urlConnect = null;
      if (!urlLoader.checkConnectivity()) {
        if (urlLoader.isNewUrl()) {
          status = STATUS_FORM;
          urlConnect = urlLoader.getRedirectURL().split(Pattern.quote("?"))[0];
        }
      } else {
        status = STATUS_NO_FORM;
      }
      return status;
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
      updateProgressDialog(R.string.discovering, progress[0]);
    }

    @Override
    protected void onPostExecute(final Integer result) {
      dismissProgressDialog();
      switch (result) {
        case STATUS_FORM:
          showProgressDialog(R.string.loading);
          // The portal URL goes to CreateSchema, which fetches and parses the login page.
          new CreateSchema().execute(urlConnect);
          break;
        case STATUS_NO_FORM:
          noForm();
          break;
        default:
          // Both a join timeout and a failed probe without a new URL lead here, to the manual URL
          // prompt.
          createNewSchema(SSID);
          break;
      }
    }
  }

  /**
   * Uploads the saved file of one SSID. An OK reply swaps the plain file for a pending file with
   * the returned id, which turns the row's icon into the status icon. An OK reply without "id"
   * throws, is caught and leaves STATUS_FAIL.
   */
  private class WifiUpload extends AsyncTask<String, Void, Integer> {
    private static final int STATUS_FAIL = 1;
    private static final int STATUS_OK = 2;
    private static final int STATUS_TIMEOUT = 3;
    private static final int STATUS_OLD = 4;

    @Override
    protected Integer doInBackground(final String... params) {
      int status = STATUS_FAIL;
      Server server = new Server(context);
      SSIDFile ssidFile = new SSIDFile(context, params[0]);
      String content = Server.getJSON(server.wifiUpload(params[0], ssidFile));
      if (content != null) {
        try {
          JSONObject object = new JSONObject(content);
          if (object.has("status") && object.getString("status").equals("OLD")) {
            status = STATUS_OLD;
          } else if (object.has("status") && object.getString("status").equals("OK")) {
            int id = object.getInt("id");
            ssidFile.createPendingFile(id);
            ssidFile.deleteFile();
            status = STATUS_OK;
          }
        } catch (JSONException e) {
          Log.e("Fail to parse JSON string", e);
        }
      } else {
        status = STATUS_TIMEOUT;
      }
      return status;
    }

    @Override
    protected void onPostExecute(final Integer result) {
      dismissProgressDialog();
      switch (result) {
        case STATUS_OK:
          // The redraw updates the icons and hides the request button once no files remain.
          populateWiFiList();
          break;
        case STATUS_OLD:
          showErrorDialog(DIALOG_OLD);
          break;
        case STATUS_TIMEOUT:
          showErrorDialog(DIALOG_TIMEOUT);
          break;
        default:
          showErrorDialog(DIALOG_FAIL);
          break;
      }
    }
  }
}
