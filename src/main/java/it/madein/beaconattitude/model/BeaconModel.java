package it.madein.beaconattitude.model;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.app.AppConstant;
import it.madein.beaconattitude.app.BeaconAttitudeApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Data model for founded beacon (generic)
 */
public class BeaconModel {
	// GENERIC FIELDS
	public String name = ""; // the name written in the parser
	public int type; // 0 - ibeacon : 1 - eddystoneURL : 2 - eddystoneUID : 3 - eddystoneTLM
	public String macAddress = ""; // the MAC address
	public int txPower = 0; // the transmission power
	public int rssi = 0; // RSSI
	// IBEACON FIELDS
	public String uuid = ""; // the UUID
	public int major = 0; // IBeacon Major
	public int minor = 0; // IBeacon Minor
	// EDDYSTONE-URL FIELDS
	public String eddystoneURL = ""; // the Eddystone URL
	// EDDYSTONE-UID FIELDS
	public String eddystoneUID = ""; // the Eddystone UID
	public String eddystoneInstance = ""; // the Eddystone Instance
	// EDDYSTONE-TLM FIELDS
	public int tlmVersion = 0; // TLM version
	public int tlmBatteryLevel = 0; // TLM battery level
    public float tlmTemperature = 0; // TLM temperature in °C
    public long tlmTransmissions = 0; // TLM transmissions count
    public long tlmElapsedTime = 0; // TLM elapsed time (in tenth of sec)
	// EXTRA FIELDS
	public double distance = 0.0; // the distance from device
	public long lastTime = 0; // the last time founded in milliseconds

    // UUID*.IT FIELDS
    public String webTitle = ""; // website title
    public String webDescription = ""; // website description
    public String favIconUrl = ""; // website icon url
    public String attitudeText = ""; // website content to show in #AttitudeMeter

    // Fields to recover Image URL from Keys
    public int templateType = 1;
    public String customUrl = "";
    public String beaconID = "";
    public int beaconNumber = -1;
    public boolean isPinned = false;

    // Serial number of the object
    public int number = 0;

    /*
     * BeaconModel Constructor
     */
    public BeaconModel() {
        name = "";
        type = 0;
        macAddress = "";
        txPower = 0;
        rssi = 0;
        uuid = "";
        major = 0;
        minor = 0;
        eddystoneURL = "";
        eddystoneUID = "";
        eddystoneInstance = "";
        tlmVersion = 0;
        tlmBatteryLevel = 0;
        tlmTemperature = 0; // in °C
        tlmTransmissions = 0;
        tlmElapsedTime = 0; // in tenth of sec
        distance = 0.0;
        lastTime = 0;
        webTitle = "";
        webDescription = "";
        favIconUrl = "";
        attitudeText = "";

        templateType = 1;
        customUrl = "";
        beaconID = "";
        beaconNumber = -1;
        isPinned = false;
    }

    /*
	 * Static methods to convert a ScanResult to the correct BeaconModel.
	 */
	public static BeaconModel makeNewModel(ScanResult result) {
		BeaconModel model = new BeaconModel();
		if (result.getDevice() != null) {
			model.name = result.getDevice().getName();
			model.macAddress = result.getDevice().getAddress(); // get the MAC address
		}
		// A device with no name, or no device at all, is shown as "N/A" so the suffixes always
		// follow a readable label.
		if (model.name == null || model.name.isEmpty()){
			model.name = "N/A";
		}
		model.rssi = result.getRssi(); // get the RSSI
		// parse Advertise data to obtain all informations
		List<ADStructure> structures = ADPayloadParser.getInstance().parse(result.getScanRecord().getBytes());
		// parse the packets
		for (ADStructure structure : structures) {
			if (structure instanceof EddystoneUID) {
				model.type = AppConstant.TYPE_EDDYSTONE_UID;
				model.name += " (Eddystone UID)";
				EddystoneUID uid = (EddystoneUID)structure;
				model.txPower = uid.getTxPower(); // the TX power
				// Only the string forms of namespace and instance are kept; the raw and combined
				// IDs are read but not stored.
				uid.getNamespaceId(); // the Eddystone namespace ID
				model.eddystoneUID = uid.getNamespaceIdAsString(); // the Eddystone namespace ID as hex to string
				uid.getInstanceId(); // the Eddystone instance ID
				model.eddystoneInstance = uid.getInstanceIdAsString(); // the Eddystone instance ID as hex to string
				uid.getBeaconId(); // the Eddystone Beacon ID
				uid.getBeaconIdAsString(); // the Eddystone Beacon ID as string (Namespace:Instance)
			} else if (structure instanceof EddystoneURL) {
				model.type = AppConstant.TYPE_EDDYSTONE_URL;
				model.name += " (Eddystone URL)";
				EddystoneURL url = (EddystoneURL)structure;
				model.txPower = url.getTxPower(); // the TX power
				model.eddystoneURL = url.getURL().toString(); // the Eddystone URL
			} else if (structure instanceof EddystoneTLM) {
				model.type = AppConstant.TYPE_EDDYSTONE_TLM;
				model.name += " (Eddystone TLM)";
				EddystoneTLM tlm = (EddystoneTLM)structure;
				model.tlmVersion = tlm.getTLMVersion(); // the TLM version
				model.tlmBatteryLevel = tlm.getBatteryVoltage(); // the TLM battery voltage
                // The cast drops the fractional part, so 21.75 °C is stored as 21.0.
                model.tlmTemperature = (int) tlm.getBeaconTemperature(); // the TLM temperature
                model.tlmTransmissions = tlm.getAdvertisementCount(); // the TLM transmissions count
                model.tlmElapsedTime = tlm.getElapsedTime(); // the TLM elapsed time (in tenth of sec)
			} else if (structure instanceof IBeacon) {
				model.type = AppConstant.TYPE_IBEACON;
				model.name += " (iBeacon)";
				IBeacon beacon = (IBeacon)structure;
				model.uuid = beacon.getUUID().toString();
				model.major = beacon.getMajor();
				model.minor = beacon.getMinor();
				model.txPower = beacon.getPower();
			}
		}

		// Calculate distance from signal and TX
		if (model.type == AppConstant.TYPE_IBEACON) {
			// distance if iBeacon (0)
			model.distance = calculateDistance(model.rssi, model.txPower);
		} else {
			// distance if other types (1-2-3)
			model.distance = calculateDistance(model.rssi, model.txPower-41);
		}

        // Get current date&time in milliseconds
		model.lastTime = Calendar.getInstance().getTimeInMillis();

		return model;
	}

	/*
	 * Calculates the distance from beacon.
	 */
	public static double calculateDistance(int rssi, int power) {
		if (rssi == 0) {
			return -1.0; // if we cannot determine distance, return -1.
		}

		double ratio = (double)rssi/power;
		// rssi correction
		double corr = 0.96d + (Math.pow(Math.abs(rssi), 3.0)) % 10.0d/150d;

		// With rssi -59 and power -59, ratio is 1.0 and the result is 1 × 1.02 = 1.02 m. Weaker
		// signals give ratio > 1 and use the second curve.
		if (ratio <= 1.0) {
			return (Math.pow(ratio, 9.98d)) * corr;
		} else {
			double accuracy = (0.89978d) * Math.pow(ratio, 7.71d) + 0.103d;
			return accuracy * corr;
		}
	}

	/*
	 * QuickSort Algorithm
	 */
	public static void QuickSort(ArrayList<BeaconModel> input, int fst, int lst) {
		if (fst < 0) return; // invalid index
		if (lst <= fst) return; // finished
		if (input.size() < lst) return; // error

		int mid = fst + (lst-fst)/2; // pivot
		BeaconModel pivot = input.get(mid); // pivot point
		int lt = fst; // to advance left
		int rt = lst;  // to advance right

		// This is a Hoare-style partition: after the loop, everything up to rt is roughly nearer
		// than the pivot and everything from lt on is roughly farther.
		while (lt <= rt) {
			// advance from left and right
			while (input.get(lt).distance*1.1d < pivot.distance) lt++;
			while (input.get(rt).distance*0.9d > pivot.distance) rt--;
			if (lt <= rt) {
				BeaconModel t = input.get(lt);
				input.set(lt, input.get(rt));
				input.set(rt, t);
				lt++; rt--;
			}
		}

		if (fst < rt) QuickSort(input, fst, rt); // sort lower part
		if (lst > lt) QuickSort(input, lt, lst); // sort higher part
	}

	/*
	 * Check if this beacon is AttitudeBeacon
	 */
	public boolean isAttitudeBeacon() {
        Pattern attitudePattern = Pattern.compile(AppConstant.ATTITUDE_NAME_PATTERN1);
        Pattern attitudeSlashPattern = Pattern.compile(AppConstant.ATTITUDE_NAME_PATTERN2);
        Matcher attitudeMatcher = attitudePattern.matcher(eddystoneURL.toLowerCase());
        Matcher attitudeSlashMatcher = attitudeSlashPattern.matcher(eddystoneURL.toLowerCase());
        if(attitudeMatcher.matches() || attitudeSlashMatcher.matches()) {
            String rawURL = eddystoneURL.substring(eddystoneURL.indexOf("://") + 3);
            String URLKey = rawURL.substring(rawURL.indexOf("/") + 1);
            String id = URLKey.substring(0, 4);
            String customBeaconNumberStr = URLKey.substring(4, 6);
            int customBeaconNumber;
            try {
                customBeaconNumber = Integer.parseInt(customBeaconNumberStr);
                // Only beacon numbers 1 to 3 are accepted; any other number, or non-digits, makes
                // the method return false.
                if (customBeaconNumber > 0 && customBeaconNumber < 4) {
                    beaconNumber = customBeaconNumber;
                    beaconID = id;
                    return true;
                }
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }
		return false;
	}

    /*
     * Check if this beacon is UUID.IT Beacon
     */
    public boolean isUuidBeacon() {
        // Lowercasing the URL makes the check case-insensitive; any scheme followed by
        // "://uuid.it/" and a path counts.
        Pattern uuidBeaconPattern = Pattern.compile(".*?(:\\/\\/uuid\\.it\\/.*)");
        Matcher uuidBeaconMatcher = uuidBeaconPattern.matcher(eddystoneURL.toLowerCase());
        if(uuidBeaconMatcher.matches()) {
            return true;
        }
        return false;
    }

    /*
     * Check if this beacon is UUID.BA Beacon
     */
    public boolean isUuidBABeacon() {
        // This always returns false.
        return false;
    }

    /*
     * Check if UUID.IT HTML Data is completed (title,description,icon,attitudetext)
     */
    public boolean isBeaconDataCompleted() {
        boolean isTitleCompleted = !webTitle.isEmpty() &&
                !webTitle.equalsIgnoreCase(BeaconAttitudeApp.getContext().getString(R.string.str_no_web_title));
        boolean isDescriptionCompleted = !webDescription.isEmpty() &&
                !webDescription.equalsIgnoreCase(BeaconAttitudeApp.getContext().getString(R.string.str_no_web_description)) &&
                isTitleCompleted;
        boolean isIConCompleted = !favIconUrl.isEmpty() && isDescriptionCompleted;
        // The attitude text is required only for AttitudeBeacons; other beacons pass this step as
        // soon as the icon check passes.
        boolean isAttitudeMeterCompleted = (!(isAttitudeBeacon()) || (
                !attitudeText.isEmpty() &&
                !attitudeText.equalsIgnoreCase(BeaconAttitudeApp.getContext().getString(R.string.str_no_beacon_text)))) && isIConCompleted;
        // An AttitudeBeacon with template 0 also needs a custom URL
        return !(isAttitudeBeacon() && templateType == 0 && customUrl.isEmpty()) && isAttitudeMeterCompleted;
    }
}
