/*
 * Handles a reject action on a notification by sending a reject status for the transaction it
 * carries to a server. onReceive reads the XML payload, UUID and notification id from the intent
 * and feeds the payload to parseXMLAndStoreIt. That method copies known element values into
 * fields, builds a reject XML document from them and posts it through an AsyncTask to the
 * SERVER_URL taken from the payload. The server's reply is fed back into the same parser, where
 * the parsingComplete flag stops that second pass from posting again. Its status element then
 * decides the outcome: an error reopens Metis with the payload, and any other value cancels the
 * notification.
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

public class RejectNotification extends BroadcastReceiver {

    private HTTPURLConnection service;
    private SendRejectedTrans mRejectedTask = null;
    private XmlPullParserFactory xmlFactoryObject;

    Context mContext;
    int notiID;
    String appName, UUID, payload;

    /**
     * Each default is the element name itself, so a field whose element is missing from the
     * payload keeps that name as its value; for example, ref_id stays "REF_ID".
     */
    private String objname = "OBJ_NAME";
    private String ref_ser = "REF_SER";
    private String ref_id = "REF_ID";
    private String line_no = "LINE_NO";
    private String user_id = "USER_ID";
    private String server_url = "SERVER_URL";
    private String site_code = "SITE_CODE";
    private String status = "status";
    private String urlString = null;
    /**
     * Set to true for each received broadcast and cleared by the first parse pass, so only the
     * pass over the payload builds and posts the reject document.
     */
    public volatile boolean parsingComplete = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        service = new HTTPURLConnection();
        // The app label is used as the notification tag when the notification is cancelled later.
        appName = getAppName(context);
        try {
            String transaction = intent.getStringExtra("XMLData");
            payload = transaction;
            // Defaults to 0 when the extra is missing.
            notiID = intent.getIntExtra("notID", 0);
            parsingComplete = true;
            UUID = intent.getStringExtra("UUID");
            Log.e("Accept", "UUID= " + UUID);
            Log.e("Accept", "data= " + transaction);

            Log.e("AcceptNotification", "transaction = " + transaction);
            InputStream stream = new ByteArrayInputStream(transaction.getBytes(Charset.forName("UTF-8")));
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser inputPullParser = xmlFactoryObject.newPullParser();
            // Namespace processing is off, so element names are matched as plain strings such as
            // OBJ_NAME.
            inputPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            inputPullParser.setInput(stream, null);

            parseXMLAndStoreIt(inputPullParser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    public void parseXMLAndStoreIt(XmlPullParser myParser) {

        try {
            // Each TEXT event stores its text, and the matching END_TAG copies the latest text
            // into a field: <REF_ID>42</REF_ID> yields TEXT "42" and then END_TAG REF_ID, so
            // ref_id becomes "42".
            int event = myParser.getEventType();
            String data = null;
            while (event != XmlPullParser.END_DOCUMENT) {

                String name = myParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        data = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:

                        // Only END_TAG events reach this switch; getName can return null for TEXT
                        // events, and switching on a null String would throw.
                        switch (name) {
                            case "OBJ_NAME":
                                objname = data;
                                Log.e("XML", "data= " + objname);
                                break;

                            case "REF_SER":
                                ref_ser = data;
                                Log.e("XML", "data= " + ref_ser);
                                break;

                            case "REF_ID":
                                ref_id = data;
                                Log.e("XML", "data= " + ref_id);
                                break;

                            case "LINE_NO":
                                line_no = data;
                                Log.e("XML", "data= " + line_no);
                                break;

                            case "USER_ID":
                                user_id = data;
                                Log.e("XML", "data= " + user_id);
                                break;

                            case "SITE_CODE":
                                site_code = data;
                                Log.e("XML", "data= " + site_code);
                                break;

                            case "SERVER_URL":
                                server_url = data;
                                Log.e("XML", "data= " + server_url);
                                break;

                            // Any status element triggers this branch, whether it comes from the
                            // payload or from the server reply.
                            case "status":
                                status = data;
                                Log.e("XML", "data= " + status);
                                if (status.equalsIgnoreCase("error")) {
                                    // An error reopens Metis with the original payload; storing
                                    // the intent in Metis.intentResume lets its onResume forward
                                    // the extras to the page. The flags reuse an existing Metis
                                    // instance, and NEW_TASK is required to start an activity from
                                    // a receiver context.
                                    Intent notificationIntent = new Intent(mContext.getApplicationContext(), Metis.class);
                                    notificationIntent.putExtra("notificationId", 0);
                                    notificationIntent.putExtra("pushBundle", payload);
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Metis.intentResume = notificationIntent;
                                    mContext.startActivity(notificationIntent);
                                } else {
                                    NotificationManager mgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Cancels the notification tagged with the app label under the
                                    // id taken from the notID extra.
                                    mgr.cancel(appName, notiID);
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
            parsingComplete = false;

            // Parsed values are escaped before they are inserted, while status is always R and the
            // remark always a fixed reject text, whatever the payload held.
            String xmlData = "<Root>" +
                    "<Detail>" +
                    "<obj_name>" + escapeXml(objname) + "</obj_name>" +
                    "<ref_ser>" + escapeXml(ref_ser) + "</ref_ser>" +
                    "<ref_id>" + escapeXml(ref_id) + "</ref_id>" +
                    "<line_no>" + escapeXml(line_no) + "</line_no>" +
                    "<user_id>" + escapeXml(user_id) + "</user_id>" +
                    "<Remarks><![CDATA[update status - reject]]></Remarks>" +
                    "<status>R</status>" +
                    "<site_code>" + escapeXml(site_code) + "</site_code>" +
                    "</Detail>" +
                    "</Root>";

            mRejectedTask = new SendRejectedTrans(xmlData, UUID);

            // From Honeycomb on, executeOnExecutor runs the task on the thread pool instead of the
            // default serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mRejectedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
            else
                mRejectedTask.execute();

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    // Escapes markup characters so parsed values can be placed back into XML text.
    static String escapeXml(String value) {
        // Null passes through unchanged, and the string concatenation that builds the document
        // then writes it as the text null.
        if (value == null) {
            return null;
        }
        // & is replaced first so that the ampersands of the entities added afterwards are not
        // escaped again: a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public class SendRejectedTrans extends AsyncTask<Void, Void, String> {

        private final String mXMLSTRING;
        private final String mUUID;
        String response = null;
        HashMap<String, String> postcredentials;

        public SendRejectedTrans(String xmlData, String uuID) {

            mXMLSTRING = xmlData;
            mUUID = uuID;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Form fields for the status update: ACTION_CODE is sent as 2, the reject document
            // goes in XML_STRING, and the UUID comes from the broadcast.
            postcredentials = new HashMap<>();
            postcredentials.put("ACTION_CODE", "2");
            postcredentials.put("XML_STRING", mXMLSTRING);
            postcredentials.put("UUID", mUUID);
            postcredentials.put("DATA_FORMAT", "XML");

            // server_url comes from the SERVER_URL element of the payload; when that element was
            // absent, it still holds its default text.
            String serviceUrl = server_url + "/ibase/rest/E12ExtService/updateSignStatus";
            response = service.ServerData(serviceUrl, postcredentials);

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the main thread once doInBackground has returned its response.
            mRejectedTask = null;
            Log.e("XML_STRING", "" + result);

            try {

                // The reply goes through the same parser; because parsingComplete is already
                // false, this pass acts only on its status element and does not post again.
                InputStream stream = new ByteArrayInputStream(result.getBytes(Charset.forName("UTF-8")));
                xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser inputPullParser = xmlFactoryObject.newPullParser();
                inputPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                inputPullParser.setInput(stream, null);

                parseXMLAndStoreIt(inputPullParser);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        }
    }

    private static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return (String) pm.getApplicationLabel(applicationInfo);
    }
}
