/*
 * Models a custom IQ whose child is a query element. Callers build one with attr and add, Smack
 * serialises it through getIQChildElementBuilder, and the nested Provider turns an incoming query
 * back into the same shape. first and all look items up by element name, so a reply is read the
 * same way a request is built.
 */
package tv.tok.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request or answer of the server's own protocol: a {@code query} element in one of the
 * namespaces below, with attributes and a flat list of child elements that carry attributes and
 * text.
 */
final class SdkIq extends IQ {
    static final String NS_EXTERNAL_LOGIN = "urn:x-sdk:external-login";
    static final String NS_PASSWORD_RESET = "urn:x-sdk:password-reset";
    static final String NS_PRIVACY = "urn:x-sdk:privacy";
    static final String NS_USER_SEARCH = "urn:x-sdk:user-search";
    static final String NS_NOTIFICATIONS = "urn:x-sdk:notifications";
    static final String NS_DEVICE_TOKEN = "urn:x-sdk:device-token";
    static final String NS_LOCATION = "urn:x-sdk:location";
    static final String NS_CONTACTS = "urn:x-sdk:contacts";
    static final String NS_SERVICE_TOKEN = "urn:x-sdk:service-token";
    static final String NS_AD_LOG = "urn:x-sdk:ad-log";
    static final String NS_VARIABLES = "urn:x-sdk:variables";

    /**
     * The eleven namespaces above, in one array in declaration order.
     */
    static final String[] NAMESPACES = {
            NS_EXTERNAL_LOGIN, NS_PASSWORD_RESET, NS_PRIVACY, NS_USER_SEARCH, NS_NOTIFICATIONS,
            NS_DEVICE_TOKEN, NS_LOCATION, NS_CONTACTS, NS_SERVICE_TOKEN, NS_AD_LOG, NS_VARIABLES
    };

    static final class Item {
        final String name;
        /**
         * Insertion order is kept, so attributes are written in the order attr was first called
         * for each key; a repeated key keeps its place but takes the newest value.
         */
        final Map<String, String> attributes = new LinkedHashMap<>();
        /**
         * Null means an empty element on output; the parser leaves it null when an element has no
         * characters.
         */
        String text;

        Item(String name) {
            this.name = name;
        }

        Item attr(String key, Object value) {
            // Null values are dropped rather than written; other values go through String.valueOf,
            // so 42 becomes "42".
            if (value != null) {
                attributes.put(key, String.valueOf(value));
            }
            return this;
        }

        String get(String key) {
            return attributes.get(key);
        }
    }

    final Map<String, String> attributes = new LinkedHashMap<>();
    final List<Item> items = new ArrayList<>();

    SdkIq(String namespace) {
        super("query", namespace);
    }

    SdkIq attr(String key, Object value) {
        if (value != null) {
            attributes.put(key, String.valueOf(value));
        }
        return this;
    }

    String get(String key) {
        return attributes.get(key);
    }

    Item add(String name) {
        Item item = new Item(name);
        items.add(item);
        return item;
    }

    Item first(String name) {
        for (Item item : items) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns a new list, which is empty when nothing matches and never null.
     */
    List<Item> all(String name) {
        List<Item> list = new ArrayList<>();
        for (Item item : items) {
            if (item.name.equals(name)) {
                list.add(item);
            }
        }
        return list;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            xml.attribute(a.getKey(), a.getValue());
        }
        // Without items the query closes itself, as in <query xmlns='...' a='1'/>; otherwise the
        // base class writes the closing tag.
        if (items.isEmpty()) {
            xml.setEmptyElement();
            return xml;
        }
        xml.rightAngleBracket();
        for (Item item : items) {
            xml.halfOpenElement(item.name);
            for (Map.Entry<String, String> a : item.attributes.entrySet()) {
                xml.attribute(a.getKey(), a.getValue());
            }
            // An empty string is not null, so text "" still writes an open and close tag pair.
            if (item.text == null) {
                xml.closeEmptyElement();
            } else {
                xml.rightAngleBracket();
                xml.escape(item.text);
                xml.closeElement(item.name);
            }
        }
        return xml;
    }

    static final class Provider extends IQProvider<SdkIq> {
        @Override
        public SdkIq parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
                throws XmlPullParserException, IOException, SmackParsingException {
            // The parser sits on the query start tag, so its namespace tells which query this is,
            // and its attributes become the root attributes.
            SdkIq iq = new SdkIq(parser.getNamespace());
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                iq.attr(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            Item current = null;
            StringBuilder text = null;
            while (true) {
                XmlPullParser.Event event = parser.next();
                if (event == XmlPullParser.Event.START_ELEMENT) {
                    // Each start tag at any depth becomes a new flat item and takes over current.
                    // In <a><b>x</b></a>, the text x goes to b and a gets no text.
                    current = iq.add(parser.getName());
                    text = new StringBuilder();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        current.attr(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                } else if (event == XmlPullParser.Event.TEXT_CHARACTERS && text != null) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.Event.END_ELEMENT) {
                    // On an end tag the depth equals its start tag's depth, so reaching
                    // initialDepth means the query itself has closed.
                    if (parser.getDepth() == initialDepth) {
                        break;
                    }
                    if (current != null && text != null && text.length() > 0) {
                        current.text = text.toString();
                    }
                    current = null;
                    text = null;
                } else if (event == XmlPullParser.Event.END_DOCUMENT) {
                    // Stops on a truncated document instead of looping forever.
                    break;
                }
            }
            return iq;
        }
    }
}
