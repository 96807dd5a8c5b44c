/*
 * Assembles a relative request path of the form /root/script?key=value&... from a root folder, a
 * script name and a table of parameters. The function is stored in that same table under key "f"
 * and defaults to "main". A built path therefore carries at least that one parameter unless it is
 * cleared with null. constructMRL refuses to build until a script is set.
 */
package com.zenvonor.util.internal;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MRLBuilder {
    private final static String KeyFunction = "f";

    private String imageServerRoot;

    private String script;
    /**
     * Hashtable refuses null keys and values, so setParam drops an entry instead of storing null.
     */
    private Hashtable parameters; //name=value pairs to build into MRL

    /**
     * Sets the root to "mgen" and the function to "main"; only the script is left for the caller
     * to supply.
     */
    public MRLBuilder() {
        imageServerRoot = "mgen";
        script = null;
        parameters = new Hashtable(64);

        setFunction("main");
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    public void setFunction(String function) {
        setParam(KeyFunction, function);
    }

    public String getFunction() {
        return (String)parameters.get(KeyFunction);
    }

    public void setImageServerRoot(String root) {
        imageServerRoot = root;
    }

    public String getImageServerRoot() {
        return imageServerRoot;
    }

    /**
     * Removes any old value first, so a null val deletes the key. For example, setFunction(null)
     * removes "f" from the output.
     */
    public void setParam(String key, String val) {
        if (parameters.containsKey(key))
            parameters.remove(key);
        if (val != null)
            parameters.put(key, val);
    }

    public String getParam(String key) {
        return (String)parameters.get(key);
    }

    /**
     * A missing script is reported as an IOException, the same exception type the encoder can
     * throw.
     */
    public String constructMRL()
        throws IOException {
        if (script == null)
            throw new IOException("script must be specified prior to sending MGRequest.");

        return buildRelativeMrl();
    }

    /**
     * The root needs at least one character, because charAt(0) throws on an empty string. It is
     * appended without URL encoding, unlike the script and parameters.
     */
    private String buildRelativeMrl()
        throws IOException {
        StringBuffer mrl = new StringBuffer(512);

        //imageServerRoot
        if (imageServerRoot.charAt(0) != '/')
            mrl.append('/');
        mrl.append(imageServerRoot);
        mrl.append('/');

        //script
        mrl.append(encodeParam(script));
        //parameters
        if (parameters.size() > 0) {
            char sep = '?';  //param precursor
            // Hashtable has no defined order, so parameters may appear in any sequence. For
            // example, root "mgen", script "a b.xml" and only f=main give "/mgen/a+b.xml?f=main".
            Iterator iter = parameters.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry element = (Map.Entry)iter.next();

                mrl.append(sep);
                mrl.append(encodeParam((String)element.getKey()));
                mrl.append('=');
                mrl.append(encodeParam((String)element.getValue()));
                sep = '&'; //param separator
            }
        }
        return mrl.toString();
    }

    private static String encodeParam(String s)
        throws IOException {
        // URLEncoder turns spaces into '+' and encodes '/', so a script path with folders becomes
        // a single segment containing %2F. UnsupportedEncodingException is an IOException, hence
        // the throws clause.
        return URLEncoder.encode(s, "UTF-8");
    }
}
