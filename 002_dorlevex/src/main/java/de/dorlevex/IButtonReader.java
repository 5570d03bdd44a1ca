/*
 * Reads the logged temperature samples from the first DS1922 device on a DS9490 1-Wire adapter, or
 * uses fixed test data, and turns them into one JSON object with the device address, sample count,
 * readings, status and message. main loads the properties file, computes tzCorrectionMs from
 * IBUTTON_TZ, builds the JSON, then writes it as CSV if FILE_PATH is set and POSTs it if JWT is
 * set. The static fields properties, LOGGER and tzCorrectionMs are shared by all methods. main
 * must set tzCorrectionMs before getIButtonData runs, because every sample timestamp is shifted by
 * it.
 */
package de.dorlevex;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.OneWireContainer41;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class IButtonReader {

	/**
	 * Picks the data source in main: USE_TESTDATA calls getTestData instead of reading the device.
	 */
	enum Mode {
		NORMAL, USE_TESTDATA
	};

	/**
	 * A compile-time constant, so main reads the device unless this line is changed.
	 */
	private static final Mode mode = Mode.NORMAL;
	/**
	 * getIButtonData starts with this status and changes it to errors or success on each path.
	 */
	private final static String STATUS_INITIALIZED = "initialized";
	private final static String STATUS_ERRORS = "errors";
	private final static String STATUS_SUCCESS = "success";
	/**
	 * Read from the JVM system property properties.location when the class loads; if it is unset,
	 * opening the file in main throws and the run ends in main's catch.
	 */
	private final static String PROPERTYFILENAME = System.getProperty("properties.location");
	/**
	 * Loads of the mission results tried before the run ends with errors.
	 */
	private final static int MAX_LOAD_ATTEMPTS = 3;
	/**
	 * Filled once in main; the keys read are IBUTTON_TZ, FILE_PATH and JWT.
	 */
	private static Properties properties = new Properties();

	private static final Logger LOGGER = Logger.getLogger(IButtonReader.class.getName());
	/**
	 * Added in main so that log records also go to main.log.
	 */
	private static FileHandler fileTxt;
	private static SimpleFormatter formatterTxt;

	/**
	 * Milliseconds added to every device sample timestamp; main sets it before the device is read.
	 */
	private static long tzCorrectionMs;

	/**
	 * Returns the first adapter whose name contains DS9490, in enumeration order, or null after a
	 * warning if none matches.
	 */
	@SuppressWarnings("unchecked")
	private static DSPortAdapter getAdapter() {

		// enumerate through all the 1-Wire net adapters...
		Enumeration<DSPortAdapter> adapters = OneWireAccessProvider.enumerateAllAdapters();
		while (adapters.hasMoreElements()) {

			// get the next 1-Wire adapters
			DSPortAdapter adapter = adapters.nextElement();

			// get the adapter name
			String adapterName = adapter.getAdapterName();

			LOGGER.info("Checking Adapter: " + adapterName);
			if (adapterName.contains("DS9490")) {
				LOGGER.info("found iButton adapter");
				return adapter;
			}
		}

		LOGGER.warning("Could not find adapter named DS9490!");
		return null;
	}

	/**
	 * Tries the adapter's ports in order and stops at the first one that selects. A port that
	 * throws is logged and skipped. If no port selects, it throws, and getIButtonData records that
	 * as errors.
	 */
	private static void selectAdapterPort(DSPortAdapter adapter) throws Exception {
		Enumeration<String> portNames = adapter.getPortNames();

		while (portNames.hasMoreElements()) {
			String portName = portNames.nextElement();
			try {
				boolean selected = adapter.selectPort(portName);
				if (selected) {
					LOGGER.info("port selected: " + portName);
					return;
				}
			} catch (Exception ex) {
				LOGGER.warning(ex.getMessage());
				continue;
			}
		}
		LOGGER.warning("Could not select any port!");
		throw new Exception("no port selected");
	}

	/**
	 * Collects the result in json, while status and message record the outcome. Messages from
	 * several steps are joined with no separator. Any exception reaching the outer catch sets
	 * errors and appends its message. The finally block ends exclusive access on every path once
	 * an adapter was found.
	 */
	private static JSONObject getIButtonData() {
		DSPortAdapter adapter = null;
		OneWireContainer con = null;
		JSONObject json = new JSONObject();
		String status = STATUS_INITIALIZED;
		String message = "";

		try {
			// A null adapter makes the next call throw; the outer catch records that, and the
			// finally block skips endExclusive.
			adapter = getAdapter();

			// select port
			selectAdapterPort(adapter);

			// get exclusive access
			adapter.beginExclusive(true);

			// set next target device family code to 0x41
			// here to restrict to 'Thermachron' devices
			adapter.targetFamily(0x41);

			// enumerate through all of the 1-Wire containers...
			Enumeration<?> containers = adapter.getAllDeviceContainers();
			OneWireContainer41 thermachron = null;

			boolean containerFound = false;
			// Stops at the first container whose name contains DS1922. con still holds the last
			// element examined when nothing matches, so containerFound records the result instead
			// of con.
			while (containers.hasMoreElements()) {

				// get the next 1-Wire container
				con = (OneWireContainer) containers.nextElement();

				// stop at the first DS1922 device
				if (con.getName().contains("DS1922")) {
					containerFound = true;
					break;
				}
			}
			if (!containerFound) {
				LOGGER.warning("No temperature device found");
				status = STATUS_ERRORS;
				message += "No temperature device found";
			} else {
				thermachron = (OneWireContainer41) con;
				if (thermachron != null) {
					LOGGER.info("Found " + thermachron.getAddressAsString());
					json.put("ibuttonaddress", thermachron.getAddressAsString());

					boolean loaded = false;
					int attempts = 0;
					// Retries until loading succeeds, MAX_LOAD_ATTEMPTS times at most: the last
					// failure goes on to the outer catch. Each earlier failed attempt marks errors
					// and appends its message, and the success branch further down can still
					// overwrite the status.
					while (!loaded) {
						try {
							LOGGER.info("loading mission results");
							thermachron.loadMissionResults();
							loaded = true;
						} catch (Exception e) {
							// The first failure makes attempts 1, so with MAX_LOAD_ATTEMPTS at 3
							// failures one and two retry and the third rethrows.
							if (++attempts >= MAX_LOAD_ATTEMPTS)
								throw e;
							LOGGER.warning(e.getMessage());
							status = STATUS_ERRORS;
							message += e.getMessage();
						}
					}
					// Channel 0 is the one checked and read; if it is disabled, no readings are
					// added and the status is errors.
					if (!thermachron.getMissionChannelEnable(0)) {
						LOGGER.warning("Temperature Mission Not enabled");
						status = STATUS_ERRORS;
						message += "Temperature Mission Not enabled";
					} else {
						// get the number of samples in the mission
						int num_samples = thermachron.getMissionSampleCount(0);
						LOGGER.info("Number of samples : " + num_samples);
						json.put("number_of_samples", num_samples);

						// walk through the samples
						for (int i = 0; i < num_samples; i++) {
							double sample_temperature = thermachron.getMissionSample(0, i);
							// The shift moves each timestamp by the zone difference; with
							// tzCorrectionMs = -3,600,000 each sample time becomes one hour
							// earlier.
							long time = thermachron.getMissionSampleTimeStamp(0, i) + tzCorrectionMs;

							JSONObject entry = new JSONObject();
							entry.put("time", time);
							entry.put("temp", sample_temperature);
							// append creates the readings array on the first call, so with zero
							// samples the key is never created.
							json.append("readings", entry);
						}
						LOGGER.info("successfully read samples from iButton");
						status = STATUS_SUCCESS;
						message += "successfully read samples from iButton";
					}
				} else {
					LOGGER.warning("Could not connect to iButton");
					status = STATUS_ERRORS;
					message += "Could not connect to iButton";
				}
			}
		} catch (Exception ex) {
			status = STATUS_ERRORS;
			message += ex.getMessage();
			LOGGER.warning(ex.getMessage());
		} finally {
			// end exclusive adapter access
			if (adapter != null) {
				adapter.endExclusive();
			}
		}
		// status and message are set on every path, including after a caught exception.
		json.put("status", status);
		json.put("message", message);
		return json;
	}

	/**
	 * Fixed data with the same keys as getIButtonData and status success, so writeCSV and
	 * sendToServer handle it like a device read.
	 */
	private static JSONObject getTestData() {
		JSONObject json = new JSONObject();
		String status = STATUS_SUCCESS;
		String message = "This is test data";

		json.put("ibuttonaddress", "430000004A92D641");
		json.put("number_of_samples", 8);

		JSONObject reading1 = new JSONObject();
		reading1.put("time", 1701054000000L);
		reading1.put("temp", 22.852925688702268);
		json.append("readings", reading1);

		JSONObject reading2 = new JSONObject();
		reading2.put("time", 1701054900000L);
		reading2.put("temp", 36.35265976937106);
		json.append("readings", reading2);

		JSONObject reading3 = new JSONObject();
		reading3.put("time", 1701055800000L);
		reading3.put("temp", 37.54026523665624);
		json.append("readings", reading3);

		JSONObject reading4 = new JSONObject();
		reading4.put("time", 1701056700000L);
		reading4.put("temp", 36.132727);
		json.append("readings", reading4);

		JSONObject reading5 = new JSONObject();
		reading5.put("time", 1701057600000L);
		reading5.put("temp", 36.318361);
		json.append("readings", reading5);

		JSONObject reading6 = new JSONObject();
		reading6.put("time", 1701058500000L);
		reading6.put("temp", 37.508265);
		json.append("readings", reading6);

		JSONObject reading7 = new JSONObject();
		reading7.put("time", 1701059400000L);
		reading7.put("temp", 23.509399);
		json.append("readings", reading7);

		JSONObject reading8 = new JSONObject();
		reading8.put("time", 1701060300000L);
		reading8.put("temp", 22.12345);
		json.append("readings", reading8);

		JSONObject reading9 = new JSONObject();
		reading9.put("time", 1701164401000L);
		reading9.put("temp", 22.38191710572502);
		json.append("readings", reading9);

		JSONObject reading10 = new JSONObject();
		reading10.put("time", 1701165301000L);
		reading10.put("temp", 23.945124108280943);
		json.append("readings", reading10);

		JSONObject reading11 = new JSONObject();
		reading11.put("time", 1701166201000L);
		reading11.put("temp", 34.693943941626394);
		json.append("readings", reading11);

		JSONObject reading12 = new JSONObject();
		reading12.put("time", 1701167101000L);
		reading12.put("temp", 36.38273038569817);
		json.append("readings", reading12);

		JSONObject reading13 = new JSONObject();
		reading13.put("time", 1701168001000L);
		reading13.put("temp", 36.57000108791762);
		json.append("readings", reading13);

		JSONObject reading14 = new JSONObject();
		reading14.put("time", 1701168901000L);
		reading14.put("temp", 36.4451911312279);
		json.append("readings", reading14);

		JSONObject reading15 = new JSONObject();
		reading15.put("time", 1701169801000L);
		reading15.put("temp", 36.69512579664526);
		json.append("readings", reading15);

		JSONObject reading16 = new JSONObject();
		reading16.put("time", 1701170701000L);
		reading16.put("temp", 36.32032305387578);
		json.append("readings", reading16);

		JSONObject reading17 = new JSONObject();
		reading17.put("time", 1701171601000L);
		reading17.put("temp", 20.818198477619806);
		json.append("readings", reading17);

		JSONObject reading18 = new JSONObject();
		reading18.put("time", 1701172501000L);
		reading18.put("temp", 36.00486259658802);
		json.append("readings", reading18);

		JSONObject reading19 = new JSONObject();
		reading19.put("time", 1701173401000L);
		reading19.put("temp", 36.81715005454421);
		json.append("readings", reading19);

		JSONObject reading20 = new JSONObject();
		reading20.put("time", 1701174301000L);
		reading20.put("temp", 36.62943014509248);
		json.append("readings", reading20);

		JSONObject reading21 = new JSONObject();
		reading21.put("time", 1701175201000L);
		reading21.put("temp", 36.50427944578694);
		json.append("readings", reading21);

		JSONObject reading22 = new JSONObject();
		reading22.put("time", 1701176101000L);
		reading22.put("temp", 36.44170286823285);
		json.append("readings", reading22);

		JSONObject reading23 = new JSONObject();
		reading23.put("time", 1701177001000L);
		reading23.put("temp", 35.31654725732203);
		json.append("readings", reading23);

		JSONObject reading24 = new JSONObject();
		reading24.put("time", 1701177901000L);
		reading24.put("temp", 30.316547257322032);
		json.append("readings", reading24);

		JSONObject reading25 = new JSONObject();
		reading25.put("time", 1701178801000L);
		reading25.put("temp", 19.316547257322032);
		json.append("readings", reading25);

		JSONObject reading26 = new JSONObject();
		reading26.put("time", 1701179701000L);
		reading26.put("temp", 19.253968223965305);
		json.append("readings", reading26);

		JSONObject reading27 = new JSONObject();
		reading27.put("time", 1701180601000L);
		reading27.put("temp", 19.191388372007697);
		json.append("readings", reading27);

		JSONObject reading28 = new JSONObject();
		reading28.put("time", 1701181501000L);
		reading28.put("temp", 19.191388372007697);
		json.append("readings", reading28);

		json.put("status", status);
		json.put("message", message);

		return json;
	}

	/**
	 * Splits the token on dots, Base64url-decodes the second part, parses it as JSON and returns
	 * the named string field. Fewer than two parts, bad Base64, invalid JSON or a missing field
	 * all end in the catch, which logs the problem and returns an empty string.
	 */
	private static String getFieldFromToken(String token, String fieldName) {
		String field;
		try {
			String[] parts = token.split("\\."); // Splitting header, payload and whole signature
			String payload = parts[1];

			// Decoding the Payload using Base64 decoder
			byte[] decodedBytes = Base64.getUrlDecoder().decode(payload);
			String decodedString = new String(decodedBytes);

			JSONObject payloadjson = new JSONObject(decodedString);
			field = payloadjson.getString(fieldName);
			LOGGER.info("field " + fieldName + " found: " + field);
		} catch (Exception e) {
			LOGGER.warning("getFieldFromToken(): " + e.getMessage());
			field = "";
		}
		return field;
	}

	/**
	 * Uses the JWT property both to find the server and as the bearer credential. It posts the
	 * JSON, then logs the response code and body. Every exception is logged and swallowed, so a
	 * failed send does not stop main.
	 */
	private static void sendToServer(JSONObject json) {
		try {
			String token = properties.getProperty("JWT");
			String url = getFieldFromToken(token, "url");
			String dest = getFieldFromToken(token, "dest");

			String protocol = "https";
			// Only the exact dest value development selects http; any other value, including an
			// empty string, keeps https.
			if ("development".equals(dest)) {
				protocol = "http";
			}

			// The four-argument URI constructor takes the url claim as the host, so the claim is
			// combined with the fixed path /api/tempdata.
			URL endpoint = new URI(protocol, url, "/api/tempdata", null).toURL();

			HttpURLConnection con;

			if (endpoint.getProtocol() == "https") {
				con = (HttpsURLConnection) endpoint.openConnection();

				con.setRequestMethod("POST");
				con.setRequestProperty("Authorization", "Bearer " + token);
				con.setDoOutput(true);
			} else {
				con = (HttpURLConnection) endpoint.openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("Authorization", "Bearer " + token);
				con.setDoOutput(true);
			}

			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			LOGGER.info("Sending request to URL : " + endpoint);
			// JSON text is UTF-8; writeBytes would drop the high byte of each character.
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
			out.close();
			// For an error status, getInputStream throws, so the outer catch logs the exception
			// instead of a response body.
			int responseCode = con.getResponseCode();
			LOGGER.info("Response Code : " + responseCode);
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			LOGGER.info(response.toString());
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
		}
	}

	/**
	 * Writes a CSV only when the JSON status is success: three header rows, then one row per
	 * reading. The file goes in the FILE_PATH directory and is named after the current time.
	 * Exceptions are logged, and the writer is closed if it was opened.
	 */
	private static void writeCSV(JSONObject json) {
		PrintWriter pw = null;
		try {
			if (json.getString("status") == STATUS_SUCCESS) {
				LOGGER.info("writing data to CSV");
				int numSamples = json.getInt("number_of_samples");

				// Prints weekday, month, day, year, time, the numeric offset such as +0100 after
				// GMT, and the full zone name, all in the system default zone.
				DateTimeFormatter dtformatter = DateTimeFormatter
						.ofPattern("E MMM dd yyyy HH:mm:ss 'GMT'xxxx (zzzz)")
						.withZone(ZoneId.systemDefault());

				// Two runs in the same second get the same name; createNewFile then leaves the
				// file as it is and FileWriter overwrites it.
				DateTimeFormatter fileNameFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

				ZonedDateTime now = ZonedDateTime.now();
				String currentDate = now.format(dtformatter);
				File file = Paths.get(properties.getProperty("FILE_PATH"),
						now.format(fileNameFormatter) + ".csv").toFile();

				LOGGER.info("writing to file: " + file.getAbsolutePath());
				
				file.createNewFile();
				FileWriter fw = new FileWriter(file);
				pw = new PrintWriter(fw);
				pw.print("Name,Device_ID,Download_Date,Reference_Date,Log_Interval,Log_Count,Location_Lat,Location_Lng,Temp_Units,Temp_Calibration\r\n");
				// Only the sample count and download time vary; the other metadata columns are
				// constant text.
				pw.printf(Locale.ROOT, "iButton,iButton,%s,Not set,unknown,%d,0,0,Celsius,1\r\n", currentDate, numSamples);
				pw.print("index,date,temperature,,,,,,,\r\n");

				// With zero samples this key is absent, and no reading rows follow the header rows.
				JSONArray readings = json.optJSONArray("readings", new JSONArray());
				for (int i = 0; i < readings.length(); i++) {
					JSONObject reading = readings.getJSONObject(i);
					// Stored times already include tzCorrectionMs and are shown in the system
					// zone.
					String time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(reading.getLong("time")),
							ZoneId.systemDefault()).format(dtformatter);
					double temp = reading.getDouble("temp");

					// Numbers in a fixed locale, so a decimal comma never splits a column.
					pw.printf(Locale.ROOT, "%d,%s,%f,,,,,,,\r\n", i, time, temp);
				}
				// Closed here on success; the catch closes it when an exception occurs.
				pw.close();
				
			} else {
				LOGGER.warning("JSON data does not have success status. skipping writing to CSV");
			}
		} catch (Exception e) {
			LOGGER.warning("Something went wrong in writeCSV:" + e.getMessage());
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * Sets up logging, loads the properties and requires IBUTTON_TZ. It computes the time-zone
	 * correction before reading the data, then passes the same JSON to both outputs. The CSV is
	 * skipped for a non-success status, but sendToServer posts the JSON whatever its status.
	 */
	public static void main(String[] args) {
		LOGGER.setLevel(Level.INFO);

		try {
			// create a TXT formatter
			formatterTxt = new SimpleFormatter();
			// A FileHandler built from only a pattern does not append, so each run replaces
			// main.log in the working directory.
			fileTxt = new FileHandler("main.log");
			fileTxt.setFormatter(formatterTxt);
			LOGGER.addHandler(fileTxt);

			LOGGER.info("Starting iButtonReader");

			try (FileInputStream in = new FileInputStream(PROPERTYFILENAME)) {
				properties.load(in);
			}

			// A missing or empty IBUTTON_TZ ends the run before the device is touched and before
			// any output is written.
			if (properties.getProperty("IBUTTON_TZ") == null
					|| properties.getProperty("IBUTTON_TZ").length() <= 0) {
				LOGGER.warning("no time zone specified. The property file needs to contain an entry IBUTTON_TZ");
				return;
			}
			String tzString = properties.getProperty("IBUTTON_TZ");
			LocalDateTime now = LocalDateTime.now();
			// An unknown zone id throws here and ends the run in main's catch.
			ZoneId zone = ZoneId.of(tzString);

			ZoneId systemZone = ZoneId.systemDefault();
			Instant nowInstant = now.atZone(systemZone).toInstant();
			// Difference between the same wall-clock time read in the system zone and in the
			// iButton zone, each with its own daylight saving. For example, system zone UTC and
			// IBUTTON_TZ at UTC+1 gives -1 hour, so tzCorrectionMs = -3,600,000.
			Duration zoneCorrection = Duration.between(
					nowInstant,
					now.atZone(zone).toInstant());
			
			// toHours truncates, so a 30-minute difference is logged as 0 hour(s) while
			// tzCorrectionMs still holds 1,800,000 ms.
			LOGGER.info("iButton is in time zone " + tzString
			+ ". timezone correction: " + zoneCorrection.toHours() + " hour(s)");

			// Uses whole seconds only; zone offsets are whole seconds, so no part of the
			// difference is lost.
			tzCorrectionMs = zoneCorrection.getSeconds() * 1000;

			JSONObject iButtonData;
			switch (mode) {
				case USE_TESTDATA:
					iButtonData = getTestData();
					break;
				default:
					iButtonData = getIButtonData();
					break;
			}

			// The default of an empty string treats a missing key the same as an empty one, so
			// neither output runs without its key.
			if (properties.getProperty("FILE_PATH", "").length() > 0) {
				writeCSV(iButtonData);
			}
			if (properties.getProperty("JWT", "").length() > 0) {
				sendToServer(iButtonData);
			}

		} catch (Exception ex) {
			LOGGER.warning(ex.getMessage());
		}
	}
}
