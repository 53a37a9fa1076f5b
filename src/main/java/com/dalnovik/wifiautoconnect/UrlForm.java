/*
 * Logs in through a URL-based form after first fetching a test page and keeping the URL that
 * request ended at after redirects. GET fields are rewritten so that a field can take its value
 * from a query parameter of that redirect URL, with a default when the parameter is absent. Unlike
 * SimpleForm, a schema without a method still sends a GET.
 */
package com.dalnovik.wifiautoconnect;

import android.os.Bundle;

import java.util.regex.Pattern;

public class UrlForm extends ConnectForm {
	private static final String FIELDS_SEPARATOR = ";";
	private static final String FIELDS_SUB_SEPARATOR = ":";
	private String redirectUrl;
	
	public UrlForm(Schema schema) {
		super(schema);
	}
	
	@Override
	public boolean connect(boolean notify) {
		String url;
		String page;
		
		authFailed = true;
		url = null;
		page = null;
		// Cleared on each call so that parameters from an earlier redirect are never reused; if
		// the test fetch fails it stays null and the defaults apply.
		redirectUrl = null;
		
		if (urlLoader.getURL("http://test.server.example/test.php") != null)
			redirectUrl = urlLoader.getRedirectURL();
		
		if (schema.hasUrl())
			url = schema.getUrl();
		
		if (url != null) {
			if (schema.hasMethod() && schema.getMethod().equals("post"))
				page = urlLoader.postURL(url, getPostFormatedFields());
			else {
				// Append to an existing query string if the URL already has one
				String delimiter = "?";
				if (url.contains("?"))
					delimiter = "&";
				page = urlLoader.getURL(url+delimiter+getGetFormatedFields());
			}
		}
		
		if (page != null)
			authFailed = false;
		
		return super.connect(notify);
	}
	
	@Override
	protected String getGetFormatedFields() {
		String result = super.getGetFormatedFields();
		
		return formatURLFields(result);
	}
	
	private String formatURLFields(String fields) {
		String output = null;
		
		if (fields != null) {
			Bundle urlParameters = getURLParameters();
			String[] fieldsList = fields.split(Pattern.quote(FIELDS_SEPARATOR), -1);
			output = "";
			for (int i = 0; i < fieldsList.length; i++) {
				String[] fieldItems = fieldsList[i].split(Pattern.quote(FIELDS_SUB_SEPARATOR), -1);
				
				if (fieldItems.length == 2 || fieldItems.length == 3) {
					if (!output.equals(""))
						output += "&";
					
					output += fieldItems[0]+"=";
					
					if (fieldItems.length == 2)
						output += fieldItems[1];
					else if (urlParameters != null && urlParameters.containsKey(fieldItems[1]))
						output += urlParameters.get(fieldItems[1]);
					else
						output += fieldItems[2];
				} else if (fieldItems.length > 3) {
					if (!output.equals(""))
						output += "&";
					
					output += fieldItems[0]+"=";
					
					if (urlParameters != null && urlParameters.containsKey(fieldItems[1]))
						output += urlParameters.get(fieldItems[1]);
					else {
						output += fieldItems[2];
						for (int j = 3; j < fieldItems.length; j++)
							output += FIELDS_SUB_SEPARATOR+fieldItems[j];
					}
				}
			}
		}
		
		return output;
	}
	
	private Bundle getURLParameters() {
		Bundle result = new Bundle();
		
		if (redirectUrl != null) {
			// Pieces after the first "?" are rejoined, so a "?" inside the query survives.
			String[] temp = redirectUrl.split(Pattern.quote("?"));
			if (temp.length > 1) {
				String parameters = temp[1];
				for (int i = 2; i < temp.length; i++)
					parameters += "?"+temp[i];
				
				temp = parameters.split(Pattern.quote("&"));
				for (int i = 0; i < temp.length; i++) {
					// Splitting with -1 and rejoining makes "t=a=b" store "a=b"; a pair with no
					// "=" is skipped, and a repeated key keeps its last value.
					String[] paramItem = temp[i].split(Pattern.quote("="), -1);
					if (paramItem.length > 1) {
						String value = paramItem[1];
						for (int j = 2; j < paramItem.length; j++)
							value += "="+paramItem[j];
						
						result.putString(paramItem[0], value);
					}
				}
			}
		}
		
		return result;
	}

}
