/*
 * Converts an XML string into a JSONObject through the XmlToJson library's builder, as one static
 * helper.
 */
package ibase.android.BaseE12.Metis;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import org.json.JSONObject;

public class AppStaticMethods {
    public AppStaticMethods() {
    }

    public static JSONObject convertXmltoJson(String xml) {
        XmlToJson xmlToJson = new XmlToJson.Builder(xml).build();
        return xmlToJson.toJson();
    }
}
