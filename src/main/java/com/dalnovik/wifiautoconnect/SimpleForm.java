/*
 * Logs in through a schema's form by sending its fields to the schema URL by POST or GET, and sets
 * authFailed from whether a page came back before handing off to ConnectForm.connect.
 */
package com.dalnovik.wifiautoconnect;

public class SimpleForm extends ConnectForm {

	public SimpleForm(Schema schema) {
		super(schema);
	}

	@Override
	public boolean connect(boolean notify) {
		String url;
		String page;
		
		authFailed = true;
		url = null;
		page = null;
		
		if (schema.hasUrl())
			url = schema.getUrl();
		
		if (url != null) {
			if (schema.hasMethod() && schema.getMethod().equals("post"))
				page = urlLoader.postURL(url, getPostFormatedFields());
			else if (schema.hasMethod()) {
				// Append to an existing query string if the URL already has one
				String delimiter = "?";
				if (url.contains("?"))
					delimiter = "&";
				page = urlLoader.getURL(url+delimiter+getGetFormatedFields());
			} else
				page = "";
		}
		
		// A schema with no URL leaves page null, so authFailed stays true; a schema with no method
		// counts as success without any request.
		if (page != null)
			authFailed = false;
		
		return super.connect(notify);
	}
	
}
