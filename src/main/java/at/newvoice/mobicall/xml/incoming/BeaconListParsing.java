/*
 * Extracts known beacon MAC addresses, in document order, from a message that carries a
 * beacon_list element.
 */
package at.newvoice.mobicall.xml.incoming;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;
import java.util.List;

public class BeaconListParsing {

	private BeaconListParsing() {
	}

	public static List<KnownBeacon> parse(String xmlInput) {
		final ArrayList<KnownBeacon> list = new ArrayList<KnownBeacon>();
		RootElement rootElement = null;

		// Text before "<beacon_list" is cut off so the SAX parser sees beacon_list as the root.
		// Without that marker, the empty list is returned.
		int startIdx = xmlInput.indexOf("<beacon_list");
		if (startIdx < 0) {
			L.e("Did not find payload in beaconList message: "
					+ xmlInput);
			return list;
		}

		xmlInput = xmlInput.substring(startIdx);

		rootElement = new RootElement("beacon_list");
		Element eBeacon = rootElement.getChild("beacon");
		eBeacon.setStartElementListener(attributes -> {
			String mac = attributes.getValue("mac");
			// Beacons without a mac attribute are skipped; the others are added as they are
			// parsed.
			if (mac == null) {
				L.e("Could *NOT* read known beacon MAC. Entry ignored.");
				return;
			}
			list.add(new KnownBeacon(mac));
		});

		// Parse the xml
		try {
			Xml.parse(xmlInput, rootElement.getContentHandler());
		} catch (Exception e) {
			// On a parse error, the beacons read before the failure are still returned.
			L.e("MCALL", "Could not parse beacon list from  "
					+ xmlInput);
			L.e(e);
		}
		return list;
	}

	public static class KnownBeacon {
		public final String mac;

		public KnownBeacon(String mac) {
			// Stored uppercased, e.g. "aa:bb" becomes "AA:BB".
			this.mac = mac.toUpperCase();
		}
	}
}
