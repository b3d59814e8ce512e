/*
 * Handles an accept action on a push notification: the broadcast carries the notification id, a
 * UUID and an XML payload, which is parsed into fields such as object name, reference ids, user,
 * site and server URL. Those fields are then sent as an approval XML to the server's sign-status
 * service on a background task, and the server's XML reply is run through the same parser. A
 * status element reading error opens the Metis activity with the original payload, while any other
 * status cancels the notification. The parsingComplete flag lets only the first parse pass post to
 * the server.
 */
package ibase.android.BaseE12.Metis;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AcceptNotification extends BroadcastReceiver {

    private HTTPURLConnection service;
    Context mContext;
    int notiID ;
    String payload;
    String UUID;

    private SendAcceptedTrans mAcceptedTask = null;

    /**
     * Each field starts as its own tag name and keeps it if the payload has no such element, so a
     * missing SERVER_URL leaves a service URL that begins with that literal text.
     */
    private String objname = "OBJ_NAME", ref_ser = "REF_SER", ref_id = "REF_ID", line_no = "LINE_NO", user_id = "USER_ID", server_url = "SERVER_URL", site_code = "SITE_CODE";
    private String status = "status";
    private XmlPullParserFactory xmlFactoryObject;
    /**
     * True until a parse pass has sent the approval; it is reset on each broadcast so that the
     * pass over the payload posts once and the pass over the reply does not.
     */
    public volatile boolean parsingComplete = true;
    String appName;

    @Override

    public void onReceive(Context context, Intent intent) {

        service = new HTTPURLConnection();
        mContext = context;

        // Defaults to 0 when the extra is absent; it is used with the app label as the tag when
        // cancelling the notification.
        notiID = intent.getIntExtra("notID", 0);
        parsingComplete = true;

        appName = getAppName(mContext);


        try {

            payload = intent.getStringExtra("XMLData");
            UUID = intent.getStringExtra("UUID");
            Log.e("Accept", "UUID= " +UUID);
            Log.e("Accept", "data= " +payload);


            Log.e("AcceptNotification", "transaction = " +payload);

            // Without an XMLData extra nothing is parsed and nothing is sent.
            if(payload!= null) {
                InputStream stream = new ByteArrayInputStream(payload.getBytes(Charset.forName("UTF-8")));
                xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                myparser.setInput(stream, null);
                parseXMLAndStoreIt(myparser);
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }


    }

    /**
     * Walks the pull events, keeping the latest text event, and on each end tag stores that text
     * into the field named by the tag, so <REF_ID>42</REF_ID> sets ref_id to 42. It is called
     * first with the payload and again with the server reply, and any field the reply carries
     * overwrites the value taken from the payload.
     */
    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text = null;

        try {
            event = myParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null on text events; it is only switched on for end tags.
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;

                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        switch(name){
                            case "OBJ_NAME":
                                objname = text;
                                Log.e("XML", "data= " +objname);
                                break;

                            case "REF_SER":
                                ref_ser = text;
                                Log.e("XML", "data= " +ref_ser);
                                break;

                            case "REF_ID":
                                ref_id = text;
                                Log.e("XML", "data= " +ref_id);
                                break;

                            case "LINE_NO":
                                line_no = text;
                                Log.e("XML", "data= " +line_no);
                                break;

                            case "USER_ID":
                                user_id = text;
                                Log.e("XML", "data= " +user_id);
                                break;

                            case "SERVER_URL":
                                server_url = text;
                                Log.e("XML", "data= " +server_url);
                                break;

                            case "SITE_CODE":
                                site_code = text;
                                Log.e("XML", "data= " +site_code);
                                break;

                            case "status":
                                status = text;
                                Log.e("XML", "data= " +status);
                                // The match ignores case, so ERROR also opens the activity.
                                if(status.equalsIgnoreCase("error")){
                                    Intent startIntent = new Intent(mContext.getApplicationContext(), Metis.class);
                                    startIntent.putExtra("notificationId", 0);
                                    startIntent.putExtra("pushBundle", payload);
                                    // NEW_TASK is needed to start an activity from a receiver's
                                    // context; CLEAR_TOP with SINGLE_TOP brings an existing Metis
                                    // forward and clears activities above it rather than creating
                                    // another.
                                    startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    Metis.intentResume = startIntent;
                                    mContext.startActivity(startIntent);
                                }
                                else {
                                    NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Only removes a notification that was posted with the app
                                    // label as its tag and this id.
                                    manager.cancel(appName ,notiID);
                                }
                                break;

                        }
                        break;
                }
                event = myParser.next();
            }
            // Only the notification's payload is posted; the server's answer ends here.
            if (!parsingComplete) {
                return;
            }
            // Cleared before the task starts, so the later parse of the server reply returns at
            // the check above.
            parsingComplete = false;

            // Values are escaped with RejectNotification.escapeXml before insertion; the remarks
            // and the status S are fixed for an approval.
            String xml_string =

                    "<Root>"
                            + "<Detail>"
                            + "<obj_name>" + RejectNotification.escapeXml(objname) + "</obj_name>"
                            + "<ref_ser>" + RejectNotification.escapeXml(ref_ser) + "</ref_ser>"
                            + "<ref_id>" + RejectNotification.escapeXml(ref_id) + "</ref_id>"
                            + "<line_no>" + RejectNotification.escapeXml(line_no) + "</line_no>"
                            + "<user_id>" + RejectNotification.escapeXml(user_id) + "</user_id>"
                            + "<Remarks><![CDATA[update status - approve]]></Remarks>"
                            + "<status>S</status>"
                            + "<site_code>" + RejectNotification.escapeXml(site_code) + "</site_code>"
                            + "</Detail>"
                            + "</Root>";


            mAcceptedTask = new SendAcceptedTrans(xml_string, UUID);
            // From Honeycomb on, plain execute runs tasks one at a time on a shared serial
            // executor; the thread pool lets this post run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mAcceptedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
            else
                mAcceptedTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static String getAppName(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Posts the approval XML in the background and feeds the reply back into parseXMLAndStoreIt on
     * the main thread; as an inner class it reads server_url and the shared service from the
     * receiver.
     */
    public class SendAcceptedTrans extends AsyncTask<Void, Void, String> {
        private final String mXMLSTRING;
        private final String mUUID;
        HashMap<String, String> postcredentials;
        String response = null;

        public SendAcceptedTrans(String XMLString, String uuid) {
            mXMLSTRING = XMLString;
            mUUID = uuid;
        }

        @Override
        protected String doInBackground(Void... voids) {
            postcredentials = new HashMap<>();
            postcredentials.put("ACTION_CODE", "1");
            postcredentials.put("XML_STRING", mXMLSTRING);
            postcredentials.put("UUID", mUUID);
            postcredentials.put("DATA_FORMAT", "XML");


            // The base is the payload's SERVER_URL text, read when the task runs.
            String serviceUrl = server_url + "/ibase/rest/E12ExtService/updateSignStatus";

            response = service.ServerData(serviceUrl, postcredentials);

            return response;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            mAcceptedTask = null;
            Log.e("XML_STRING", "" +result);
            try {
                // An empty reply, which ServerData returns for I/O errors and non-200 answers,
                // carries no status element, so neither the activity start nor the cancel runs.
                InputStream stream = new ByteArrayInputStream(result.getBytes(Charset.forName("UTF-8")));
                xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                myparser.setInput(stream, null);
                parseXMLAndStoreIt(myparser);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

        }
    }
}
