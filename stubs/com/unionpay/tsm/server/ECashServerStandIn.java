package com.unionpay.tsm.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unionpay.tsm.mediaengine.MediaEngine;
import com.unionpay.tsm.se.ByteCodec;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the e-cash (top-up) server of the card's issuer: a JDK HTTP server on 127.0.0.1,
 * port chosen at start, whose URL goes into the uptsm.ecash.url setting. Bodies are hex text,
 * 3DES-CBC (zero IV, PKCS#5). A key exchange carries the client's key in the "secret" header
 * and is answered under that key with a session (secret, sid, encrypt factors, merchant); the
 * load and its notify carry the "sid" header and go under the session key. The load checks the
 * PIN block, the encrypted MAC data and the card's ARQC (the issuer holds the card's key), then
 * answers an ARPC (91) and an issuer script (86) that puts the old balance plus the amount into
 * the card's e-cash balance 9F79.
 */
public final class ECashServerStandIn {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final long BALANCE_LIMIT = 100000;
	private static final Map<String, String> PINS = new HashMap<String, String>();

	static {
		PINS.put("6226090000000048", "123456");
		PINS.put("6259580000000022", "654321");
	}

	private final HttpServer server;
	private final Map<String, byte[][]> sessions = new HashMap<String, byte[][]>();

	public ECashServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		String body = new String(TsmServerStandIn.readAll(exchange.getRequestBody()), UTF8);
		String secret = exchange.getRequestHeaders().getFirst("secret");
		byte[][] session = sessions.get(exchange.getRequestHeaders().getFirst("sid"));
		byte[] key = secret != null ? TsmServerStandIn.hex(secret) : session != null ? session[0] : null;
		String plain = key == null ? null : decrypt(key, body);
		if (plain == null) {
			TsmServerStandIn.respond(exchange, 400, new byte[0]);
			return;
		}
		JsonObject request = JsonParser.parseString(plain).getAsJsonObject();
		JsonObject reply = secret != null ? keyExchange() : "load".equals(field(request, "cmd"))
				? load(session, request.getAsJsonObject("params")) : notice(request.getAsJsonObject("params"));
		byte[] cipher = TsmServerStandIn.des3(true, key, reply.toString().getBytes(UTF8));
		TsmServerStandIn.respond(exchange, 200, ByteCodec.bytesToHex(cipher).getBytes(UTF8));
	}

	private JsonObject keyExchange() {
		byte[] sessionKey = TsmServerStandIn.randomBytes(24);
		byte[] encryptKey = TsmServerStandIn.randomBytes(24);
		String sid = ByteCodec.bytesToHex(TsmServerStandIn.randomBytes(8));
		sessions.put(sid, new byte[][] { sessionKey, encryptKey });
		JsonObject factors = new JsonObject();
		factors.addProperty("authId", ByteCodec.bytesToHex(TsmServerStandIn.randomBytes(4)));
		factors.addProperty("encryptKey", ByteCodec.bytesToHex(encryptKey));
		JsonObject params = new JsonObject();
		params.addProperty("secret", ByteCodec.bytesToHex(sessionKey));
		params.addProperty("sid", sid);
		params.add("advanced_encrypt_factor", factors);
		params.addProperty("merId", "898000000000001");
		return answer("00", "session opened", params);
	}

	private JsonObject load(byte[][] session, JsonObject params) {
		for (String name : new String[] { "order_amount", "pan", "card_seq_id", "icc_data", "pin", "encrypt_data" }) {
			if (field(params, name).length() == 0) {
				return answer("30", "missing " + name, null);
			}
		}
		String pan = field(params, "pan");
		String amount = field(params, "order_amount");
		byte[] macKey = ByteCodec.deriveKey(ByteCodec.bytesToHex(session[1]), ByteCodec.bytesToHex(session[0]));
		String macData = decrypt(macKey, field(params, "encrypt_data"));
		if (macData == null || !macData.contains("order_amount=" + amount + "&")
				|| !macData.contains("pan=" + pan + "&")) {
			return answer("A0", "MAC data does not match the request", null);
		}
		if (!pinOf(session[0], field(params, "pin"), pan).equals(PINS.get(pan))) {
			return answer("55", "incorrect PIN", null);
		}
		String icc = field(params, "icc_data");
		String atc = ByteCodec.getTlvValue(icc, "9F36");
		StringBuilder cdolData = new StringBuilder();
		for (int pos = 0; pos < MediaEngine.CDOL1.length();) {
			int tagLength = (Integer.parseInt(MediaEngine.CDOL1.substring(pos, pos + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			cdolData.append(ByteCodec.getTlvValue(icc, MediaEngine.CDOL1.substring(pos, pos + tagLength)));
			pos += tagLength + 2;
		}
		String arqc = ByteCodec.getTlvValue(icc, "9F26");
		if (!arqc.equals(MediaEngine.mac(MediaEngine.CARD_KEY, cdolData + atc))) {
			return answer("A5", "ARQC check failed", null);
		}
		long balance = Long.parseLong(ByteCodec.getTlvValue(icc, "9F79")) + Long.parseLong(amount);
		if (balance > BALANCE_LIMIT) {
			return answer("61", "the e-cash balance limit would be exceeded", null);
		}
		// The ARPC is a MAC over the ARQC and the response code 3030 under the static card key.
		// EMV ARPC method 1 instead enciphers the ARQC XORed with the padded response code under
		// the card's cryptogram key.
		String arpc = MediaEngine.mac(MediaEngine.CARD_KEY, arqc + "3030") + "3030";
		String newBalance = String.format("%012d", balance);
		String script = "04DA9F790A" + newBalance
				+ MediaEngine.mac(MediaEngine.CARD_KEY, "04DA9F790A" + newBalance + atc).substring(0, 8);
		JsonObject reply = new JsonObject();
		reply.addProperty("icc_data", "910A" + arpc + "86" + ByteCodec.byteToHex((byte) (script.length() / 2)) + script);
		return answer("00", "approved", reply);
	}

	private JsonObject notice(JsonObject params) {
		return field(params, "icc_data").length() == 0 ? answer("30", "missing icc_data", null)
				: answer("00", "notified", null);
	}

	/** The PIN of an ISO 9564 format-0 block encrypted (3DES-ECB) under the session key. */
	private static String pinOf(byte[] key, String block, String pan) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
			byte[] pinBlock = cipher.doFinal(ByteCodec.hexToBytes(block));
			byte[] panBlock = ByteCodec.hexToBytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
			for (int i = 0; i < 8; i++) {
				pinBlock[i] ^= panBlock[i];
			}
			String field = ByteCodec.bytesToHex(pinBlock);
			return field.substring(2, 2 + Integer.parseInt(field.substring(1, 2), 16));
		} catch (GeneralSecurityException e) {
			return "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static JsonObject answer(String resp, String msg, JsonObject params) {
		JsonObject reply = new JsonObject();
		reply.addProperty("resp", resp);
		reply.addProperty("msg", msg);
		if (params != null) {
			reply.add("params", params);
		}
		return reply;
	}

	private static String field(JsonObject object, String name) {
		return object == null || !object.has(name) || object.get(name).isJsonNull() ? ""
				: object.get(name).getAsString();
	}

	private static String decrypt(byte[] key, String hex) {
		byte[] data = TsmServerStandIn.hex(hex);
		byte[] plain = data == null ? null : TsmServerStandIn.des3(false, key, data);
		return plain == null ? null : new String(plain, UTF8);
	}
}
