package com.unionpay.tsm.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unionpay.tsm.mediaengine.MediaEngine;
import com.unionpay.tsm.se.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the TSM server (it commands secure elements, so it is not rebuilt): a JDK HTTP
 * server on 127.0.0.1, port chosen at start, answering every path the client posts to. The key
 * exchange goes plain; every other request is 3DES-CBC (zero IV, PKCS#5) under the session key
 * it handed out, as raw bytes, and is answered the same way, or with HTTP 401 when it does not
 * decrypt. Requests are JSON objects keyed by the field names of the client's message builders.
 * Task paths answer "continue" (0001) with APDU tasks, which apdutaskexecute runs round by round
 * on the card over a secure channel keyed with the card's key, judging the card's answers.
 * It keeps the applets it installed per SE, the aliases its compares resolved, and the
 * co-branded (unite) cards it enrolled for the bank cards it knows; the SMS codes it would send
 * are kept in sentSms().
 */
public final class TsmServerStandIn {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String OK = "0000";
	private static final String CONTINUE = "0001";
	private static final String MISSING = "1001";
	private static final String UNSUPPORTED_MODEL = "1207";
	private static final String SELECT_ISD = "00A4040008" + MediaEngine.CARD_MANAGER_AID;
	private static final List<String> SUPPORTED_MODELS = Arrays.asList("robolectric");
	/** The bank cards the server can enrol: PAN, type, issuer, phone, PIN, expiry, CVN2. */
	private static final String[][] BANK_CARDS = {
			{ "6226090000000048", "01", "Test Bank", "13800000000", "123456", "2812", "" },
			{ "6259580000000022", "02", "Test Bank", "13800000000", "", "2901", "456" } };
	/** Required request fields of the plain paths; "a|b" when either field will do. */
	private static final Map<String, String[]> REQUIRED = new HashMap<String, String[]>();

	static {
		String[][] table = { { "applistinquiry", "category" }, { "appinfoinquiry", "seid", "appID" },
				{ "seappapplylistinquiry", "CPLCData|appIDs" }, { "seapplistinquiry", "appAidList" },
				{ "seappinfoinquiry", "state", "seid" }, { "appsearch", "clientVersion", "saveFlag" },
				{ "menuconfiginquiry" }, { "supporteddevice" }, { "transeleinquiry", "aid", "transType" },
				{ "accountinfoinquiry", "seid", "appID" }, { "remoteapdutaskcallback", "seid", "seqId" },
				{ "metrostationdatasync" }, { "ese/widget/scancard", "srcAppAid", "phoneType" },
				{ "ese/widget/seapplist", "appType|seappStatus" }, { "ese/widget/seappdetail", "objectType" },
				{ "ese/widget/seappstatus" }, { "ese/widget/accountinfoinquiry", "seid", "appID" },
				{ "ese/widget/transeleinquiry", "srcAid", "channelId" },
				{ "unite/widget/querybankagreement", "bankId", "appID" } };
		for (String[] row : table) {
			REQUIRED.put(row[0], Arrays.copyOfRange(row, 1, row.length));
		}
	}

	private final HttpServer server;
	private static final SecureRandom RANDOM = new SecureRandom();
	private final Map<String, Task> tasks = new HashMap<String, Task>();
	private final Map<String, Set<String>> installed = new HashMap<String, Set<String>>();
	private final Map<String, String> aliases = new HashMap<String, String>();
	private final Map<String, Mpan> mpans = new LinkedHashMap<String, Mpan>();
	private final List<String> sms = new ArrayList<String>();
	private byte[] sessionKey;
	private int serial;

	/** One APDU task: its kind decides the rounds of commands it sends to the card. */
	private static final class Task {
		String id, kind, seId, aid, data, alias, hostChallenge, cin = "";
		int base, percent, round;
		boolean blocked;
		List<String> commands = new ArrayList<String>();
		List<String> expected = new ArrayList<String>();
		Set<String> applets = new HashSet<String>();
	}

	/** A co-branded card enrolled for a bank card on an SE. */
	private static final class Mpan {
		String id, seId, aid, token, otp = "";
		String[] card;
		boolean active;
	}

	public TsmServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	/** The server URL to give to ServerConfig.serverUrl. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Forgets the session key, as when it expires: the next request is answered 401. */
	public synchronized void expireSession() {
		sessionKey = null;
	}

	/** The SMS messages the server has sent, as "phone:code". */
	public synchronized List<String> sentSms() {
		return new ArrayList<String>(sms);
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body = readAll(exchange.getRequestBody());
		if ("fullkeyexchange".equals(path) || "keyexchange".equals(path)) {
			respond(exchange, 200, keyExchange(parse(new String(body, UTF8))).toString().getBytes(UTF8));
			return;
		}
		byte[] plain = sessionKey == null ? null : des3(false, sessionKey, body);
		if (plain == null) {
			respond(exchange, 401, new byte[0]);
			return;
		}
		JsonObject request = parse(new String(plain, UTF8));
		JsonObject reply = request == null ? reply(MISSING, "the request is not a message", null)
				: dispatch(path, request);
		respond(exchange, 200, des3(true, sessionKey, reply.toString().getBytes(UTF8)));
	}

	private JsonObject keyExchange(JsonObject request) {
		byte[] exchangeKey = request == null ? null : hex(field(request, "exchangeKey"));
		if (exchangeKey == null || exchangeKey.length != 24) {
			return reply(MISSING, "exchange key missing", null);
		}
		sessionKey = randomBytes(24);
		JsonObject body = new JsonObject();
		body.addProperty("sessionKey", ByteCodec.bytesToHex(des3(true, exchangeKey, sessionKey)));
		return reply(OK, "session key issued", body);
	}

	private JsonObject dispatch(String path, JsonObject request) {
		String[] required = REQUIRED.get(path);
		if (required != null) {
			JsonObject missing = require(request, required);
			StringBuilder description = new StringBuilder(path);
			for (String key : required) {
				description.append(' ').append(key).append('=').append(field(request, key.split("\\|")));
			}
			return missing != null ? missing : reply(OK, description.toString(), new JsonObject());
		}
		if ("checkdevicemodel".equals(path)) {
			String model = field(request, "deviceType");
			return SUPPORTED_MODELS.contains(model) ? reply(OK, model + " is supported", new JsonObject())
					: reply(UNSUPPORTED_MODEL, model + " is not supported", new JsonObject());
		}
		if ("ese/widget/init".equals(path)) {
			JsonObject missing = require(request, "seid", "caller", "deviceType");
			if (missing != null) {
				missing.remove("body"); // code 23's reply body is a String: the refusal keeps its status on the reply
				return missing;
			}
			return reply(OK, "ok",
					new JsonPrimitive("initialised for " + field(request, "caller")));
		}
		if ("ese/appapply".equals(path)) {
			return apply(field(request, "appletAid"), field(request, "holdAmount"), field(request, "phoneId"),
					field(request, "iccid"), field(request, "imsi"), field(request, "clientVersion"));
		}
		if ("ese/widget/appapply".equals(path)) {
			return apply(field(request, "seid"), field(request, "appIdList"), field(request, "iccid"),
					field(request, "holdId"), field(request, "imsi"), field(request, "ptruserid"));
		}
		if ("hideappapply".equals(path)) {
			int applyId = request.get("errCode").getAsInt();
			return applyId > 0 ? reply(OK, "apply " + applyId + " hidden", new JsonObject())
					: reply(MISSING, "missing applyId", null);
		}
		if ("authcodeacquire".equals(path) || "ese/widget/authcodeacquire".equals(path)) {
			JsonObject missing = require(request, "orgCode", "operModel");
			return missing != null ? missing : sendCode(field(request, "operModel"), null);
		}
		if (path.startsWith("unite/")) {
			return unite(path.substring("unite/widget/".length()), request);
		}
		if ("ese/widget/apdutaskexecute".equals(path)) {
			return executeTask(request);
		}
		return startTasks(path, request);
	}

	/** Applies for an app, with a debit account (PAN and PIN), a credit one (PAN, CVN2, expiry) or none. */
	private JsonObject apply(String seId, String aid, String pan, String pin, String cvn2, String expiry) {
		if (seId.length() == 0 || aid.length() == 0) {
			return reply(MISSING, "missing seid or app aid", null);
		}
		if (pan.length() == 0) {
			return reply(OK, aid + " applied without account", new JsonObject());
		}
		String[] card = bankCard(pan);
		if (card == null) {
			return reply("2001", "card " + pan + " is not supported", null);
		}
		if (pin.length() > 0) {
			return pin.equals(card[4]) ? reply(OK, aid + " applied with debit account " + pan, new JsonObject())
					: reply("2003", "incorrect PIN", null);
		}
		return cvn2.equals(card[6]) && expiry.equals(card[5])
				? reply(OK, aid + " applied with credit account " + pan, new JsonObject())
				: reply("2003", "incorrect CVN2 or expiry date", null);
	}

	private JsonObject sendCode(String phone, Mpan mpan) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		sms.add(phone + ":" + code);
		if (mpan != null) {
			mpan.otp = code;
		}
		JsonObject body = new JsonObject();
		body.addProperty("expireNote", "300");
		return reply(OK, "code sent to " + phone, body);
	}

	private JsonObject unite(String action, JsonObject request) {
		if ("checkcard".equals(action)) {
			for (String[] card : BANK_CARDS) {
				if (sha256(card[0]).equalsIgnoreCase(field(request, "idType"))) {
					JsonObject body = new JsonObject();
					body.addProperty("cardType", card[1]);
					body.addProperty("issuerName", card[2]);
					body.addProperty("issuerIcon", "/resource/issuer.png");
					body.addProperty("tcUrl", "/agreement/" + card[1] + ".html");
					return reply(OK, "card supported", body);
				}
			}
			return reply("2001", "card not supported", null);
		}
		if ("cardenroll".equals(action)) {
			return enroll(request);
		}
		if ("supportbanks".equals(action)) {
			JsonArray list = new JsonArray();
			for (String[] card : BANK_CARDS) {
				JsonObject item = new JsonObject();
				item.addProperty("bankName", card[2]);
				item.addProperty("cardType", card[1]);
				item.addProperty("bankLogoIcon", "/resource/issuer.png");
				list.add(item);
			}
			JsonObject body = new JsonObject();
			body.add("cardTypeList", list);
			return reply(OK, "supported banks", body);
		}
		if ("querympanlist".equals(action)) {
			JsonArray list = new JsonArray();
			for (Mpan mpan : mpans.values()) {
				if (mpan.seId.equals(field(request, "phoneModel"))) {
					JsonObject item = mpanBody(mpan);
					item.addProperty("appName", mpan.card[2]);
					item.addProperty("cardType", mpan.card[1]);
					item.addProperty("issuerName", mpan.card[2]);
					item.addProperty("mpanStatus", mpan.active ? "02" : "01");
					item.addProperty("instanceStatus", installedOn(mpan.seId).contains(mpan.aid) ? "01" : "00");
					list.add(item);
				}
			}
			JsonObject body = new JsonObject();
			body.add("appList", list);
			return reply(OK, list.size() + " cards", body);
		}
		String key = "otpchallenge".equals(action) ? "sourceAppletAid" : "otpverify".equals(action) ? "cbCode"
				: "download".equals(action) ? "cardNo" : "userAppId";
		Mpan mpan = mpans.get(field(request, key));
		if (mpan == null) {
			return reply("2004", "unknown mPAN " + field(request, key), null);
		}
		if ("otpchallenge".equals(action)) {
			return sendCode(mpan.card[3], mpan);
		}
		if ("otpverify".equals(action)) {
			mpan.active = mpan.otp.length() > 0 && mpan.otp.equals(field(request, "coCode"));
			JsonObject body = new JsonObject();
			body.addProperty("verifyResult", mpan.active ? "ACCEPTED" : "REJECTED");
			return reply(OK, "verified", body);
		}
		if (!mpan.active) {
			return reply("2005", "mPAN " + mpan.id + " is not activated", null);
		}
		return "download".equals(action) ? job(new String[] { "install", "personalise" }, mpan.seId, mpan.aid,
				"01", null) : job(new String[] { "clear", "delete" }, mpan.seId, mpan.aid, "", null);
	}

	/** Enrols a bank card found by its hash (PAN|phone|SE for debit, PAN|expiry|phone|SE for credit). */
	private JsonObject enroll(JsonObject request) {
		String seId = field(request, "coCode");
		JsonObject missing = require(request, "coCode", "cbCode", "chnlPro");
		if (missing != null) {
			return missing;
		}
		boolean debit = request.get("errCode").getAsInt() == 1;
		for (String[] card : BANK_CARDS) {
			String base = debit ? card[0] + "|" + card[3] + "|" + seId : card[0] + "|" + card[5] + "|" + card[3] + "|" + seId;
			if (sha256(base).equalsIgnoreCase(field(request, "cbCode"))) {
				if (!(debit ? card[4].equals(field(request, "channelId")) : card[6].equals(field(request, "mpanId")))) {
					return reply("2003", debit ? "incorrect PIN" : "incorrect CVN2", null);
				}
				Mpan mpan = new Mpan();
				mpan.id = "MP" + (++serial);
				mpan.seId = seId;
				mpan.card = card;
				mpan.aid = MediaEngine.PBOC_PREFIX + String.format("%02d", 10 + mpans.size());
				mpan.token = String.format("6288%08d", serial) + card[0].substring(12);
				mpans.put(mpan.id, mpan);
				JsonObject body = mpanBody(mpan);
				body.addProperty("appIcon", "/resource/issuer.png");
				JsonArray methods = new JsonArray();
				JsonObject otp = new JsonObject();
				otp.addProperty("type", "OTPSMS");
				methods.add(otp);
				body.add("idvMethods", methods);
				return reply(OK, "enrolled", body);
			}
		}
		return reply("2001", "no such card on this SE", null);
	}

	private static JsonObject mpanBody(Mpan mpan) {
		JsonObject body = new JsonObject();
		body.addProperty("appAid", mpan.aid);
		body.addProperty("mpanId", mpan.id);
		body.addProperty("lastDigits", mpan.token.substring(12));
		body.addProperty("mpan", mpan.token.substring(0, 4) + "********" + mpan.token.substring(12));
		return body;
	}

	/** The task paths; every field is read where the client's builder puts the caller's value. */
	private JsonObject startTasks(String path, JsonObject request) {
		if ("ese/appdownload".equals(path)) {
			return download(field(request, "appletAid"), field(request, "sof7816Version"), field(request, "clientVersion"));
		}
		if ("ese/widget/appdownload".equals(path)) {
			return download(field(request, "sof7816Version"), field(request, "seid"), field(request, "clientVersion"));
		}
		if ("ese/appdelete".equals(path)) {
			return job(new String[] { "clear", "delete" }, field(request, "appletAid"),
					field(request, "sof7816Version"), "", null);
		}
		if ("ese/widget/appdelete".equals(path)) {
			return job(new String[] { "clear", "delete" }, field(request, "appletAid"),
					field(request, "lastStep"), "", null);
		}
		if ("ese/appdataupdate".equals(path)) {
			return request.has("state")
					? job(new String[] { "update" }, field(request, "clientVersion"), field(request, "seid"),
							field(request, "state"), null)
					: job(new String[] { "update" }, field(request, "appletAid"),
							field(request, "sof7816Version"), field(request, "clientVersion"), null);
		}
		if ("seinfocompare".equals(path) || "ese/widget/seinfocompare".equals(path)) {
			String seId = field(request, "seid");
			String alias = field(request, "appletAID");
			if (seId.length() == 0 && alias.length() == 0) {
				return reply(MISSING, "missing seid or its alias", null);
			}
			JsonObject reply = job(new String[] { "compare" }, seId, "", "", alias);
			if (seId.length() == 0 && aliases.containsKey(alias)) {
				reply.getAsJsonObject("body").addProperty("seId", aliases.get(alias));
			}
			return reply;
		}
		if ("ese/widget/tsmlibexcecute".equals(path)) {
			String command = field(request, "phoneType");
			if (!"lock".equals(command) && !"unlock".equals(command)) {
				return reply("3004", "unknown command " + command, null);
			}
			return job(new String[] { command }, field(request, "cplc"), field(request, "cmdID"), "", null);
		}
		if ("widget/ble/secchannel".equals(path)) {
			JsonObject missing = require(request, "flag");
			return missing != null ? missing : job(new String[] { "ble" }, field(request, "flag"), "", "", null);
		}
		return reply("1004", "unknown path " + path, null);
	}

	private JsonObject download(String seId, String aid, String version) {
		if (aid.length() == 0) {
			return reply(MISSING, "missing app aid", null);
		}
		if (installedOn(seId).contains(aid)) {
			return reply("0090", aid + " is already installed", new JsonObject());
		}
		return job(new String[] { "install", "personalise" }, seId, aid, version, null);
	}

	/** Answers "continue" with the tasks of a job; install and delete block, data tasks do not. */
	private JsonObject job(String[] kinds, String seId, String aid, String data, String alias) {
		JsonArray items = new JsonArray();
		int base = 0;
		for (String kind : kinds) {
			Task task = new Task();
			task.id = "T" + (++serial);
			task.kind = kind;
			task.seId = seId;
			task.aid = aid;
			task.data = data;
			task.alias = alias;
			task.blocked = !"personalise".equals(kind) && !"clear".equals(kind);
			task.percent = kinds.length == 1 ? 100 : task.blocked ? 70 : 30;
			task.base = base;
			base += task.percent;
			tasks.put(task.id, task);
			JsonObject item = new JsonObject();
			item.addProperty("id", task.id);
			item.addProperty("percent", task.percent);
			item.addProperty("blocked", task.blocked);
			items.add(item);
		}
		JsonObject body = new JsonObject();
		body.add("apduTasks", items);
		return reply(CONTINUE, "tasks follow", body);
	}

	/** One round of a task: judges the card's answers to the last round, then sends the next. */
	private JsonObject executeTask(JsonObject request) {
		Task task = tasks.get(field(request, "payloadFlag"));
		if (task == null) {
			return reply("3002", "unknown task", new JsonObject());
		}
		JsonArray answers = request.has("apduList") && request.get("apduList").isJsonArray()
				? request.getAsJsonArray("apduList") : new JsonArray();
		for (int i = 0; i < task.commands.size(); i++) {
			JsonElement answer = i < answers.size() ? answers.get(i) : null;
			String text = answer == null || answer.isJsonNull() ? "" : answer.getAsString();
			if (text.length() == 0 || !("0000".equals(task.expected.get(i)) || text.endsWith(task.expected.get(i)))) {
				tasks.remove(task.id);
				return reply("3001", "the card answered " + (text.length() == 0 ? "nothing" : text)
						+ " to " + task.commands.get(i), new JsonObject());
			}
		}
		List<String> last = new ArrayList<String>();
		for (JsonElement answer : answers) {
			last.add(answer.isJsonNull() ? "" : answer.getAsString());
		}
		task.commands.clear();
		task.expected.clear();
		task.round++;
		if (!nextRound(task, last)) {
			return reply("3003", "the card failed to authenticate", new JsonObject());
		}
		if (task.commands.isEmpty()) {
			tasks.remove(task.id);
			return finish(task);
		}
		JsonArray apdus = new JsonArray();
		JsonArray expectResults = new JsonArray();
		for (int i = 0; i < task.commands.size(); i++) {
			apdus.add(task.commands.get(i));
			JsonObject expect = new JsonObject();
			JsonArray values = new JsonArray();
			values.add(task.expected.get(i));
			expect.add("expectResult", values);
			expectResults.add(expect);
		}
		JsonObject body = new JsonObject();
		body.add("apdu", apdus);
		body.add("expectResultList", expectResults);
		body.addProperty("progress", task.base + task.percent * task.round / (task.round + 1));
		return reply(CONTINUE, "round " + task.round, body);
	}

	/** Fills the task's next round from the answers to the last one; false when the card is not genuine. */
	private boolean nextRound(Task task, List<String> answers) {
		boolean secure = "install".equals(task.kind) || "delete".equals(task.kind) || "ble".equals(task.kind)
				|| "lock".equals(task.kind) || "unlock".equals(task.kind);
		if (task.round == 1 && secure) {
			task.hostChallenge = ByteCodec.bytesToHex(randomBytes(8));
			send(task, SELECT_ISD, "9000");
			send(task, "8050000008" + task.hostChallenge + "00", "9000");
		} else if (task.round == 2 && secure) {
			String response = answers.get(1);
			String cardChallenge = response.substring(24, 40);
			if (!response.substring(40, 56).equals(MediaEngine.mac(MediaEngine.CARD_KEY, task.hostChallenge + cardChallenge))) {
				return false;
			}
			String hostCryptogram = MediaEngine.mac(MediaEngine.CARD_KEY, cardChallenge + task.hostChallenge);
			// The host cryptogram and the command MAC are full 3DES-CBC MACs under the static card
			// key, which is what MediaEngine checks. An SCP02 host would use session keys from the
			// card's sequence counter and a retail MAC.
			String mac = MediaEngine.mac(MediaEngine.CARD_KEY, "8482000010" + hostCryptogram);
			send(task, "8482000010" + hostCryptogram + mac + "00", "9000");
			String aid = lv(task.aid);
			if ("install".equals(task.kind)) {
				String data = "00" + "00" + aid + "0100" + "02C900" + "00";
				send(task, "80E60C00" + lv(data) + "00", "9000");
			} else if ("delete".equals(task.kind)) {
				send(task, "80E40000" + lv("4F" + aid) + "00", "9000");
			} else if (!"ble".equals(task.kind)) {
				send(task, "80F040" + ("lock".equals(task.kind) ? "83" : "07") + aid, "9000");
			}
		} else if (task.round == 1 && !"compare".equals(task.kind)) {
			send(task, "00A40400" + lv(task.aid), "9000");
			send(task, "80E28000" + lv("clear".equals(task.kind) ? "" : ByteCodec.bytesToHex(task.data.getBytes(UTF8))), "9000");
		} else if ("compare".equals(task.kind)) {
			if (task.round == 1) {
				send(task, SELECT_ISD, "9000");
				send(task, "80CA004500", "9000");
				send(task, "80F24000024F00", "0000");
			} else {
				String status = answers.get(answers.size() - 1);
				if (task.round == 2) {
					task.cin = ByteCodec.getTlvValue(answers.get(1), "45");
				}
				for (String entry : status.split("61[0-9A-F]{2}4F")) {
					if (entry.length() > 2 && entry.contains("9F70")) {
						task.applets.add(entry.substring(2, entry.indexOf("9F70")));
					}
				}
				if (status.endsWith("6310")) {
					send(task, "80F24001024F00", "0000");
				}
			}
		}
		return true;
	}

	/** Records what a finished task did and answers success. */
	private JsonObject finish(Task task) {
		JsonObject body = new JsonObject();
		if ("install".equals(task.kind)) {
			installedOn(task.seId).add(task.aid);
		} else if ("delete".equals(task.kind)) {
			installedOn(task.seId).remove(task.aid);
		} else if ("compare".equals(task.kind)) {
			installedOn(task.cin).clear();
			installedOn(task.cin).addAll(task.applets);
			if (task.alias != null && task.alias.length() > 0) {
				aliases.put(task.alias, task.cin);
			}
		} else if ("ble".equals(task.kind)) {
			body.addProperty("bleSessionKey", ByteCodec.bytesToHex(randomBytes(16)));
		}
		return reply(OK, task.kind + " done", body);
	}

	private static void send(Task task, String command, String expected) {
		task.commands.add(command);
		task.expected.add(expected);
	}

	private Set<String> installedOn(String seId) {
		if (!installed.containsKey(seId)) {
			installed.put(seId, new HashSet<String>());
		}
		return installed.get(seId);
	}

	/** A reply whose status is given both on the response and in its object body. */
	private JsonObject reply(String code, String description, JsonElement body) {
		JsonObject status = new JsonObject();
		status.addProperty("statusCode", code);
		status.addProperty("statusDescription", description);
		JsonObject head = new JsonObject();
		head.addProperty("transNoSource", "S" + (++serial));
		head.addProperty("transNoDestination", "D" + serial);
		head.addProperty("transTimeSource", String.valueOf(System.currentTimeMillis()));
		head.addProperty("transTimeDestination", String.valueOf(System.currentTimeMillis()));
		JsonObject reply = new JsonObject();
		reply.add("head", head);
		reply.add("status", status);
		if (body == null) {
			body = new JsonObject();
		}
		if (body.isJsonObject()) {
			body.getAsJsonObject().add("status", status);
		}
		reply.add("body", body);
		return reply;
	}

	/** A failure naming the first required field the request lacks, or null. */
	private JsonObject require(JsonObject request, String... keys) {
		for (String key : keys) {
			if (field(request, key.split("\\|")).length() == 0) {
				return reply(MISSING, "missing " + key, null);
			}
		}
		return null;
	}

	/** The first non-empty value of the fields, or "". */
	private static String field(JsonObject request, String... keys) {
		for (String key : keys) {
			JsonElement value = request.get(key);
			if (value != null && !value.isJsonNull() && value.getAsString().length() > 0) {
				return value.getAsString();
			}
		}
		return "";
	}

	private static String[] bankCard(String pan) {
		for (String[] card : BANK_CARDS) {
			if (card[0].equals(pan)) {
				return card;
			}
		}
		return null;
	}

	private static String lv(String hex) {
		return ByteCodec.byteToHex((byte) (hex.length() / 2)) + hex;
	}

	private static String sha256(String text) {
		try {
			return ByteCodec.bytesToHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] randomBytes(int n) {
		byte[] bytes = new byte[n];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	static byte[] hex(String text) {
		return text.matches("([0-9A-Fa-f]{2})+") ? ByteCodec.hexToBytes(text) : null;
	}

	private static JsonObject parse(String text) {
		try {
			JsonElement element = JsonParser.parseString(text);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** 3DES-CBC, zero IV, PKCS#5 padding; null when decryption fails. */
	static byte[] des3(boolean encrypt, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"),
					new IvParameterSpec(new byte[8]));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}

	static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
