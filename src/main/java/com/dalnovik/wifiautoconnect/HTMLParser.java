/*
 * Extracts forms, their input fields and external script references from an HTML page with regular
 * expressions, and can dump the page plus its scripts to a per-SSID log file. parse strips
 * comments, then builds a Form for each "<form ...>" closed by "</form>" and a Javascript for each
 * "<script ...src=...>" tag. Form and Input read attributes through the outer getAttribute. A
 * Form's inputs are found only by its own parse, which needs setContent to have run first. save
 * relies on javascriptList, so it reflects the last parse call.
 */
package com.dalnovik.wifiautoconnect;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLParser {
  /**
   * Rewritten by removeComments, so after parse it no longer holds the page's comments.
   */
  private String htmlCode;
  private List<Form> formList;

  // Javascript
  public List<Javascript> javascriptList;

  public HTMLParser(String HTMLCode) {
    this.htmlCode = HTMLCode;
    this.formList = new ArrayList<Form>();
    this.javascriptList = new ArrayList<Javascript>();
  }

  public String getAttribute(String tag, String line) {
    // Tried in order: double-quoted, single-quoted, then unquoted up to a space or ">"; the first hit
    // wins. For "<input name='user'>", "name" gives "user". Null when no pattern matches.
    String[] find = {tag+"=\"[^\"]*\"",tag+"='[^']*'",tag+"=[^ >]*"};
    String ret = null;

    for (int i= 0; i < find.length; i++) {
      Pattern pattern = Pattern.compile(find[i],Pattern.CASE_INSENSITIVE);
      Matcher m = pattern.matcher(line);
      if (m.find()) {
        ret = m.group();
        ret = ret.replaceFirst("(?i)"+tag+"=","").replaceAll("[\"']","");
        break;
      }
    }

    return ret;
  }

  public String[] getEnclosedTags(String tag) {
    String[] result = null;
    // Case-insensitive, but needs a space after the tag name, so a tag with no attributes is not
    // matched; returns null rather than an empty array when nothing matches.
    Pattern pattern = Pattern.compile("< *"+tag+" [^>]*>", Pattern.CASE_INSENSITIVE);
    Matcher m = pattern.matcher(htmlCode);

    int size = Utilities.getSize(m);
    if (size > 0) {
      result = new String[size];
      int i = 0;
      while (m.find()) {
        result[i] = m.group();
        i++;
      }
    }

    return result;
  }

  public Form getForm(int idx) {
    // An index at or beyond the end gives null instead of throwing.
    return (idx < formList.size()) ? formList.get(idx) : null;
  }

  /**
   * Get the number of forms found
   * @return number of forms
   */
  public int getFormCount() {
    return formList.size();
  }

  /**
   * Parse the text for Forms
   * @return true on success, false on failure
   */
  public boolean parse() {
    // Both lists are cleared first, so calling parse again replaces earlier results; null HTML
    // leaves them empty and returns false.
    formList.clear();
    javascriptList.clear();
    if (htmlCode != null) {

      removeComments();
      Form form=null;
      // Case-sensitive and needs a space after "form", so "<FORM" or a bare "<form>" is not seen.
      Pattern pattern = Pattern.compile("(<form ([^>]+)>|</form>)");
      Matcher m = pattern.matcher(htmlCode);
      int start = 0;

      while (m.find()) {
        // A closing tag with no opening tag before it is ignored; an opening tag never closed
        // never reaches formList.
        if (m.group().equals("</form>")) {
          if (form != null) {
            // Content is the text between the end of the opening tag and the start of the closing
            // tag.
            form.setContent( htmlCode.substring(start, m.start()) );
            formList.add(form);
          }
        } else {
          form = new Form(m.group());
          start = m.end();
        }
      }

      // Parse for <script tags
      pattern = Pattern.compile("<script [^>]*src=[^>]+>");
      // Only script tags carrying src are kept; inline scripts are skipped.
      m = pattern.matcher(htmlCode);

      while (m.find()) {
        Javascript javascript = new Javascript(m.group());
        javascriptList.add(javascript);
      }

      return true;
    }

    return false;
  }

  /**
   * Save the URL, Script, and Log to file
   */
  public void save(String URL, String SSID, URLLoader loader) {
    Context context = NewAccessPointActivity.getContext();
    SSIDFile ssidFile = new SSIDFile(context, SSID);
    File file = ssidFile.getFile();

    if (file != null) {
      try (FileOutputStream out = new FileOutputStream(file)) {
        // Write to file
        out.write(("URL: "+URL+"\n===\n").getBytes());
        out.write((htmlCode+"\n====\n").getBytes());

        // Write to File a reference to Javascript
        for (int i = 0; i< javascriptList.size(); i++) {
          String script = javascriptList.get(i).getUrl();

          // Open the URL and write to the file
          if (script.startsWith("http")) {
            // Absolute http(s) sources are fetched as written.
            out.write(("Javascript (0): "+script+"\n====\n").getBytes());
            out.write( (loader.getURL(script)+"\n====\n").getBytes());
          } else if (script.charAt(0) == '/') {
            out.write(("Javascript (1): "+getBaseUrl(URL)+script+"\n====\n").getBytes());
            out.write( (loader.getURL(getBaseUrl(URL)+script)+"\n====\n").getBytes());
          } else {
            out.write(("Javascript (2): "+getUrl(URL)+script+"\n====\n").getBytes());
            out.write( (loader.getURL(getUrl(URL)+script)+"\n====\n").getBytes());
          }
        }
      } catch (FileNotFoundException e) {
        // Open or write errors are logged and the rest of the dump is dropped; try-with-resources
        // closes the stream either way.
        Log.e("Fail to create log", e);
      } catch (IOException e) {
        Log.e("Fail to write log", e);
      }
    }

  }

  /**
   * Extract the base URL (scheme and host)
   * @return base URL
   */
  public String getBaseUrl(String URL) {
    Pattern findScheme = Pattern.compile("http[s]*://[^/]+");
    Matcher m = findScheme.matcher(URL);
    String ret = URL;
    if (m.find()) {
      ret = m.group();
    }
    return ret;
  }

  /**
   * Get the Base URL (without file); an address with no path gets a "/" after its host
   */
  public String getUrl(String URL) {
    String ret = URL;
    Pattern findRegEx = Pattern.compile("(?<!/)/[^/]*$|$");
    Matcher m = findRegEx.matcher(URL);
    if (m.find()) {
      ret = URL.substring(0, m.start()) + "/";
    }

    return ret;
  }

  private void removeComments() {
    // remove comments
    Pattern pattern = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    Matcher m = pattern.matcher(htmlCode);
    while (m.find()) {
      htmlCode = htmlCode.substring(0,m.start()) + htmlCode.substring(m.end(),htmlCode.length());
      // The matcher is rebuilt after each cut because htmlCode changed; the non-greedy DOTALL
      // pattern removes multi-line comments one at a time, so "a<!-- x -->b" becomes "ab".
      m = pattern.matcher(htmlCode);
    }
  }

  public class Javascript {
    private String url;

    public Javascript(String elem) {
      this.url = getAttribute("src",elem);
    }

    public String getUrl() {
      return this.url;
    }
  }

  public class Form {
    private String method;
    private String action;
    private String content;
    private List<Input> inputList;

    public Form(String form) {
      Pattern pattern = Pattern.compile("method=\"([^\"]+)\"");
      Matcher m = pattern.matcher(form);
      // The quoted form is tried first; only if it is absent does the unquoted pattern take its
      // place.
      if (! m.find() ) {
        pattern = Pattern.compile("method=([^ >]+)");
      }
      // Defaults to "post" when no method attribute is found; the value is lowercased, so
      // method="GET" becomes "get".
      method = "post";
      m = pattern.matcher(form);
      if (m.find()) {
        method = m.group().toLowerCase(Locale.US).replaceFirst("method=","").replaceAll("\"","");
      }
      pattern = Pattern.compile("action=\"([^\"]+)\"");
      m = pattern.matcher(form);
      if (! m.find() ) {
        pattern = Pattern.compile("action=([^ >]+)");
      }
      m = pattern.matcher(form);
      // Action keeps its case and stays null without an action attribute.
      action = null;
      if (m.find()) {
        action = m.group().replaceFirst("action=","").replaceAll("\"","");
      }

      inputList = new ArrayList<Input>();
      inputList.clear();
    }

    public String getAction() {
      return this.action;
    }

    public Input getInput(int idx) {
      return (idx < inputList.size() ) ? inputList.get(idx) : null;
    }

    public int getInputCount() {
      return inputList.size();
    }

    public String getMethod() {
      return this.method;
    }

    public boolean parse() {
      // Get the inputs
      Pattern pattern = Pattern.compile("<input ([^>]+)>");
      // content must be set before this runs; each call appends, so a second call duplicates
      // inputs.
      Matcher m = pattern.matcher(content);
      while (m.find()) {
        Input input = new Input(m.group());
        inputList.add(input);
      }

      return true;
    }

    public void setContent(String content) {
      this.content = content;
    }
  }

  public class Input {
    private HashMap<String,String> input;

    public Input(String elem) {
      String[] find={"type","name","value"};
      this.input = new HashMap<String,String>();

      // Set by default
      input.put("type","text");

      // Lookup keywords
      String value;
      // type starts as "text" and is replaced only when the tag has a type attribute; name and
      // value enter the map only when present, so their getters otherwise return null.
      for (int i= 0; i < find.length; i++) {
        // Get the attribute
        if ( (value = getAttribute(find[i],elem)) != null) {
          // Set it to the hash table
          input.put(find[i],value);
        }
      }
    }

    public String getName() {
      return get("name");
    }

    public String getType() {
      return get("type");
    }

    public String getValue() {
      return get("value");
    }

    private String get(String key) {
      return (input != null && input.containsKey(key)) ? input.get(key) : null;
    }
  }
}
