package com.selvetix.vsviewer.util;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches an XML document over HTTP and reads element values from it (device_info.xml).
 */
public class XMLParser {

    private static final String TAG = XMLParser.class.getSimpleName();

    private static final int TIMEOUT_MILLIS = 3000;

    /**
     * The body of a 200 answer, or null when the request fails or answers otherwise.
     */
    public String getXmlFromUrl(String url) {
        String xml = null;
        try {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            client.setReadTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                xml = response.body().string();
            } else {
                LogUtils.w(TAG, "Response code ", response.code(), " for ", url);
                response.body().close();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return xml;
    }

    /**
     * The parsed document, or null when xml is null or not well-formed.
     */
    public Document getDomElement(String xml) {
        Document doc = null;
        if (xml != null) {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                doc = builder.parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage(), e);
            }
        }
        return doc;
    }

    /**
     * Text of the first element named name under item, or null when item is null or has none.
     */
    public String getValue(Element item, String name) {
        if (item == null) {
            return null;
        }
        NodeList nodes = item.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            return null;
        }
        return nodes.item(0).getTextContent();
    }
}
