/*
 * Holds one destination parsed from the "targets" array of a JSON document. parse() skips and logs
 * any entry that lacks a required field.
 */
package ch.newvoice.mobicall.pathFinding;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PathFindingTarget {
	final String urlName;
	final String name;
	final String map;
	final String level;
	final String[] tags;

	PathFindingTarget(String urlName,
					  String name,
					  String map,
					  String level,
					  String[] tags) {
		this.urlName = urlName;
		// Turns each literal backslash-n pair into a line break; for example, the text Ward\nA
		// becomes two lines.
		this.name = name.replace("\\n", "\n");
		this.map = map;
		this.level = level;
		this.tags = tags;
	}

	public static List<PathFindingTarget> parse(String jsonString) throws JSONException {
		List<PathFindingTarget> targets = new ArrayList<>();
		JSONObject jsonObject = new JSONObject(jsonString);
		// Malformed JSON, a missing "targets" array, or an entry that is not an object throws out
		// of parse.
		JSONArray targetsArray = jsonObject.getJSONArray("targets");

		for (int i = 0; i < targetsArray.length(); i++) {
			JSONObject zoneData = targetsArray.getJSONObject(i);

			try {
				targets.add(new PathFindingTarget(
						zoneData.getString("urlName"),
						zoneData.getString("name"),
						zoneData.optString("map", ""),
						zoneData.optString("level", ""),
						PathFindingTarget.toStringArray(zoneData.getJSONArray("tags"))
				));
			} catch (JSONException e) {
				L.e(e);
				L.e("Ignoring zone that could not be parsed: " + zoneData);
			}
		}

		return targets;
	}

	private static String[] toStringArray(JSONArray jsonArray) throws JSONException {
		int count = jsonArray.length();
		String[] stringArray = new String[count];

		for (int i = 0; i < count; i++) {
			stringArray[i] = jsonArray.getString(i);
		}

		return stringArray;
	}

	@Override
	public String toString() {
		// urlName is left out of this text.
		return "{name='" + name + '\'' +
				", map='" + map + '\'' +
				", level='" + level + '\'' +
				", tags=" + Arrays.toString(tags) +
				'}';
	}
}
