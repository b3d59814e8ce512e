/*
 * Stand-in for the XmlToJson library, which no registry here serves. It holds only what
 * AppStaticMethods calls, new XmlToJson.Builder(xml).build().toJson(), and converts for real with
 * Android's XmlPullParser into org.json: each element is a key; an element with only text holds it
 * as a string; one with child elements or attributes holds an object, its attributes as keys and its
 * text under "content"; repeated sibling elements become an array; malformed XML gives null.
 */
package fr.arnaudguyon.xmltojsonlib;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlToJson {

    private final String xml;

    private XmlToJson(String xml) {
        this.xml = xml;
    }

    public static class Builder {
        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            return new XmlToJson(xml);
        }
    }

    public JSONObject toJson() {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            JSONObject json = new JSONObject();
            json.put(parser.getName(), readElement(parser));
            return json;
        } catch (XmlPullParserException | IOException | JSONException e) {
            return null;
        }
    }

    // Reads the element the parser stands on up to its end tag: its text, or an object.
    private static Object readElement(XmlPullParser parser)
            throws XmlPullParserException, IOException, JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                object.accumulate(parser.getName(), readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unclosed element");
            }
        }
        String content = text.toString().trim();
        if (object.length() == 0) {
            return content;
        }
        if (!content.isEmpty()) {
            object.put("content", content);
        }
        return object;
    }
}
