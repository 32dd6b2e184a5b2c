package com.unionpay.tsm.mediaengine;

import com.unionpay.tsm.se.ByteCodec;
import com.unionpay.tsm.se.SecureElement;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the secure-element device and its link: a simulated card answering APDUs over a
 * T=0 link (a case-4 command answers 61xx for GET RESPONSE, a case-2 command with another Le
 * answers 6Cxx). The card holds a card manager (ISD), a supplementary security domain holding
 * the SE id, PBOC debit/credit applications with e-cash, and the applets that TSM tasks install
 * and delete under a secure channel. A new link session (after close or closeChannel)
 * implicitly selects the activated (default) PBOC application.
 */
public final class MediaEngine implements SecureElement {

	/** The card's key, known to the issuer and the TSM (the well-known GlobalPlatform test key). */
	public static final String CARD_KEY = "404142434445464748494A4B4C4D4E4F";
	public static final String CARD_MANAGER_AID = "A000000151000000";
	public static final String SSD_AID = "A0000003335344";
	public static final String PBOC_PREFIX = "A0000003330101";
	/** Card risk management data object lists of the PBOC applications. */
	public static final String PDOL = "9F7A019F02065F2A02";
	public static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F3704";
	public static final String CDOL2 = "8A02" + CDOL1;
	public static final String LOG_FORMAT = "9A039F21039F02069F03069F1A025F2A029F4E149C019F3602";
	public static final String CVN2_TAG = "DF71";
	private static final String SE_ID = "5345000001A0000333534400000000AB";
	private static final int STATUS_PAGE = 2;

	private static MediaEngine instance;

	private final Map<String, Applet> applets = new LinkedHashMap<String, Applet>();
	private final List<String> history = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private Applet selected;
	private boolean sessionStarted;
	private byte[] pending;
	private String hostChallenge;
	private String cardChallenge;
	private boolean authenticated;
	private int statusIndex;

	/** One application or security domain on the card. */
	private static final class Applet {
		final String aid;
		final boolean domain;
		int lifeCycle = 0x07;
		boolean activated;
		String data = "";
		Pboc pboc;

		Applet(String aid, boolean domain) {
			this.aid = aid;
			this.domain = domain;
		}
	}

	/** The data and transaction state of a PBOC application. */
	private static final class Pboc {
		final Map<String, String> records = new HashMap<String, String>();
		final List<String> log = new ArrayList<String>();
		String cvn2 = "";
		long balance;
		int atc;
		String arqc = "";
		String date = "";
		boolean arpcVerified;
		boolean transactionCompleted;
	}

	public static synchronized MediaEngine getInstance() {
		if (instance == null) {
			instance = new MediaEngine();
		}
		return instance;
	}

	private MediaEngine() {
		applets.put(CARD_MANAGER_AID, new Applet(CARD_MANAGER_AID, true));
		applets.put(SSD_AID, new Applet(SSD_AID, true));
		install(PBOC_PREFIX + "02").pboc = personalise("6259580000000022", "2901", "456", 0);
		install("F0000000010001");
		Applet debit = install(PBOC_PREFIX + "01");
		debit.pboc = personalise("6226090000000048", "2812", "123", 10000);
		debit.activated = true;
		for (int i = 1; i <= 10; i++) {
			debit.pboc.log.add(String.format("2611%02d1030%02d%012d%012d01560156%s00%04X",
					i, i, i * 150L, 0L, ascii("SHOP " + i, 20), i));
		}
	}

	/** The stored data of an applet ("" when none), or null when the applet is not on the card. */
	public synchronized String appletData(String aid) {
		Applet applet = applets.get(aid);
		return applet == null ? null : applet.data;
	}

	/** The commands the card has received, oldest first. */
	public synchronized List<String> history() {
		return new ArrayList<String>(history);
	}

	/** Ends the link session: the next command starts a new one. */
	public synchronized void close() {
		sessionStarted = false;
	}

	@Override
	public void closeChannel() {
		close();
	}

	@Override
	public byte[] transmit(byte[] apdu) {
		return ByteCodec.hexToBytes(transmitHex(ByteCodec.bytesToHex(apdu)));
	}

	@Override
	public synchronized String transmitHex(String apdu) {
		String command = apdu.toUpperCase();
		history.add(command);
		if (!sessionStarted) {
			sessionStarted = true;
			selected = null;
			authenticated = false;
			for (Applet applet : applets.values()) {
				if (applet.pboc != null && applet.activated) {
					selected = applet;
				}
			}
		}
		if (command.length() < 10 || command.length() % 2 != 0) {
			return "6700";
		}
		// Whatever Le the GET RESPONSE carries, all pending bytes come back at once. An ISO 7816
		// T=0 card would send at most Le bytes and announce the rest with another 61xx.
		if (command.startsWith("00C00000")) {
			byte[] data = pending;
			pending = null;
			return data == null ? "6F00" : ByteCodec.bytesToHex(data) + "9000";
		}
		pending = null;
		int p3 = Integer.parseInt(command.substring(8, 10), 16);
		String data = command.length() > 10 ? command.substring(10, Math.min(command.length(), 10 + 2 * p3)) : "";
		String answer = process(command.substring(0, 4), command.substring(4, 8), data);
		String body = answer.substring(0, answer.length() - 4);
		String sw = answer.substring(answer.length() - 4);
		if (body.length() == 0 || !"9000".equals(sw)) {
			return answer;
		}
		if (command.length() > 10) {
			pending = ByteCodec.hexToBytes(body);
			return "61" + ByteCodec.byteToHex((byte) pending.length);
		}
		if (p3 != body.length() / 2) {
			return "6C" + ByteCodec.byteToHex((byte) (body.length() / 2));
		}
		return answer;
	}

	private String process(String command, String p1p2, String data) {
		String ins = command.substring(2);
		if ("A4".equals(ins)) {
			return select(data);
		}
		if (selected == null) {
			return "6985";
		}
		if (selected.domain) {
			return domainCommand(ins, p1p2, data);
		}
		if ("E2".equals(ins)) {
			selected.data = data;
			return "9000";
		}
		return selected.pboc != null ? pbocCommand(command, p1p2, data) : "6D00";
	}

	private String select(String aid) {
		for (Applet applet : applets.values()) {
			if (applet.aid.startsWith(aid) && applet.lifeCycle == 0x07) {
				selected = applet;
				authenticated = false;
				String fci = tlv("84", applet.aid);
				if (applet.pboc != null) {
					fci += tlv("A5", tlv("50", ascii("PBOC", 4)) + tlv("9F38", PDOL));
				}
				return tlv("6F", fci) + "9000";
			}
		}
		return "6A82";
	}

	private String domainCommand(String ins, String p1p2, String data) {
		if ("CA".equals(ins)) {
			return "0045".equals(p1p2) ? tlv("45", SE_ID) + "9000" : "6A88";
		}
		if ("50".equals(ins)) {
			hostChallenge = data;
			cardChallenge = "0001" + ByteCodec.bytesToHex(randomBytes(6));
			// The card cryptogram is a full 3DES-CBC MAC under the static card key. A
			// GlobalPlatform SCP02 card instead computes it with a session key derived from the
			// card key and the sequence counter, here the leading 0001 of cardChallenge.
			return "00000000000000000000" + "0102" + cardChallenge
					+ mac(CARD_KEY, hostChallenge + cardChallenge) + "9000";
		}
		if ("82".equals(ins)) {
			// Both checks use the static card key and a full 3DES-CBC MAC, where SCP02 uses
			// session keys and a retail MAC for the C-MAC. Afterwards, only the authenticated flag
			// is kept. Later commands are not checked for a MAC, even when P1 asks for a MAC
			// security level, unlike a GlobalPlatform card.
			authenticated = cardChallenge != null && data.length() == 32
					&& data.substring(0, 16).equals(mac(CARD_KEY, cardChallenge + hostChallenge))
					&& data.substring(16).equals(mac(CARD_KEY, "8482" + p1p2 + "10" + data.substring(0, 16)));
			return authenticated ? "9000" : "6300";
		}
		if ("F2".equals(ins)) {
			return getStatus(p1p2);
		}
		if ("F0".equals(ins)) {
			return setStatus(p1p2, data);
		}
		if (!authenticated) {
			return "6982";
		}
		if ("E6".equals(ins)) {
			return installFor(data);
		}
		if ("E4".equals(ins)) {
			String aid = value(data, "4F");
			Applet applet = applets.get(aid);
			if (applet == null || applet.domain) {
				return "6A88";
			}
			applets.remove(aid);
			return "009000";
		}
		return "6D00";
	}

	/** INSTALL [for install and make selectable]: load file, module and application AIDs as LV. */
	private String installFor(String data) {
		int pos = 0;
		String[] fields = new String[3];
		for (int i = 0; i < 3; i++) {
			int length = Integer.parseInt(data.substring(pos, pos + 2), 16);
			fields[i] = data.substring(pos + 2, pos + 2 + 2 * length);
			pos += 2 + 2 * length;
		}
		if (applets.containsKey(fields[2])) {
			return "6A80";
		}
		Applet applet = install(fields[2]);
		if (fields[2].startsWith(PBOC_PREFIX)) {
			applet.pboc = personalise("FFFFFFFFFFFFFFFF", "0000", "", 0);
		}
		return "009000";
	}

	private String getStatus(String p1p2) {
		List<Applet> list = new ArrayList<Applet>();
		for (Applet applet : applets.values()) {
			// P1 and the format bit of P2 are ignored. Security domains are never listed, and the
			// answer is always the 61/4F/9F70 TLV form. Under GlobalPlatform, P1 40 also covers
			// supplementary security domains, and P2 00 asks for the older non-TLV form.
			if (!applet.domain) {
				list.add(applet);
			}
		}
		statusIndex = p1p2.endsWith("01") ? statusIndex : 0;
		if (statusIndex >= list.size()) {
			return "6A88";
		}
		StringBuilder out = new StringBuilder();
		int end = Math.min(list.size(), statusIndex + STATUS_PAGE);
		for (Applet applet : list.subList(statusIndex, end)) {
			out.append(tlv("61", tlv("4F", applet.aid) + tlv("9F70",
					ByteCodec.byteToHex((byte) applet.lifeCycle) + (applet.activated ? "01" : "00"))));
		}
		statusIndex = end;
		return out + (end < list.size() ? "6310" : "9000");
	}

	/** P1 01: activate a PBOC application as the default one; P1 40: lock (83) or unlock (07). */
	private String setStatus(String p1p2, String data) {
		Applet applet = applets.get("4F".equals(data.substring(0, 2)) ? value(data, "4F") : data);
		if (applet == null || applet.domain) {
			return "6A88";
		}
		if ("0101".equals(p1p2) && applet.pboc != null) {
			for (Applet other : applets.values()) {
				other.activated = other == applet;
			}
			return "9000";
		}
		if (authenticated && ("4083".equals(p1p2) || "4007".equals(p1p2))) {
			applet.lifeCycle = Integer.parseInt(p1p2.substring(2), 16);
			return "9000";
		}
		return "6985";
	}

	private String pbocCommand(String command, String p1p2, String data) {
		Pboc card = selected.pboc;
		if ("80A8".equals(command)) {
			String pdolData = value(data, "83");
			if (pdolData.length() != dolLength(PDOL) * 2) {
				return "6700";
			}
			card.atc++;
			card.arpcVerified = false;
			card.transactionCompleted = false;
			return tlv("80", "7C00" + "08010100" + "10010300" + "18010500") + "9000";
		}
		if ("00B2".equals(command)) {
			String record = card.records.get(p1p2);
			int index = Integer.parseInt(p1p2.substring(0, 2), 16);
			if ("5C".equals(p1p2.substring(2)) && index >= 1 && index <= card.log.size()) {
				record = card.log.get(card.log.size() - index);
			}
			return record == null ? "6A83" : record + "9000";
		}
		if ("80AE".equals(command)) {
			String atc = String.format("%04X", card.atc);
			String cid;
			if (p1p2.startsWith("80")) {
				// The ARQC is a MAC under the static card key over the CDOL1 data and the ATC. An
				// EMV or PBOC card would use an application cryptogram session key derived with
				// the ATC.
				card.arqc = mac(CARD_KEY, data + atc);
				card.date = data.substring(42, 48);
				cid = "80";
			} else {
				card.transactionCompleted = p1p2.startsWith("40") && card.arpcVerified
						&& data.startsWith("3030");
				cid = card.transactionCompleted ? "40" : "00";
			}
			String ac = cid.equals("80") ? card.arqc : mac(CARD_KEY, data + atc + cid);
			return tlv("80", cid + atc + ac + "07010103A00000010A0100000000") + "9000";
		}
		if ("0082".equals(command)) {
			card.arpcVerified = data.length() == 20
					&& data.substring(0, 16).equals(mac(CARD_KEY, card.arqc + data.substring(16)));
			return card.arpcVerified ? "9000" : "6300";
		}
		if ("04DA".equals(command) && "9F79".equals(p1p2) && data.length() == 20) {
			String balance = data.substring(0, 12);
			String expected = mac(CARD_KEY, "04DA9F790A" + balance + String.format("%04X", card.atc));
			if (!card.transactionCompleted || !data.substring(12).equals(expected.substring(0, 8))) {
				return "6988";
			}
			long loaded = Long.parseLong(balance) - card.balance;
			card.balance = Long.parseLong(balance);
			card.log.add(card.date + "000000" + String.format("%012d%012d", loaded, 0)
					+ "01560156" + ascii("E-CASH LOAD", 20) + "60" + String.format("%04X", card.atc));
			return "9000";
		}
		if ("80CA".equals(command)) {
			if ("9F79".equals(p1p2)) {
				return tlv("9F79", String.format("%012d", card.balance)) + "9000";
			}
			if ("9F4F".equals(p1p2)) {
				return tlv("9F4F", LOG_FORMAT) + "9000";
			}
			if (CVN2_TAG.equals(p1p2) && card.cvn2.length() > 0) {
				return tlv(CVN2_TAG, card.cvn2 + "F") + "9000";
			}
			return "6A88";
		}
		return "6D00";
	}

	private Applet install(String aid) {
		Applet applet = new Applet(aid, false);
		applets.put(aid, applet);
		return applet;
	}

	/** The records of a PBOC application with e-cash, as its issuer personalises it. */
	private static Pboc personalise(String pan, String expiry, String cvn2, long balance) {
		Pboc card = new Pboc();
		card.cvn2 = cvn2;
		card.balance = balance;
		card.records.put("010C", tlv("70", tlv("57", pan + "D" + expiry + "22000000000000F")
				+ tlv("5F20", ascii("CARD HOLDER", 11)) + tlv("9F1F", "3030303030")));
		card.records.put("0114", tlv("70", tlv("5A", pan) + tlv("5F34", "01")
				+ tlv("5F24", expiry + "31") + tlv("5F28", "0156")));
		card.records.put("0214", tlv("70", tlv("8C", CDOL1) + tlv("8D", CDOL2)));
		card.records.put("0314", tlv("70", tlv("8E", "000000000000000042031E031F00")));
		for (int i = 1; i <= 5; i++) {
			card.records.put(String.format("%02X1C", i), tlv("70", tlv("90", String.format("%0128X", i))));
		}
		return card;
	}

	/** The last 8 bytes of 3DES-CBC over the data padded with 80 00.., as hex. */
	public static String mac(String keyHex, String dataHex) {
		StringBuilder padded = new StringBuilder(dataHex).append("80");
		while (padded.length() % 16 != 0) {
			padded.append("00");
		}
		try {
			byte[] key = ByteCodec.hexToBytes(keyHex.length() == 32 ? keyHex + keyHex.substring(0, 16) : keyHex);
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
			byte[] out = cipher.doFinal(ByteCodec.hexToBytes(padded.toString()));
			return ByteCodec.bytesToHex(out).substring(out.length * 2 - 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] randomBytes(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}

	private static int dolLength(String dol) {
		int total = 0;
		for (int pos = 0; pos < dol.length();) {
			pos += (Integer.parseInt(dol.substring(pos, pos + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			total += Integer.parseInt(dol.substring(pos, pos + 2), 16);
			pos += 2;
		}
		return total;
	}

	private static String value(String data, String tag) {
		return ByteCodec.getTlvValue(data, tag);
	}

	private static String tlv(String tag, String value) {
		return tag + ByteCodec.byteToHex((byte) (value.length() / 2)) + value;
	}

	private static String ascii(String text, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++) {
			hex.append(ByteCodec.byteToHex((byte) (i < text.length() ? text.charAt(i) : 0)));
		}
		return hex.toString();
	}
}
