/*
 * Reads name/value pairs from config elements nested under data/configlist into a list of
 * RawRemoteConfig, kept as raw strings in document order. The list is returned only after the
 * whole document parses. On a parse exception the partial list is discarded and null is returned.
 */
package at.newvoice.mobicall.xml.incoming;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;
import java.util.List;

public class RemoteConfigParsing {
    private RemoteConfigParsing() {}

    /**
     * Parses an raw xml string.
     *
     * @param input xml string to be parsed
     * @return list of raw configs, null if the parsing failed
     */
    public static List<RemoteConfigParsing.RawRemoteConfig> parse(String input) {

        List<RemoteConfigParsing.RawRemoteConfig> rawRemoteConfigList = new ArrayList<>();

        String dataTag   = "data";
        String configTag = "config";

        RootElement root = new RootElement(dataTag);
        // Only config elements directly under configlist, which itself sits directly under data,
        // are matched; config elements anywhere else are ignored.
        Element configElement = root.getChild("configlist").getChild(configTag);
        configElement.setStartElementListener(attributes -> {
            String name = attributes.getValue("name");
            String value = attributes.getValue("value");
            // No check is made here, so a config without a name or value is added with null in
            // that field.
            rawRemoteConfigList.add(new RemoteConfigParsing.RawRemoteConfig(name, value));
        });

        try {
            Xml.parse(input, root.getContentHandler());
            return rawRemoteConfigList;
        } catch (Exception e) {
            L.e("MCALL", "FAILED to parse remote config xml:",e);
            return null;
        }
    }

    /**
     * Immutable pair holding one config's name and value exactly as read; either may be null.
     */
    public static class RawRemoteConfig {
        public final String name;
        public final String value;

        public RawRemoteConfig(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "RawRemoteConfig{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
