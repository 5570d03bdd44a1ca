package de.dorlevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalsemi.onewire.OneWireAccessProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.TempDataServer;

/**
 * Runs the reader as a user does, one JVM a run, against the simulated bus and the web API
 * stand-in; the token's host is localhost, reached through the stand-in as the run's HTTP proxy.
 */
public class IButtonReaderTest {

	/**
	 * The device that gets the mission in each bus. The other device id, when alone on the bus,
	 * ends in "No temperature device found".
	 */
	private static final String DS1922 = "430000004A92D641";
	/**
	 * Header and payload are unpadded base64url JSON; the payload's url is localhost, which the
	 * child reaches through the proxy.
	 */
	private static final String TOKEN = part("{\"alg\":\"HS256\"}") + "." + part("{\"url\":\"localhost\",\"dest\":\"development\"}") + ".c2ln";

	@Rule
	public TemporaryFolder m_oFolder = new TemporaryFolder();

	private TempDataServer m_oApi;
	private File m_oReadings;

	private static String part(String sJson) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(sJson.getBytes());
	}

	/**
	 * The classpath entry that holds the class, so the child JVM gets the reader, the 1-Wire
	 * library and the JSON library.
	 */
	private static String location(Class<?> oClass) throws Exception {
		return new File(oClass.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Before
	public void startApi() throws Exception {
		m_oReadings = new File(m_oFolder.getRoot(), "readings.txt");
		m_oApi = new TempDataServer(0, m_oReadings);
	}

	@After
	public void stopApi() {
		m_oApi.close();
	}

	/**
	 * Runs the reader in a folder of its own with the properties and the bus; returns the folder,
	 * which holds main.log and the CSV folder "csv".
	 */
	private File run(String sProperties, String sBus) throws Exception {
		// UTC and en_US fix the zone and number format that the CSV assertions spell out.
		return run(sProperties, sBus, "UTC", "en", "US");
	}

	/**
	 * The same in the system zone and locale given.
	 */
	private File run(String sProperties, String sBus, String sZone, String sLanguage, String sCountry) throws Exception {
		File oRun = m_oFolder.newFolder();
		File oCsv = new File(oRun, "csv");
		oCsv.mkdir();
		File oProperties = new File(oRun, "reader.properties");
		// Backslashes become '/' because a properties file reads a backslash as an escape, which
		// would mangle a Windows path.
		Files.write(oProperties.toPath(), (sProperties + "FILE_PATH=" + oCsv.getPath().replace('\\', '/') + "\nJWT=" + TOKEN + "\n").getBytes());
		File oBus = new File(oRun, "bus.txt");
		Files.write(oBus.toPath(), sBus.getBytes());
		String sClassPath = location(IButtonReader.class) + File.pathSeparator + location(OneWireAccessProvider.class) + File.pathSeparator + location(JSONObject.class);
		Process oProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.timezone=" + sZone, "-Duser.language=" + sLanguage, "-Duser.country=" + sCountry,
				"-Dproperties.location=" + oProperties.getPath(), "-Donewire.bus=" + oBus.getPath(),
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + m_oApi.getPort(), "-Dhttp.nonProxyHosts=",
				"-cp", sClassPath, "de.dorlevex.IButtonReader")
				.directory(oRun).redirectErrorStream(true).redirectOutput(new File(oRun, "out.txt")).start();
		boolean bEnded = oProcess.waitFor(60, TimeUnit.SECONDS);
		// A child still running after 60 s is killed here, and the assert then fails the test, so
		// no JVM outlives it.
		oProcess.destroyForcibly();
		assertTrue(bEnded);
		return oRun;
	}

	private static String log(File oRun) throws Exception {
		return new String(Files.readAllBytes(new File(oRun, "main.log").toPath()));
	}

	@Test
	public void readsTheMissionWritesTheCsvAndUploadsIt() throws Exception {
		// Etc/GMT-2 is UTC+2, because POSIX-style zone names reverse the sign.
		File oRun = run("IBUTTON_TZ=Etc/GMT-2\n", "adapter DS2480B COM1\nadapter DS9490 USB1\ndevice 0500000012345601\ndevice " + DS1922 + "\n"
				+ "mission " + DS1922 + " true 2023-11-27T03:00:00Z 600 22.5 23.25 -4.125\n");

		File[] oCsvs = new File(oRun, "csv").listFiles();
		assertEquals(1, oCsvs.length);
		List<String> vRows = Files.readAllLines(oCsvs[0].toPath());
		assertTrue(vRows.get(1).matches("iButton,iButton,.*,Not set,unknown,3,0,0,Celsius,1"));
		assertEquals("index,date,temperature,,,,,,,", vRows.get(2));
		// two hours earlier: the zone correction from UTC+2 to the system zone, UTC
		assertEquals("0,Mon Nov 27 2023 01:00:00 GMT+0000 (Coordinated Universal Time),22.500000,,,,,,,", vRows.get(3));
		assertEquals("1,Mon Nov 27 2023 01:10:00 GMT+0000 (Coordinated Universal Time),23.250000,,,,,,,", vRows.get(4));
		assertEquals("2,Mon Nov 27 2023 01:20:00 GMT+0000 (Coordinated Universal Time),-4.125000,,,,,,,", vRows.get(5));
		assertEquals(6, vRows.size());

		// Each reading is id, epoch milliseconds and value. Consecutive times differ by 600000 ms,
		// the 600 s interval, and values are sent as given rather than with six decimals.
		assertArrayEquals(new String[] { DS1922 + ",1701046800000,22.5", DS1922 + ",1701047400000,23.25", DS1922 + ",1701048000000,-4.125" },
				Files.readAllLines(m_oReadings.toPath()).toArray());
		assertTrue(log(oRun).contains("Response Code : 200"));
	}

	@Test
	public void aZoneInDstAndADecimalCommaKeepTimesAndColumns() throws Exception {
		// Picks whichever of the two zones is now in daylight saving, so the run's zone is in DST.
		String sZone = ZoneId.of("Europe/Berlin").getRules().isDaylightSavings(Instant.now()) ? "Europe/Berlin" : "Australia/Sydney";
		File oRun = run("IBUTTON_TZ=" + sZone + "\n", "adapter DS9490 USB1\ndevice " + DS1922 + "\n"
				+ "mission " + DS1922 + " true 2023-11-27T03:00:00Z 600 22.5\n", sZone, "de", "DE");
		// Here IBUTTON_TZ equals the system zone, so no correction applies: the time is 7200000 ms
		// later than the first test's first reading, which was shifted back two hours from UTC+2.
		assertArrayEquals(new String[] { DS1922 + ",1701054000000,22.5" }, Files.readAllLines(m_oReadings.toPath()).toArray());
		List<String> vRows = Files.readAllLines(new File(oRun, "csv").listFiles()[0].toPath());
		assertTrue(vRows.get(3).matches("0,[^,]*,22\\.500000,,,,,,,"));
	}

	@Test
	public void aMissionWithoutSamplesWritesTheHeaderRows() throws Exception {
		File oRun = run("IBUTTON_TZ=UTC\n", "adapter DS9490 USB1\ndevice " + DS1922 + "\nmission " + DS1922 + " true 2023-11-27T03:00:00Z 600\n");
		List<String> vRows = Files.readAllLines(new File(oRun, "csv").listFiles()[0].toPath());
		// Only the three header rows remain, and the settings row counts 0 samples where the first
		// test counted 3.
		assertEquals(3, vRows.size());
		assertTrue(vRows.get(1).matches("iButton,iButton,.*,Not set,unknown,0,0,0,Celsius,1"));
	}

	@Test
	public void failuresEndWithTheirMessageAndNoCsv() throws Exception {
		File oRun = run("IBUTTON_TZ=UTC\n", "adapter DS9490 USB1\ndevice 0500000012345601\n");
		assertTrue(log(oRun).contains("No temperature device found"));
		assertTrue(log(oRun).contains("Response Code : 400"));
		assertEquals(0, new File(oRun, "csv").list().length);

		oRun = run("IBUTTON_TZ=UTC\n", "adapter DS9490 USB1\ndevice " + DS1922 + "\nmission " + DS1922 + " false 2023-11-27T03:00:00Z 600 22.5\n");
		assertTrue(log(oRun).contains("Temperature Mission Not enabled"));
		assertEquals(0, new File(oRun, "csv").list().length);

		// a mission that keeps failing to load ends the run after a few tries
		oRun = run("IBUTTON_TZ=UTC\n", "adapter DS9490 USB1\ndevice " + DS1922 + "\nmission " + DS1922 + " true 2023-11-27T03:00:00Z 600 22.5 bad\n");
		// "bad" fails number parsing, and its message stays in the log.
		assertTrue(log(oRun).contains("For input string: \"bad\""));
		assertEquals(0, new File(oRun, "csv").list().length);

		// This bus has only a DS2480B adapter, while the reader looks for DS9490.
		oRun = run("IBUTTON_TZ=UTC\n", "adapter DS2480B COM1\ndevice " + DS1922 + "\n");
		assertTrue(log(oRun).contains("Could not find adapter named DS9490"));
		assertEquals(0, new File(oRun, "csv").list().length);

		// Without IBUTTON_TZ the run stops before any request, so the readings file is never
		// created.
		oRun = run("", "adapter DS9490 USB1\ndevice " + DS1922 + "\n");
		assertTrue(log(oRun).contains("no time zone specified"));
		assertFalse(log(oRun).contains("Sending request"));
		assertEquals(0, new File(oRun, "csv").list().length);
		assertFalse(m_oReadings.exists());
	}
}
