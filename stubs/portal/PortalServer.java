// Stand-in for the web portal the app talks to (README, section "Portal stand-in"). Listens on 127.0.0.1 only and keeps
// accounts, units' patients, texts, registrations and received measures in a JSON data file, written back on every change.
// Start: java -cp <classes>:<jackson jars> portal.PortalServer <port> <data file>
package portal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PortalServer {

	private static final List<String> MEASURE_PATHS = List.of("/RegPressione", "/RegGlicemia", "/RegOssimetria", "/RegPeso",
			"/RegECG", "/RegCardioLab", "/RegTracker");
	// Measure for a patient the sender may not send for: ws_error_005 ("Errore in verifica account")
	private static final int NOT_AUTHORISED = 5;
	private static final String CF_FORMAT = "[A-Z]{6}[0-9LMNPQRSTUV]{2}[ABCDEHLMPRST][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]";

	private final ObjectMapper mapper = new ObjectMapper();
	private final File dataFile;
	private final ObjectNode data;
	private final HttpServer server;

	private static class Fault extends Exception {
		final int code;

		Fault(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public PortalServer(int port, File dataFile) throws IOException {
		this.dataFile = dataFile;
		data = (ObjectNode) mapper.readTree(dataFile);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PortalServer s = new PortalServer(Integer.parseInt(args[0]), new File(args[1]));
		s.start();
		System.out.println("Portal stand-in on 127.0.0.1:" + s.getPort());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		ObjectNode out = mapper.createObjectNode();
		try {
			JsonNode in = mapper.readTree(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			if (!in.isObject())
				status = 400;
			else if (path.equals("/GetText") || path.equals("/GetUserInfo") || path.equals("/GetPatients") || path.equals("/RegPatient")
					|| path.equals("/RegPatientPhysician") || path.equals("/SetTrackerUserData") || MEASURE_PATHS.contains(path)) {
				try {
					JsonNode result = answer(path, in);
					out.put("c_err", 0).put("err_msg", "");
					if (result != null)
						out.set("result", result);
				} catch (Fault f) {
					out.put("c_err", f.code).put("err_msg", f.getMessage());
				}
			} else
				status = 404;
		} catch (IOException | RuntimeException e) {
			status = 400;
		}
		byte[] body = status == 200 ? mapper.writeValueAsBytes(out) : new byte[0];
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private JsonNode answer(String path, JsonNode in) throws Fault, IOException {
		JsonNode ud = in.path("userData");
		switch (path) {
		case "/GetText":
			JsonNode t = data.path("texts").get(s(in, "type"));
			if (t == null)
				throw new Fault(-1, "Testo non disponibile");
			return t;
		case "/GetUserInfo":
			return login(s(in, "userId"), s(in, "pw"), false).get("user");
		case "/GetPatients":
			JsonNode user = login(s(in, "userId"), s(in, "pw"), false).get("user");
			if (user.path("usrtype").asInt() != 0 || !units(user).contains(s(in, "unitIcode")))
				throw new Fault(-204, "Utente non medico dell'unita'");
			return data.path("patients").path(s(in, "unitIcode")).isArray() ? data.path("patients").get(s(in, "unitIcode")) : mapper.createArrayNode();
		case "/RegPatient":
			return regPatient(in);
		case "/RegPatientPhysician":
			regPatientPhysician(in);
			return null;
		case "/SetTrackerUserData":
			((ObjectNode) login(s(ud, "userId"), s(ud, "pw"), true).get("user")).put("height", s(in, "height")).put("weight", s(in, "weight"))
					.put("activityTarget", s(in, "stepsTarget")).put("activityLevel", s(in, "activityLevel"));
			save();
			return null;
		default:
			return measure(path, in);
		}
	}

	private static String s(JsonNode n, String key) {
		return n.path(key).asText("");
	}

	// Account for userId/pw (pw plain, or in the app's stored form: Base64 of the UTF-8 bytes)
	private JsonNode login(String userId, String pw, boolean stored) throws Fault {
		for (JsonNode a : data.withArray("accounts")) {
			if (!s(a, "userId").equals(userId))
				continue;
			String p = s(a, "pw");
			if (!(stored ? Base64.getEncoder().encodeToString(p.getBytes(StandardCharsets.UTF_8)) : p).equals(pw))
				throw new Fault(-113, "Password errata");
			if (!a.path("active").asBoolean())
				throw new Fault(-359, "Account non attivo");
			return a;
		}
		throw new Fault(-204, "Utente sconosciuto");
	}

	private static List<String> units(JsonNode user) {
		List<String> l = new ArrayList<>();
		user.path("LUO").forEach(uo -> l.add(s(uo, "spIcode")));
		return l;
	}

	private List<JsonNode> allPatients() {
		List<JsonNode> l = new ArrayList<>();
		data.path("patients").forEach(unit -> unit.forEach(l::add));
		data.path("registrations").forEach(l::add);
		return l;
	}

	private JsonNode regPatient(JsonNode in) throws Fault, IOException {
		String cf = s(in, "paFiscale").toUpperCase(), mail = s(in, "paEmail");
		if (!cf.matches(CF_FORMAT))
			throw new Fault(39, "Codice fiscale errato");
		for (JsonNode a : data.withArray("accounts"))
			if (s(a.path("user"), "email").equalsIgnoreCase(mail))
				throw new Fault(35, "E-mail gia' registrata");
		for (JsonNode p : allPatients()) {
			if (s(p, "paEmail").equalsIgnoreCase(mail))
				throw new Fault(35, "E-mail gia' registrata");
			if (s(p, "paFiscale").equalsIgnoreCase(cf))
				throw new Fault(32, "Paziente gia' registrato");
		}
		boolean known = false;
		for (JsonNode c : data.withArray("cities"))
			known |= c.asText().equalsIgnoreCase(s(in, "paCity").trim());
		if (!known)
			throw new Fault(31, "Comune sconosciuto");
		ArrayNode regs = data.withArray("registrations");
		String id = String.format("REG%04d", regs.size() + 1);
		regs.add(((ObjectNode) in.deepCopy()).put("paIden", id));
		save();
		return mapper.createObjectNode().put("paIden", id);
	}

	// Links the registered patient (paIden) to the physicians named in paMedMail/paHkMedMail: joins each one's unit
	private void regPatientPhysician(JsonNode in) throws Fault, IOException {
		ObjectNode reg = null;
		for (JsonNode r : data.withArray("registrations"))
			if (!s(in, "paIden").isEmpty() && s(r, "paIden").equals(s(in, "paIden")))
				reg = (ObjectNode) r;
		if (reg == null)
			throw new Fault(38, "Registrazione non trovata");
		List<String> units = new ArrayList<>();
		for (String mail : (s(in, "paMedMail") + "," + s(in, "paHkMedMail")).split(",")) {
			if (mail.trim().isEmpty())
				continue;
			List<String> found = new ArrayList<>();
			for (JsonNode ph : data.withArray("physicians"))
				if (s(ph, "email").equalsIgnoreCase(mail.trim()))
					found.add(s(ph, "unit"));
			if (found.size() > 1)
				throw new Fault(37, "Medico ambiguo: " + mail.trim());
			units.addAll(found);
			if (found.isEmpty())
				throw new Fault(36, "Medico sconosciuto: " + mail.trim());
		}
		if (units.isEmpty())
			throw new Fault(36, "Medico non indicato");
		reg.put("paMedMail", s(in, "paMedMail")).put("paHkMedMail", s(in, "paHkMedMail"));
		String age = "";
		try {
			age = String.valueOf(Period.between(LocalDate.parse(s(reg, "paBirth"), DateTimeFormatter.ofPattern("dd/MM/yyyy")), LocalDate.now()).getYears());
		} catch (RuntimeException e) {
			// data di nascita illeggibile: eta' vuota
		}
		for (String u : units) {
			ArrayNode list = data.withObjectProperty("patients").withArrayProperty(u);
			boolean present = false;
			for (JsonNode p : list)
				present |= s(p, "paIcode").equals(s(reg, "paIden"));
			if (!present)
				list.addObject().put("paIcode", s(reg, "paIden")).put("paIperm", "").put("paLname", s(reg, "paLname"))
						.put("paFname", s(reg, "paFname")).put("paBirth", s(reg, "paBirth")).put("paEta", age).put("paCell", s(reg, "paCell"))
						.put("paEmail", s(reg, "paEmail")).put("paSesso", s(reg, "paSesso")).put("paFiscale", s(reg, "paFiscale").toUpperCase())
						.put("paAddr1", s(reg, "paCity")).putNull("paSiteid").putNull("paSitepwd").putNull("icnt1Icode").putNull("icnt1Cname")
						.put("isMonitored", true).putNull("pdIcode").put("pdTreason", "").put("pdPttdiag", "").put("lMedRif", s(in, "paMedMail"));
		}
		save();
	}

	private JsonNode measure(String path, JsonNode in) throws Fault, IOException {
		JsonNode ud = in.path("userData");
		JsonNode user = login(s(ud, "userId"), s(ud, "pw"), true).get("user");
		JsonNode m = in.has("Misura") ? in.get("Misura") : in.path("DatiSleep").has("pamail") ? in.get("DatiSleep") : in.path("DatiActivity");
		String pamail = s(m, "pamail");
		boolean allowed = user.path("usrtype").asInt() == 1 && s(user, "email").equalsIgnoreCase(pamail);
		if (user.path("usrtype").asInt() == 0)
			for (String u : units(user))
				for (JsonNode p : data.path("patients").path(u))
					allowed |= s(p, "paEmail").equalsIgnoreCase(pamail);
		if (pamail.isEmpty() || !allowed)
			throw new Fault(NOT_AUTHORISED, "Paziente non trovato o non autorizzato");
		List<String> past = new ArrayList<>();
		for (Map.Entry<String, JsonNode> f : m.properties()) {
			JsonNode th = data.path("thresholds").get(f.getKey());
			if (th == null)
				continue;
			try {
				double v = Double.parseDouble(f.getValue().asText().trim());
				if ((th.has("min") && v < th.get("min").asDouble()) || (th.has("max") && v > th.get("max").asDouble()))
					past.add(f.getKey() + " " + f.getValue().asText());
			} catch (NumberFormatException e) {
				// valore non numerico ("NULL"): ignorato
			}
		}
		Date now = new Date();
		ObjectNode res = mapper.createObjectNode().put("data", new SimpleDateFormat("dd/MM/yyyy").format(now))
				.put("ora", new SimpleDateFormat("HH:mm").format(now)).put("panic", !past.isEmpty()).put("panicmessage", String.join(", ", past));
		ObjectNode rec = data.withArray("measures").addObject().put("path", path).put("userId", s(ud, "userId")).put("pamail", pamail)
				.put("received", s(res, "data") + " " + s(res, "ora"));
		rec.set("misura", ((ObjectNode) in.deepCopy()).without("userData"));
		save();
		return res;
	}

	private void save() throws IOException {
		mapper.writerWithDefaultPrettyPrinter().writeValue(dataFile, data);
	}
}
