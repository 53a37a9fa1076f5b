/*
 * Represents one stored login scheme for a network, loaded by id from the SchemaTable content
 * provider when constructed and written back with create or update. Its fields string is an
 * encoded "k=v&k2=v2" list in which the placeholders %id and %pass stand for the user's login and
 * password. parseMapping turns a stored mapping, or one derived from fields, into form entries,
 * and it must run before getFormItem because it fills mappings. Each FormItem builds Android input
 * views and later reads their values back. connect picks a form class by type and hands it the
 * filled-in values.
 */
package com.dalnovik.wifiautoconnect;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.regex.Pattern;

public class Schema {
	
	/**
	 * One mapping entry "<id>:<type>:<hint>". The caller asks for views with i from 0 to
	 * getCount()-1, and values are found again through the view id index + 100, so items sharing a
	 * parent need distinct indexes.
	 */
	public class FormItem {
		
		private String id;
		private int index;
		private String type;
		private boolean hasNext;
		private String hint;
		private OnClickListener showPassword;
		private CheckBox checkBox;
		
		/**
		 * Splitting with -1 keeps empty parts; any count other than three leaves type null, so
		 * getCount gives 0 and getView gives null. "%pass:password:%pass" yields id "%pass", type
		 * password, hint "%pass".
		 */
		public FormItem(String form, int index, boolean hasNext) {
			this.index = index;
			this.hasNext = hasNext;
			showPassword = null;
			String[] fields = form.split(Pattern.quote(Schema.MAPPING_SUB_SEPARATOR), -1);
			id = null;
			type = null;
			hint = null;
			checkBox = null;
			if (fields.length == 3) {
				id = fields[0];
				type = fields[1];
				hint = fields[2];
			} 
		}
		
		/**
		 * Password entries take two views, the field and its show-password box; unknown types take
		 * none.
		 */
		public int getCount() {
			int count = 0;
			if (type != null) {
				if ((type.equals(Schema.MAPPING_TEXT)) || (type.equals(Schema.MAPPING_CHECKBOX))) {
					count = 1;
				} else if (type.equals(Schema.MAPPING_PASSWORD)) {
					count = 2;
				}
			}
			return count;
		}

		/**
		 * Yields "<id>=<value>" with the value encoded, e.g. "remember=1" or "%pass=a%26b" for "a&b".
		 * An unrecognised type still gives "<id>=". The views must already have been built by getView
		 * under this parent.
		 */
		public String getValue(View parent) {
			String value;
			if (type == null) {
				value = "";
			} else {
				value = "";
				if (type.equals(Schema.MAPPING_TEXT)) {
					value = getTextValue(parent);
				} else if (type.equals(Schema.MAPPING_PASSWORD)) {
					value = getPasswordValue(parent);
				} else if (type.equals(Schema.MAPPING_CHECKBOX)) {
					value = getCheckBoxValue(parent);
				}
				// Encoding escapes "&" and "=", so the value cannot break the surrounding
				// "k=v&..." list.
				value = id + "=" + Uri.encode(value);
			}
			return value;
		}
		
		/**
		 * Returns null when i is past this item's views or the type is unknown.
		 */
		public View getView(Activity activity, int i, Bundle defaultAuth) {
			View view = null;
			if (type != null) {
				if (type.equals(Schema.MAPPING_TEXT)) {
					view = getTextItem(activity, i, defaultAuth);
				} else if (type.equals(Schema.MAPPING_PASSWORD)) {
					view = getPasswordItem(activity, i, defaultAuth);
				} else if (type.equals(Schema.MAPPING_CHECKBOX)) {
					view = getCheckBoxItem(activity, i, defaultAuth);
				}
			}
			return view;
		}

		/**
		 * Takes effect only if set before getView builds the show-password box (i == 1), since the
		 * listener is attached there.
		 */
		public void setOnPasswordShowListener(OnClickListener listener) {
			showPassword = listener;
		}

		// Input views get the id index + 100, the show-password box index + 1000
		private View getCheckBoxItem(Activity activity, int i, Bundle defaultAuth) {
			CheckBox view = null;
			if (i == 0) {
				view = new CheckBox(activity);
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				view.setText(hint);
				view.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
				view.setId(index + 100);
				if (hasNext) {
					// index + 101 is the next item's input field (its index + 100); the last item
					// sends focus to the OK button instead.
					view.setNextFocusDownId(index + 101);
					view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				} else {
					view.setNextFocusDownId(R.id.ok_button);
					view.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
			}
			return view;
		}

		private String getCheckBoxValue(View parent) {
			// Relies on getView having built this box under the same parent; otherwise
			// findViewById finds nothing.
			CheckBox box = (CheckBox) parent.findViewById(index + 100);
			return (box.isChecked()) ? "1" : "0";
		}

		@SuppressWarnings("deprecation")
		private View getPasswordItem(Activity activity, int i, Bundle defaultAuth) {
			View view = null;
			// i == 0 builds the masked field, i == 1 the show-password box.
			if ((i >= 0) && (i <= 1)) {
				if (i == 0) {
					EditText edit = new EditText(activity);
					view = edit;
					edit.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					// The placeholder hints are shown as localized labels instead of the raw "%id"
					// or "%pass".
					if (hint.equals("%id")) {
						edit.setHint(R.string.login);
					} else if (hint.equals("%pass")) {
						edit.setHint(R.string.password);
					} else {
						edit.setHint(hint);
					}
					if (defaultAuth != null) {
						// Prefills with the saved value for this id, decoded.
						edit.setText(Schema.getField(id, defaultAuth.getString("fields")));
					}
					edit.setLines(1);
					edit.setId(index + 100);
					edit.setSingleLine();
					// Masking comes from this transformation, not from the raw input type set
					// below.
					edit.setTransformationMethod(new PasswordTransformationMethod());
					if (hasNext) {
						edit.setNextFocusDownId(index + 101);
						edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					} else {
						edit.setNextFocusDownId(R.id.ok_button);
						edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
					}
					edit.setRawInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					edit.addTextChangedListener(new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {
							// Clearing the field re-enables the show-password box, which starts
							// disabled when the field was prefilled, so a saved password cannot be
							// revealed until it is erased.
							if ((s.length() == 0) && (checkBox != null)) {
								checkBox.setEnabled(true);
							}
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
					});
				} else {
					checkBox = new CheckBox(activity);
					view = checkBox;
					checkBox.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					checkBox.setText(R.string.show_password);
					checkBox.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
					// The tag holds the id of the matching password field.
					checkBox.setTag(index + 100);
					checkBox.setId(index + 1000);
					if (showPassword != null) {
						checkBox.setOnClickListener(showPassword);
					}
					if (defaultAuth != null) {
						checkBox.setEnabled(false);
					}
				}
			}
			return view;
		}

		private String getPasswordValue(View parent) {
			EditText text = (EditText) parent.findViewById(index + 100);
			return text.getText().toString();
		}
		
		private View getTextItem(Activity activity, int i, Bundle defaultAuth) {
			EditText view = null;
			if (i == 0) {
				view = new EditText(activity);
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				if (hint.equals("%id")) {
					view.setHint(R.string.login);
				} else if (hint.equals("%pass")) {
					view.setHint(R.string.password);
				} else {
					view.setHint(hint);
				}
				if (defaultAuth != null) {
					view.setText(Schema.getField(id, defaultAuth.getString("fields")));
				}
				view.setSingleLine();
				// Keeps the text on one visible line, unlike the masking used for passwords.
				view.setTransformationMethod(new SingleLineTransformationMethod());
				view.setId(index + 100);
				view.setRawInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				if (hasNext) {
					view.setNextFocusDownId(index + 101);
					view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				} else {
					view.setNextFocusDownId(R.id.ok_button);
					view.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
			}
			return view;
		}

		private String getTextValue(View parent) {
			EditText text = (EditText) parent.findViewById(index + 100);
			return text.getText().toString();
		}
		
	}

	public static final String FIELDS_SEPARATOR = "&";
	public static final String LOGIN = "%id";
	public static final String MAPPING_CHECKBOX = "checkbox";
	public static final String MAPPING_PASSWORD = "password";
	public static final String MAPPING_SEPARATOR = ";";
	public static final String MAPPING_SUB_SEPARATOR = ":";
	public static final String MAPPING_TEXT = "text";
	public static final int DISCOVER = 0;
	public static final int DOWNLOAD = 1;
	public static final String PASSWORD = "%pass";
	/**
	 * The form types select which form class connect builds.
	 */
	public static final int TYPE_SIMPLE_FORM = 0;
	
	public static final int TYPE_NONE_FORM = 1;

	public static final int TYPE_URL_FORM = 2;

	private String SSID;
	private int id;
	private String fields;
	private String url;
	private String method;
	private int type;
	private int source;
	private String mapping;
	private int sid;
	private Context context;
	/**
	 * Filled by parseMapping: element 0 is the item count, the rest are "<id>:<type>:<hint>"
	 * entries.
	 */
	private String[] mappings;

	public Schema(Context context, int id) {
		this.context = context;
		this.id = id;
		init();
	}

	/**
	 * Splits "k=v&k2=v2" into a bundle of decoded values. Pairs without exactly one "=" are dropped,
	 * "k=" keeps an empty value, and a repeated key keeps its last value.
	 */
	public boolean connect(String fields, boolean notify) {
		Bundle bundle = new Bundle();
		// Without -1, trailing empty pairs from "a=1&" are dropped before parsing.
		String[] list = fields.split(Pattern.quote(FIELDS_SEPARATOR));
		for (int i = 0; i < list.length; i++) {
			String[] pair = list[i].split(Pattern.quote("="), -1);
			if (pair.length == 2) {
				bundle.putString(pair[0], Uri.decode(pair[1]));
			}
		}
		return connect(bundle, notify);
	}

	public boolean connect(Bundle fields, boolean notify) {
		ConnectForm form = null;
		switch (type) {
		// Unknown types fall back to the base ConnectForm, so form is never null below.
		case TYPE_NONE_FORM:
			default:
				form = new ConnectForm(this);
				break;
		case TYPE_SIMPLE_FORM:
			form = new SimpleForm(this);
			break;
		case TYPE_URL_FORM:
			form = new UrlForm(this);
			break;
		}
		form.setFilledFields(fields);
		return form.connect(notify);
	}
	
	/**
	 * Inserts a new row; the id field is not updated from the returned Uri.
	 */
	public Uri create() {
		ContentValues values = new ContentValues();
		values.put("ssid", SSID);
		values.put("fields", fields);
		values.put("url", url);
		values.put("method", method);
		values.put("mapping", mapping);
		values.put("type", type);
		values.put("source", source);
		values.put("sid", sid);
		return context.getContentResolver().insert(DataBase.SchemaTable.CONTENT_URI, values);
	}

	public void delete() {
		context.getContentResolver().delete(
				ContentUris
						.withAppendedId(DataBase.SchemaTable.CONTENT_ID_URI_BASE,
								id), null, null);
	}
	
	/**
	 * Matches on SSID and sid together, and on a hit adopts that row's id so a later update or
	 * delete targets it.
	 */
	public boolean exists() {
		Cursor cursor = context.getContentResolver().query(
				DataBase.SchemaTable.CONTENT_URI,
				new String[] {"_id"},
				"ssid=? AND sid=?",
				new String[] { SSID, String.valueOf(sid)}, null);
		boolean result = false;
		if (cursor != null) {
			cursor.moveToFirst();
			result = !(cursor.isAfterLast());
			if (result) {
				id = cursor.getInt(cursor
						.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return result;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The last matching pair wins, decoded. Returns null when the field is absent and "" for
	 * "field=". fields must not be null.
	 */
	public static String getField(String field, String fields) {
		String result = null;
		String[] list = fields.split(Pattern.quote(FIELDS_SEPARATOR));
		for (int i = 0; i < list.length; i++) {
			String[] pair = list[i].split(Pattern.quote("="), -1);
			if ((pair.length > 1) && (pair[0].equals(field))) {
				result = Uri.decode(pair[1]);
			}
		}
		return result;
	}

	public String getFields() {
		return fields;
	}

	/**
	 * mappings[0] is the count, so item i reads mappings[i + 1]. With ["2","a","b"], i = 0 gives
	 * "a" with hasNext true, i = 1 gives "b" with hasNext false, and i = 2 gives null.
	 */
	public FormItem getFormItem(int i) {
		FormItem item = null;
		if (i < (mappings.length - 1)) {
			item = new FormItem(mappings[i + 1], i, (i < (mappings.length - 2)));
		}
		return item;
	}

	public int getID() {
		return id;
	}
	
	/**
	 * Returns the first row id stored for that sid, or 0 if none, without changing this object's
	 * id.
	 */
	public int getID(int sid) {
		Cursor cursor = context.getContentResolver().query(
				DataBase.SchemaTable.CONTENT_URI,
				new String[] {"_id"},
				"sid=?",
				new String[] { String.valueOf(sid)}, null);
		int result = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				result = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return result;
	}

	public String getMapping() {
		return mapping;
	}

	public String getMethod() {
		return method;
	}

	public int getSID() {
		return sid;
	}

	public int getSource() {
		return source;
	}

	public String getSSID() {
		return SSID;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public boolean hasLogin() {
		// A substring test: "%id" anywhere in fields counts, including inside a key.
		return (fields != null) ? fields.matches(".*" + Pattern.quote(LOGIN)
				+ ".*") : false;
	}

	public boolean hasMethod() {
		// The literal "none" counts as no method, like null.
		return ((method != null) && (!method.equals("none")));
	}

	public boolean hasPassword() {
		return (fields != null) ? fields.matches(".*" + Pattern.quote(PASSWORD)
				+ ".*") : false;
	}

	public boolean hasUrl() {
		return ((url != null) && (!url.equals("none")));
	}

	// Mapping format: "<count>;<id>:<type>:<hint>;..."
	public int parseMapping() {
		// With no stored mapping, one is derived from fields. Each pair containing %id becomes a
		// text item, each containing %pass a password item, and a pair containing both counts
		// once, as login. "u=%id&p=%pass&x=1" gives "2;%id:text:%id;%pass:password:%pass".
		if ((mapping == null) || (mapping.equals(""))) {
			String[] list = fields.split(Pattern.quote(FIELDS_SEPARATOR));
			int count = 0;
			mapping = "";
			for (int i = 0; i < list.length; i++) {
				if ((list[i].matches(".*" + Pattern.quote(LOGIN) + ".*"))
						|| (list[i].matches(".*" + Pattern.quote(PASSWORD)
								+ ".*"))) {
					if (!(mapping.equals(""))) {
						mapping += MAPPING_SEPARATOR;
					}
					if (list[i].matches(".*" + Pattern.quote(LOGIN) + ".*")) {
						mapping += LOGIN + MAPPING_SUB_SEPARATOR
								+ MAPPING_TEXT + MAPPING_SUB_SEPARATOR + LOGIN;
					} else {
						mapping += PASSWORD + MAPPING_SUB_SEPARATOR
								+ MAPPING_PASSWORD + MAPPING_SUB_SEPARATOR
								+ PASSWORD;
					}
					count++;
				}
			}
			mapping = "" + count + MAPPING_SEPARATOR + mapping;
			// Persists the derived mapping so it is not rebuilt next time.
			update();
		}
		if (mapping.equals("none")) {
			// "none" becomes "0;", which splits to ["0"], so the count is 0 and getFormItem
			// returns null for every i.
			mapping = 0 + MAPPING_SEPARATOR;
			update();
		}
		mappings = mapping.split(Pattern.quote(MAPPING_SEPARATOR));
		// A non-numeric first element throws NumberFormatException.
		return Integer.valueOf(mappings[0]);
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setSID(int sid) {
		this.sid = sid;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public void setSSID(String SSID) {
		this.SSID = SSID;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Rewrites every column of the row named by id, which must already exist (see create and
	 * exists).
	 */
	public void update() {
		ContentValues values = new ContentValues();
		values.put("ssid", SSID);
		values.put("fields", fields);
		values.put("url", url);
		values.put("method", method);
		values.put("mapping", mapping);
		values.put("type", type);
		values.put("source", source);
		values.put("sid", sid);
		context.getContentResolver().update(
				ContentUris
						.withAppendedId(DataBase.SchemaTable.CONTENT_ID_URI_BASE,
								id), values, null, null);
	}

	/**
	 * If no row matches, fields, SSID and the rest stay null, sid is reset to 0, and type keeps
	 * its default 0, which is TYPE_SIMPLE_FORM.
	 */
	private void init() {
		Cursor cursor = DataBase.getSchema(context, id);
		sid = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				fields = cursor.getString(cursor
						.getColumnIndex("fields"));
				SSID = cursor.getString(cursor
						.getColumnIndex("ssid"));
				url = cursor.getString(cursor
						.getColumnIndex("url"));
				method = cursor.getString(cursor
						.getColumnIndex("method"));
				type = cursor.getInt(cursor
						.getColumnIndex("type"));
				source = cursor.getInt(cursor
						.getColumnIndex("source"));
				mapping = cursor.getString(cursor
						.getColumnIndex("mapping"));
				sid = cursor.getInt(cursor
						.getColumnIndex("sid"));
			}
			cursor.close();
		}
	}

}
