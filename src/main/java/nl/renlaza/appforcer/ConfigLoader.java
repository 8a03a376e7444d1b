/*
 * Holds the package to force and a list of exception packages in static fields, which
 * ReloadConfigFile refreshes from external storage. appforcerconfig.xml takes priority: the text
 * of each exception element is added to the list, and the text of a force element sets the
 * package. Without that file, the first line of appforcerconfig.txt names the package and the
 * exception list is left as it was. GetBundleId and topAppHasExtraException only read the current
 * fields, so callers reload first; until then the bundle id is an empty string.
 */
package nl.renlaza.appforcer;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ConfigLoader {
    private final static String TAG = "AppForcerConfigLoader";

    private static final Boolean ISCONFIGURABLE = true;
    private static final String DEFAULTPACKAGETOFORCE = "nl.renlaza.eventapp.android";

    private static String loadedPackage = "";
    /**
     * Null until an XML config has been loaded; topAppHasExtraException treats null like an empty
     * list.
     */
    private static ArrayList<String> exceptionPackages;

    public final static String GetBundleId() {
        return loadedPackage;
    }

    /**
     * Returns the value of the first child node of the first descendant element named tag; when
     * there is no such element, item(0) is null and the call throws NullPointerException.
     */
    private static String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        return node.getNodeValue();
    }

    public static Boolean topAppHasExtraException(String topAppBundleId)
    {
        if(exceptionPackages == null || exceptionPackages.size() == 0){
            return false;
        }

        Boolean hasException = false;

        // Compares by exact, case-sensitive string equality and stops at the first match.
        for(int i = 0; i < exceptionPackages.size(); i++){
            if(topAppBundleId.equals(exceptionPackages.get(i))){
                hasException = true;
                break;
            }
        }

        return hasException;
    }

    // Enforce a reload of the XML file.
    public final static String ReloadConfigFile(){

        // When configuration is off, the default package is used without reading any file and the
        // exception list is left untouched.
        if(!ISCONFIGURABLE)
        {
            loadedPackage = DEFAULTPACKAGETOFORCE;
            return loadedPackage;
        }

        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard,"appforcerconfig.xml");

        if(file.exists()) {
            // Both fields are reset before parsing, so an XML file with no force element gives the
            // default package, and one with no exception elements clears earlier exceptions.
            exceptionPackages = new ArrayList<>();
            loadedPackage = DEFAULTPACKAGETOFORCE;

            try (FileInputStream stream = new FileInputStream(file)) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(stream, null);
                String lastTag = null;

                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                    } else if (eventType == XmlPullParser.START_TAG) {
                        lastTag = xpp.getName();
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Clearing lastTag on each end tag means whitespace between elements is
                        // ignored. Only text directly inside exception or force counts, taken
                        // verbatim. For example,
                        // <force>com.x</force><exception>a</exception><exception>b</exception>
                        // gives package com.x and exceptions [a, b], and a later force element
                        // overwrites an earlier one.
                        lastTag = null;
                    } else if (eventType == XmlPullParser.TEXT) {
                        if(lastTag != null) {
                            if (lastTag.equals("exception")) {
                                exceptionPackages.add(xpp.getText());
                            } else if (lastTag.equals("force")) {
                                loadedPackage = xpp.getText();
                            }
                        }
                    }

                    eventType = xpp.next();
                }
            }  catch (XmlPullParserException e) {
                Log.d(TAG, "Something went wrong with parsing the xml: " + e);
                IssueLogger.writeToFile("E Failed to parse appforcerconfig.xml: " + e.toString());
            } catch (java.io.IOException e){
                IssueLogger.writeToFile("F Failed to read appforcerconfig.xml: " + e.toString());
            }

            Log.d(TAG, "LOADED PACKAGE: " + loadedPackage);
            for (int i = 0; i < exceptionPackages.size(); i++){
                Log.d(TAG, "EXCEPTION ADDED: " + exceptionPackages.get(i));
            }
        }else{
            // If the text file is missing or unreadable, an IOException leaves bundle null and the
            // default package is used; an empty first line also falls back to the default.
            file = new File(sdcard,"appforcerconfig.txt");

            String bundle = null;

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                bundle = br.readLine();
                br.close();
            }catch (IOException e){
                Log.d(TAG, "An error occured when opening or reading the config file: " + e);
                IssueLogger.writeToFile("D Failed to read/write appforcerconfig.txt: " + e.toString());
            }

            if(bundle == null || bundle.equals("")){
                loadedPackage = DEFAULTPACKAGETOFORCE;
            }else {
                loadedPackage = bundle;
            }
        }

        return loadedPackage;
    }
}
