/*
 * Builds query URLs for a remote place-id and weather service, downloads the reply text over HTTP,
 * and reads the XML into a place id or a current condition. The methods chain as address →
 * buildWoeidUrl or buildSecureWoeidUrl → fetchText → parseXml → getWoeid, then that id →
 * buildConditionUrl → fetchText → parseXml → parseCondition. Both place-id builders read the
 * shared static Constants.mode and yield null when it differs from AppPaths.defaultStyleIndex, and
 * fetchText passes a null URL through as null, so a null can flow down the chain. Checked network
 * and parse errors are printed and turned into null or empty results rather than thrown.
 */
package com.solmebex.weather.timestamp.camera.data;

import android.location.Address;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.solmebex.weather.timestamp.camera.AppPaths;
import com.solmebex.weather.timestamp.camera.util.AddressUtil;

public class YahooWeatherClient {
    /** Base addresses of the place-id and weather query service; runs may point them at a stand-in. */
    public static String secureBaseUrl = "https://query.yahooapis.com/v1/yql";
    public static String publicBaseUrl = "http://query.yahooapis.com/v1/public/yql";

    /**
     * Returns a place-id query URL on the https base, or null when the mode does not match or the
     * address has no country name.
     */
    public static String buildSecureWoeidUrl(final Address address) {
        String woeidSearchUrl = null;
        // The mode gate runs before the address is touched, so a null address is not dereferenced
        // while the mode differs.
        if (Constants.mode != AppPaths.defaultStyleIndex) {
            return woeidSearchUrl;
        }
        String countryName = address.getCountryName();
        String adminArea = AddressUtil.getAdminRegion(address);
        String locality = AddressUtil.getLocalityName(address);
        // Each part is form-encoded, so spaces become '+', e.g. "United States" becomes
        // "United+States"; if encoding failed, the raw text would be kept.
        if (null != countryName) {
            try {
                countryName = URLEncoder.encode(countryName, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        if (null != adminArea) {
            try {
                adminArea = URLEncoder.encode(adminArea, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        if (null != locality) {
            try {
                locality = URLEncoder.encode(locality, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The search text grows from country only, to country plus region, to all three, joined by
        // encoded spaces. A locality without a region is dropped, and no country means null.
        // Example: "United States", "California", "San Jose" gives
        // text%3D%22United+States%20California%20San+Jose%22.
        if (null != countryName) {
            if (null == adminArea) {
                woeidSearchUrl = secureBaseUrl + "?q=" + "select%20woeid%20" +
                        "from%20geo.places%20" + "where%20text%3D" + "%22" + countryName + "%22";
            } else if (null == locality) {
                woeidSearchUrl = secureBaseUrl + "?q=" + "select%20woeid%20" +
                        "from%20geo.places%20" + "where%20text%3D" + "%22" + countryName + "%20" +
                        adminArea + "%22";
            } else {
                woeidSearchUrl = secureBaseUrl + "?q=" + "select%20woeid%20" +
                        "from%20geo.places%20" + "where%20text%3D" + "%22" + countryName + "%20" +
                        adminArea + "%20" + locality + "%22";
            }
        }
        return woeidSearchUrl;
    }

    /**
     * Same gating, encoding and text selection as buildSecureWoeidUrl, but the query goes to the
     * plain-http public base.
     */
    public static String buildWoeidUrl(final Address address) {
        String woeidSearchUrl = null;
        if (Constants.mode != AppPaths.defaultStyleIndex) {
            return woeidSearchUrl;
        }
        String countryName = address.getCountryName();
        String adminArea = AddressUtil.getAdminRegion(address);
        String locality = AddressUtil.getLocalityName(address);
        if (null != countryName) {
            try {
                countryName = URLEncoder.encode(countryName, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        if (null != adminArea) {
            try {
                adminArea = URLEncoder.encode(adminArea, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        if (null != locality) {
            try {
                locality = URLEncoder.encode(locality, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (null != countryName) {
            if (null == adminArea) {
                woeidSearchUrl = publicBaseUrl + "?q=" + "select%20woeid%20" +
                        "from%20geo.places%20"
                        + "where%20text%3D" + "%22" + countryName + "%22";
            } else if (null == locality) {
                woeidSearchUrl = publicBaseUrl + "?q=" + "select%20woeid%20" +
                        "from%20geo.places%20"
                        + "where%20text%3D" + "%22" + countryName + "%20" + adminArea + "%22";
            } else {
                woeidSearchUrl = publicBaseUrl + "?q=" + "select%20woeid%20" +
                        "from%20geo.places%20"
                        + "where%20text%3D" + "%22" + countryName + "%20" + adminArea + "%20" +
                        locality + "%22";
            }
        }
        return woeidSearchUrl;
    }

    /**
     * Always uses the https base and asks for XML. The id is appended as given, without encoding.
     */
    public static String buildConditionUrl(final String woeid) {
        String conditionUrl = secureBaseUrl + "?q=" +
                "select%20item.condition%20from%20weather.forecast%20where%20woeid%20%3D%20" +
                woeid + "&format=xml";

        return conditionUrl;
    }


    /**
     * Returns the whole reply body, or null for a null URL, a reply with no entity, or an I/O or
     * protocol error.
     */
    public static String fetchText(final String address) {
        if (address == null) {
            return null;
        }
        String result = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(address);
        try {
            HttpResponse response;
            response = httpclient.execute(httpget);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream iStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(iStream);
                BufferedReader bReader = new BufferedReader(inputStreamReader);

                StringBuilder sb = new StringBuilder();

                String line = null;
                // readLine strips line ends, so each line gets a "\n" back; the result therefore
                // always ends with a newline when the body has any lines.
                while ((line = bReader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                // Assigned only after the loop finishes, so a read error partway through leaves
                // the result null rather than partial.
                result = sb.toString();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, releasing the client's connections since a new
            // client is made per call.
            httpclient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Same download as fetchText, but failures or a missing body yield an empty string instead of
     * null, and there is no null-URL check.
     */
    public static String fetchTextOrEmpty(final String address) {
        String result = "";
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(address);
        try {
            HttpResponse response;
            response = httpclient.execute(httpget);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream iStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(iStream);
                BufferedReader bReader = new BufferedReader(inputStreamReader);

                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                result = sb.toString();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Parses with a default factory, which is not namespace-aware, and returns null if parsing
     * fails. getBytes uses the platform charset.
     */
    public static Document parseDocument(final String doc) {
        Document document = null;
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = builderFactory.newDocumentBuilder();
            document = builder.parse(new ByteArrayInputStream(doc.getBytes()));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return document;
    }

    /**
     * Identical to parseDocument; either may feed getWoeid or parseCondition.
     */
    public static Document parseXml(final String xml) {
        Document document = null;
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = builderFactory.newDocumentBuilder();
            document = builder.parse(new ByteArrayInputStream(xml.getBytes()));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return document;
    }


    /**
     * Returns the text of the first woeid element anywhere in the document, or null when none
     * exists.
     */
    public static String getWoeid(final Document document) {

        String woeid = null;

        NodeList woeidList = document.getElementsByTagName("woeid");
        if (null != woeidList && woeidList.getLength() > 0) {
            Node node = woeidList.item(0);
            if (null != node) {
                woeid = node.getTextContent();
            }
        }
        return woeid;
    }

    /**
     * Reads code and temp from the first yweather:condition element. The prefixed name matches
     * because the parser is not namespace-aware, so tag names are compared literally.
     */
    public static WeatherCondition parseCondition(final Document document, final boolean isFahrenheit) {
        NodeList conditionNodeList = document.getElementsByTagName("yweather:condition");
        String tempText = null;
        String codeText = null;
        if (null != conditionNodeList) {
            // item(0) returns null on an empty list, so the null check below covers the no-element
            // case.
            Node condition = conditionNodeList.item(0);
            if (null != condition) {
                codeText = getAttributeValue(condition, "code");
                tempText = getAttributeValue(condition, "temp");
            }
        }
        // A result is built when either attribute exists; with neither, the method returns null.
        if (null != tempText || null != codeText) {

            WeatherCondition weatherCondition = new WeatherCondition();
            weatherCondition.code = codeText;
            // Fahrenheit is passed through as text. Otherwise, for example "77" gives 5*45/9 = 25
            // and "33" gives 0.56, which rounds to "1". A non-numeric temp throws
            // NumberFormatException out of this method, and a missing temp leaves temperature
            // unset.
            if (isFahrenheit) {
                weatherCondition.temperature = tempText;
            } else if (null != tempText) {
                // Fahrenheit to Celsius, rounded
                weatherCondition.temperature = String.valueOf(Math.round(5 *
                        (Float.valueOf(tempText) - 32) / 9));
            }
            return weatherCondition;
        }
        return null;
    }

    /**
     * Returns the named attribute's value, or null when the node has no attribute map (non-element
     * nodes) or lacks that attribute.
     */
    public static String getAttributeValue(final Node node, final String attributeName) {
        String attributeValue = null;
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            Node namedItem = attributes.getNamedItem(attributeName);
            if (namedItem != null) {
                attributeValue = namedItem.getNodeValue();
                if (attributeValue != null) {
                    // getNodeValue already returns a String, so toString returns the same value.
                    attributeValue = attributeValue.toString();
                }
            }
        }
        return attributeValue;
    }
}
