package com.dalnovik.wifiautoconnect;

import android.net.Uri;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Base class for sending a connection request.
 * Since connection requests are sent in different ways,
 * subclasses send them according to how they are formatted.
 * */
public class ConnectForm {
	
	private Bundle filledFields;
	protected boolean	authFailed;
	protected Schema schema;
	protected URLLoader urlLoader;
	
	public ConnectForm(Schema schema){
		this.schema = schema;
		urlLoader = new URLLoader();
		authFailed = false;
	}
	
	public boolean connect(boolean notify){
		// A recorded auth failure always reports failure and returns false, even when notify is
		// false.
		if(authFailed){
			Notify notifier = new Notify(schema.getContext());
			String login = null;
			if(filledFields != null && filledFields.containsKey("%id")){
				login = filledFields.getString("%id");
			}
			notifier.notifyFail(schema.getID(), schema.getSSID(), login);
			return false;
		}
		if(notify){
			Notify notifier = new Notify(schema.getContext());
			String login = null;
			if(filledFields != null && filledFields.containsKey("%id")){
				login = filledFields.getString("%id");
			}
			Server server = new Server(schema.getContext());
			// Connectivity is checked only when notify is true; otherwise the call returns true
			// without any check.
			if(!server.checkConnectivity(schema.getSID())){
				notifier.notifyFail(schema.getID(), schema.getSSID(), login);
				return false;
			}
			notifier.notifyPass(schema.getID(), schema.getSSID(), login);
		}
		return true;
	}


	public void setFilledFields(Bundle filledFields) {
		this.filledFields = filledFields;
	}

	protected Bundle getFilledFields() {
		return filledFields;
	}
	
	protected String getGetFormatedFields(){
		String fields = schema.getFields();
		if( fields == null ) return fields;
		
		if(filledFields != null ){
			Set<String> keys = filledFields.keySet();
	        Iterator<String> i = keys.iterator();

	        String key;
	        while (i.hasNext()) {
	        	key = i.next();
				// Keys are replaced literally, not as regex, in keySet order, by their encoded values.
				// Example: "u=%id&p=%pw" with %id=b&b gives "u=b%26b&p=%pw" when %pw is absent.
				fields = fields.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(Uri.encode(filledFields.getString(key))));
	       }
		}
		
		return fields;
	}
	
	protected Bundle getPostFormatedFields(){
		String fields = getGetFormatedFields();
		String[] list = (fields == null) ? new String[0] : fields.split(Pattern.quote("&"), -1);
		String[] pair;
		Bundle result = new Bundle();
		for (int i = 0; i < list.length; i++){
			// Pairs without '=' are dropped, and text after a second '=' is lost: "a=1&b&c=x=y"
			// gives a=1 and c=x.
			pair = list[i].split(Pattern.quote("="), -1);
			if (pair.length > 1) {
				// The filled values come encoded from getGetFormatedFields; they are posted as typed.
				if (filledFields != null)
					for (String key : filledFields.keySet())
						pair[1] = pair[1].replace(Uri.encode(filledFields.getString(key)), filledFields.getString(key));
				result.putString(pair[0], pair[1]);
			}
		}
		return result;
	}
}
