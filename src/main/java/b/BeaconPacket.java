/*
 * Parses beacon advertisement bytes into immutable packets with UUID, major, minor, measured power
 * and battery, and makes them Parcelable. parseAll walks a raw scan record as a chain of
 * length-type-data structures and copies each structure's data into parse. parse reads fixed
 * offsets and throws on short input, and parseAll discards those failures. Battery comes from byte
 * 25 when present, otherwise from a single 7-byte service data entry, otherwise it is
 * Integer.MIN_VALUE. Equality and hashing use only UUID, major and minor.
 */
package b;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.brinovo.android.backspin.common.utils.android.BluetoothUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BeaconPacket implements Parcelable {
	private final byte[] rawBytes;
	private final int major, minor, measuredPower;
    private final int battery;
	private final UUID uuid;

	public static BeaconPacket parse(byte[] packetBytes, Map<ParcelUuid, byte[]> serviceData) throws IllegalArgumentException {

		// Offsets count from the data after the type byte: bytes 4-19 are the UUID, 20-21 major,
		// 22-23 minor, 24 measured power and 25 battery. The checks reject any array shorter than
		// 25 bytes.
		if (packetBytes.length <= 20) {
            throw new IllegalArgumentException("Cannot parse UUID.");
        }
		UUID uuid = BluetoothUtil.toUuid(Arrays.copyOfRange(packetBytes, 4, 20));

		if (packetBytes.length <= 22) {
            throw new IllegalArgumentException("Cannot parse major.");
        }
		int major = BluetoothUtil.getIntFrom2ByteArray(Arrays.copyOfRange(packetBytes, 20, 22));

		if (packetBytes.length <= 24) {
            throw new IllegalArgumentException("Cannot parse minor.");
        }
		int minor = BluetoothUtil.getIntFrom2ByteArray(Arrays.copyOfRange(packetBytes, 22, 24));

		if (packetBytes.length < 24) {
            throw new IllegalArgumentException("Cannot parse txPower.");
        }
		// The byte-to-int conversion keeps the sign, so 0xC5 yields -59.
		int measuredPower = packetBytes[24];

		Integer battery;
		// Battery is converted with the same sign rule, so 0x64 gives 100 but 0xC8 gives -56.
		if (packetBytes.length >= 26) {
            battery = (int) packetBytes[25];
        } else if (serviceData != null) {
            battery = findServiceBattery(serviceData);
        } else {
            battery = null;
        }

		// Integer.MIN_VALUE marks a missing battery level, so the field can stay a primitive int.
		if (battery == null) {
			battery = Integer.MIN_VALUE;
		}

		return new BeaconPacket(packetBytes, uuid, major, minor, measuredPower, battery);
	}

	public UUID getUuid() {
		return uuid;
	}

	/**
	 * Battery, measured power and raw bytes are ignored, so two packets from one beacon with
	 * different battery readings are equal, matching hashCode.
	 */
	@Override public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		BeaconPacket that = (BeaconPacket) o;

		if (getMajor() != that.getMajor()) {
			return false;
		}
		if (getMinor() != that.getMinor()) {
			return false;
		}
		return !(getUuid() != null ? !getUuid().equals(that.getUuid()) : that.getUuid() != null);

	}

	@Override public int hashCode() {
		int result = getMajor();
		result = 31 * result + getMinor();
		result = 31 * result + (getUuid() != null ? getUuid().hashCode() : 0);
		return result;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getUuidString() {
		return uuid.toString();
	}

	@Override public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in the Parcel constructor, and the UUID travels as
	 * its two long halves.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(rawBytes);
		dest.writeInt(major);
		dest.writeInt(minor);
		dest.writeInt(measuredPower);
		dest.writeInt(battery);
		dest.writeLong(uuid.getMostSignificantBits());
		dest.writeLong(uuid.getLeastSignificantBits());
	}

	public BeaconPacket(byte[] rawBytes, UUID uuid, int major, int minor, int measuredPower, int battery) {
		this.rawBytes = rawBytes;
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
        this.battery = battery;
        this.uuid = uuid;
	}

	private BeaconPacket(Parcel in) {
		rawBytes = in.createByteArray();
		major = in.readInt();
		minor = in.readInt();
		measuredPower = in.readInt();
        battery = in.readInt();
        uuid = new UUID(in.readLong(), in.readLong());
	}

    /**
     * Reads the battery level from the last byte of a single 7-byte service data entry.
     * @param serviceData service data of the scan record
     *
     * @return the last byte of the only service data entry, or null if it can't be found.
     */
    private static Integer findServiceBattery(Map<ParcelUuid, byte[]> serviceData)
    {
        Integer battery = null;
        // With zero or several entries no single entry can be chosen, so null is returned.
        if (serviceData.size() == 1) {
            Map.Entry<ParcelUuid, byte[]> dataUuidEntry = serviceData.entrySet().iterator().next();
            byte[] serviceBytes = dataUuidEntry.getValue();
            if (serviceBytes != null && serviceBytes.length == 7) {
                battery = (int) serviceBytes[6];
            }
        }
        return battery;
    }

    public int getBattery()
    {
        return battery;
    }

	public static final Creator<BeaconPacket> CREATOR = new Creator<BeaconPacket>() {
		@Override public BeaconPacket createFromParcel(Parcel in) {
			return new BeaconPacket(in);
		}

		@Override public BeaconPacket[] newArray(int size) {
			return new BeaconPacket[size];
		}
	};

	public static List<BeaconPacket> parseAll(
            byte[] scanRecord, Map<ParcelUuid, byte[]> serviceData, Integer filterType) {
        ArrayList<BeaconPacket> packets = new ArrayList<>();


        int index = 0;
        while (index < scanRecord.length) {
            int pos = index;
            // The length byte counts the type byte plus the data, so the data is len - 1 bytes.
            // For example, length 26 at index 0 puts the type at 1 and data at 2 through 26, and
            // the next structure starts at 27. A zero length, or a record ending right after the
            // length byte, stops the walk.
            int len = scanRecord[pos++] & 0xFF;

            // Need enough room to hold a type field
            if (len == 0 || pos >= scanRecord.length) {
                break;
            };

            // Read the type field
            int type = BluetoothUtil.getIntFromByte(scanRecord[pos++]);
            // A zero type byte also ends the walk, with no later structures parsed.
            if (type == 0) {
                break;
            }

            if (filterType == null || type == filterType) {

                // copyOfRange pads with zeros past the array end, so this bound keeps a truncated
                // structure from being parsed with padded bytes.
                if (pos < scanRecord.length && pos + len - 1 <= scanRecord.length) {
                    byte[] packet = Arrays.copyOfRange(scanRecord, pos, pos + len - 1);
                    try {

                        // Data too short for the layout throws IllegalArgumentException, and the
                        // empty catch skips that structure while the walk continues.
                        BeaconPacket parsed = BeaconPacket.parse(packet, serviceData);
                        packets.add(parsed);
                    } catch (IllegalArgumentException e) {

                    }
                }
            }

            index += len + 1;
        }
        return packets;
    }
}
