/*
 * Keeps per-network marker files in the app's private files directory, named from the network name
 * and the app_version string. "<SSID>.<version>.log" marks a known network, and
 * "<SSID>.pending.<version>.log" holds a pending id. createPendingFile writes that id and
 * getPendingID reads it back, while the has and delete methods test or remove either file by
 * rebuilding its name. getList returns the marked networks for the current version and, as a side
 * effect, prunes files that do not belong to it.
 */
package com.dalnovik.wifiautoconnect;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SSIDFile {

	private String SSID;
	private Context context;

	public SSIDFile(Context context, String SSID) {
		this.context = context;
		this.SSID = SSID;
	}

	public SSIDFile(Context context) {
		this.context = context;
		SSID = null;
	}

	public void createPendingFile(int id) {
		File file = getPendingFile();
		if (file != null) {
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				// Overwrites any earlier content with the single line "ID:<id>", the format
				// getPendingID parses.
				outputStream.write(("ID:" + id).getBytes());
			} catch (FileNotFoundException e) {
				Log.e("Fail to create log", e);
			} catch (IOException e) {
				Log.e("Fail to write log", e);
			}
		}
	}

	public void deleteFile() {
		File file = getFile();
		if (file != null) {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public void deletePendingFile() {
		File file = getPendingFile();
		if (file != null) {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * With SSID "Home" and version "2" this names "Home.2.log"; the file itself may not exist.
	 */
	public File getFile() {
		return new File(context.getFilesDir(), SSID + "."
				+ context.getString(R.string.app_version) + ".log");
	}

	public List<String> getList() {
		List<String> result = new ArrayList<String>();
		File dir = new File(context.getFilesDir().getAbsolutePath());
		File[] files = dir.listFiles();
		String version = context.getString(R.string.app_version);

		// With version "2": "Home.2.log" is listed as "Home", "Home.pending.2.log" is kept but not
		// listed, and "Home.1.log" or "Home.pending.1.log" is deleted.
		for (int i = 0; i < files.length; i++) {
			String filename = files[i].getName();
			if ((filename.matches(".*\\.pending\\." + Pattern.quote(version)
					+ "\\.log") == false)
					&& filename.matches(".*\\." + Pattern.quote(version)
							+ "\\.log")) {
				result.add(filename.replace("." + version + ".log", ""));
			} else {
				// Files of other versions are removed, except the log file and pending files
				if ((!filename.equals("logfile.log"))
						&& (!filename.matches(".*\\.pending\\."
								+ Pattern.quote(version) + "\\.log"))) {
					files[i].delete();
				}
			}
		}
		return result;
	}

	/**
	 * Returns 0 when the file is absent or its first line cannot be parsed, so a stored id of 0
	 * looks the same as none.
	 */
	public int getPendingID() {
		int result = 0;
		File file = getPendingFile();
		if ((file != null) && (file.exists())) {
			try (FileInputStream inputStream = new FileInputStream(file)) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuilder out = new StringBuilder();
				String line;
				// Every line is read, but only the first one is used below.
				while ((line = reader.readLine()) != null) {
					out.append(line).append("\n");
				}
				String content = out.toString();
				// The first line must be "<text>:<int>"; "ID:42" gives 42. A missing colon or a
				// non-numeric value is a failed read.
				result = Integer.valueOf(content.split(Pattern.quote("\n"))[0]
						.split(Pattern.quote(":"), -1)[1]);
			} catch (FileNotFoundException e) {
				Log.e("File not found", e);
			} catch (IOException e) {
				Log.e("Fail to handle file", e);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				Log.e("Fail to read the pending id", e);
			}
		}
		return result;
	}

	public boolean hasFile() {
		File file = getFile();
		return ((file != null) && (file.exists()));
	}

	public boolean hasPendingFile() {
		File file = getPendingFile();
		return ((file != null) && (file.exists()));
	}

	private File getPendingFile() {
		return new File(context.getFilesDir(), SSID + ".pending."
				+ context.getString(R.string.app_version) + ".log");
	}

}
