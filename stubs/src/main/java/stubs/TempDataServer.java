package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in of the temperature-data web API, a server that can't be had here. It takes
 * POST /api/tempdata on 127.0.0.1 and refuses a request without a bearer token. Of a JSON whose
 * status is "success" it appends each reading as "address,time,temp" to the readings file and
 * answers how many it stored; any other JSON it refuses with the JSON's message.
 * 
 * Usage: TempDataServer port readings-file
 */
public class TempDataServer {

	private final HttpServer m_oServer;
	private final File m_oReadingsFile;

	public TempDataServer(int iPort, File oReadingsFile) throws IOException {
		m_oReadingsFile = oReadingsFile;
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
		m_oServer.createContext("/api/tempdata", this::handle);
		m_oServer.start();
	}

	public int getPort() {
		return m_oServer.getAddress().getPort();
	}

	public void close() {
		m_oServer.stop(0);
	}

	private void handle(HttpExchange oExchange) throws IOException {
		String sAuthorization = oExchange.getRequestHeaders().getFirst("Authorization");
		JSONObject oAnswer = new JSONObject();
		int iCode;
		if (!"POST".equals(oExchange.getRequestMethod())) {
			iCode = 405;
			oAnswer.put("message", "POST only");
		} else if (sAuthorization == null || !sAuthorization.startsWith("Bearer ") || sAuthorization.trim().length() <= 6) {
			iCode = 401;
			oAnswer.put("message", "no bearer token");
		} else {
			JSONObject oData = new JSONObject(new String(oExchange.getRequestBody().readAllBytes(), "UTF-8"));
			if (!"success".equals(oData.optString("status"))) {
				iCode = 400;
				oAnswer.put("message", oData.optString("message"));
			} else {
				JSONArray oReadings = oData.optJSONArray("readings");
				int iStored = (oReadings == null) ? 0 : oReadings.length();
				synchronized (this) {
					try (FileWriter oOut = new FileWriter(m_oReadingsFile, true)) {
						for (int i = 0; i < iStored; i++) {
							JSONObject oReading = oReadings.getJSONObject(i);
							oOut.write(oData.optString("ibuttonaddress") + "," + oReading.getLong("time") + "," + oReading.getDouble("temp") + "\n");
						}
					}
				}
				iCode = 200;
				oAnswer.put("stored", iStored);
			}
		}
		System.out.println("TempDataServer: " + iCode + " " + oAnswer);
		byte[] byAnswer = oAnswer.toString().getBytes("UTF-8");
		oExchange.getResponseHeaders().set("Content-Type", "application/json");
		oExchange.sendResponseHeaders(iCode, byAnswer.length);
		try (OutputStream oOut = oExchange.getResponseBody()) {
			oOut.write(byAnswer);
		}
	}

	public static void main(String[] args) throws Exception {
		TempDataServer oServer = new TempDataServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("TempDataServer: listening on 127.0.0.1:" + oServer.getPort());
	}
}
