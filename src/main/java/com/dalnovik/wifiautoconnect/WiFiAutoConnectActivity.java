/*
 * Shows the saved access points as one tapped-and-long-pressed row each, built from the DataBase
 * WiFi list into a vertical layout, with a placeholder when there are none. Each row carries its
 * table `_id` as its view tag. A tap opens FormActivity with that id, a long press opens a
 * confirmation dialog that deletes the row through the content resolver, and the add button opens
 * NewAccessPointActivity. When either launched activity returns, the list is rebuilt from the
 * database. The static getLogin pulls the login value out of a stored fields string and is also
 * used by WifiConnectReceiver for its notification.
 */
package com.dalnovik.wifiautoconnect;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

public class WiFiAutoConnectActivity extends CommonActivity {
	
	/**
	 * Request codes for the two launched activities; onActivityResult handles both the same way.
	 */
	private static final int ACTIVITY_NEW_ACCESS_POINT = 1;
	private static final int ACTIVITY_UPDATE_ACCESS_POINT = ACTIVITY_NEW_ACCESS_POINT + 1;
	private LinearLayout listLayout;
	/**
	 * Id of the row chosen for deletion, kept in a field so the dialog's positive-button callback
	 * can read it after deleteAccessPoint has returned.
	 */
	private int wifiID;
		
	View.OnClickListener addAccessPointListener = new View.OnClickListener() {
		public void onClick(View v) {
			addAccessPoint();
		}
	};
	
	/**
	 * Rebuilds the dialog arguments from the row's own views: the tag holds the `_id` set in
	 * populateList, and the login is passed as null when the row's logins group is GONE, which
	 * makes the dialog hide its login lines.
	 */
	View.OnLongClickListener deleteAccessPointListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			deleteAccessPoint(Integer.parseInt(v.getTag().toString()), ((TextView) v.findViewById(R.id.name)).getText().toString(), ((TextView) v.findViewById(R.id.ssid)).getText().toString(), (v.findViewById(R.id.logins).getVisibility() == View.GONE ? null : ((TextView) v.findViewById(R.id.login)).getText().toString()));
			return true;
		}
	};
	
	View.OnClickListener updateAccessPointListener = new View.OnClickListener() {
		public void onClick(View v) {
			updateAccessPoint(Integer.parseInt(v.getTag().toString()));
		}
	};
	
	@Override
	public void initUI() {
		listLayout = (LinearLayout) findViewById(R.id.list);
		final Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(addAccessPointListener);
		populateList();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so the list is reloaded even when the launched activity
		// was cancelled.
		switch(requestCode) {
		case ACTIVITY_NEW_ACCESS_POINT:
		case ACTIVITY_UPDATE_ACCESS_POINT:
			populateList();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
	
	// Returns the decoded value of the "%id" entry in an "&"-separated list of "key=value" fields
	public static String getLogin(String fields) {
		// Returns null for null input, for "none", or when no item has the key "%id"; if the key
		// appears more than once, the last one wins. Example: "user=x&%id=jo%20e" splits into
		// "user=x" and "%id=jo%20e", and the second yields "jo e" after Uri.decode.
		String login = null;
		if (fields == null || fields.equals("none"))
			return login;
		String item [] = fields.split(Pattern.quote("&"));
		for (int i=0;i<item.length;i++) {
			// The limit of -1 keeps a trailing empty value. So "%id=" splits into ["%id", ""] and
			// yields "", where a plain split would leave no pair[1].
			String pair [] = item[i].split(Pattern.quote("="), -1);
			if (pair[0].equals("%id"))
				login = Uri.decode(pair[1]);
		}
		return login;
	}
	
	private void addAccessPoint() {
		final Intent intent = new Intent(context, NewAccessPointActivity.class);
		startActivityForResult(intent, ACTIVITY_NEW_ACCESS_POINT);
	}
	
	private void deleteAccessPoint(int id, String name, String SSID, String login) {
		wifiID = id;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.delete_configuration, null);
		((TextView) layout.findViewById(R.id.name)).setText(name);
		((TextView) layout.findViewById(R.id.ssid)).setText(SSID);
		// A null login hides both the label and the value instead of showing an empty field.
		if (login == null) {
			layout.findViewById(R.id.login_label).setVisibility(View.GONE);
			layout.findViewById(R.id.login).setVisibility(View.GONE);
		}
		else
			((TextView) layout.findViewById(R.id.login)).setText(login);
		builder.setView(layout);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final ContentResolver cr = getContentResolver();
				// Deletes the single row whose id is appended to the base URI, then rebuilds the
				// list so the removed row disappears.
				cr.delete(ContentUris.withAppendedId(DataBase.WiFiTable.CONTENT_ID_URI_BASE, wifiID), null, null);
				populateList();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
	    });
	    builder.show();
	}
	
	private void populateList() {
		// Clearing first keeps repeated calls, such as after each activity result, from
		// duplicating rows.
		listLayout.removeAllViews();
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		boolean found = false;
		final Cursor cursor = DataBase.getWiFiList(context);
		if (cursor != null) {
			cursor.moveToFirst();
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
			// and found stays false. Otherwise the isLast check ends the loop on the final row
			// before moveToNext.
			while(cursor.isAfterLast() == false) {
				found = true;
				final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.access_point, null);
				((TextView) view.findViewById(R.id.name)).setText(cursor.getString(cursor.getColumnIndex("name")));
				((TextView) view.findViewById(R.id.ssid)).setText(cursor.getString(cursor.getColumnIndex("ssid")));
				final String fields = cursor.getString(cursor.getColumnIndex("fields"));
				final String login = getLogin(fields);
				if (login != null) {
					((TextView) view.findViewById(R.id.login)).setText(login);
					view.findViewById(R.id.logins).setVisibility(View.VISIBLE);
				} else
					view.findViewById(R.id.logins).setVisibility(View.GONE);
				// The id is stored as an Integer and read back by the listeners through toString
				// and parseInt.
				view.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
				view.setOnClickListener(updateAccessPointListener);
				view.setOnLongClickListener(deleteAccessPointListener);
				listLayout.addView(view);
				if (cursor.isLast())
					break;
				cursor.moveToNext();
			}
			cursor.close();
		}
		// Also shown when the cursor is null, since found is only set inside the loop.
		if (!found) {
			final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.no_access_point, null);
			final TextView description = (TextView) view.findViewById(R.id.description);
			// The add button's label is formatted into the description string, and the result is
			// rendered as HTML.
			description.setText(Html.fromHtml(getString(R.string.no_ap_description, getString(R.string.add_new_access_point))));
			listLayout.addView(view);
		}
	}
	
	private void updateAccessPoint(int id) {
		final Intent intent = new Intent(context, FormActivity.class);
		intent.putExtra("wifiID", id);
		startActivityForResult(intent, ACTIVITY_UPDATE_ACCESS_POINT);
	}	
}
