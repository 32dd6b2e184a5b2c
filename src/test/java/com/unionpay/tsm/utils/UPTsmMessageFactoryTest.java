/*
 * Checks UPTsmMessageFactory's methods against the JDK: the JSON builders, the session key
 * exchange with request and reply encryption, the PIN block, hashes, the BLE command channel, and
 * settings read from system properties. Expected values are computed independently with
 * javax.crypto Cipher and MessageDigest, using fresh random 24-byte DESede keys, so a match shows
 * that the factory uses the same mode, padding and IV. Several calls install keys in static state,
 * such as the session key, the e-cash key, and the BLE key and vector, and later calls in the same
 * test depend on them.
 */
package com.unionpay.tsm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unionpay.tsm.se.ByteCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The natives of UPTsmMessageFactory, checked against the JDK's own ciphers and digests. */
@RunWith(RobolectricTestRunner.class)
public class UPTsmMessageFactoryTest {

	/**
	 * Three-key DESede with the given transformation; a null iv selects the form without an IV, as
	 * ECB needs.
	 */
	private static byte[] des3(int mode, String transformation, byte[] key, byte[] iv, byte[] data)
			throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		SecretKeySpec spec = new SecretKeySpec(key, "DESede");
		if (iv == null) {
			cipher.init(mode, spec);
		} else {
			cipher.init(mode, spec, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	private static byte[] cbc(int mode, byte[] key, byte[] data) throws Exception {
		// CBC with PKCS5 padding and an IV of eight zero bytes, the form the factory's results are
		// compared against.
		return des3(mode, "DESede/CBC/PKCS5Padding", key, new byte[8], data);
	}

	private static byte[] randomKey() {
		// 24 random bytes give a three-key DESede key that differs on every run.
		byte[] key = new byte[24];
		new SecureRandom().nextBytes(key);
		return key;
	}

	@Test
	public void buildersKeyTheCallersValuesByTheNativesParameterNames() {
		// The JSON keys are the native's parameter names, not the Java arguments' meanings: 7 goes
		// under errCode and the package name under aids.
		JsonObject hide = JsonParser.parseString(
				UPTsmMessageFactory.buildAddonHideAppApply(7, "com.host")).getAsJsonObject();
		assertEquals(7, hide.get("errCode").getAsInt());
		assertEquals("com.host", hide.get("aids").getAsString());
		// The builder fills in userID itself, here with 12 characters.
		assertEquals(12, hide.get("userID").getAsString().length());

		// A quote inside an APDU must be escaped so the text round-trips, and a null array entry
		// becomes JSON null.
		JsonObject task = JsonParser.parseString(UPTsmMessageFactory.buildApduTask(
				new String[] { "6F00\"", null }, "T1", "u", "s", "a", "o")).getAsJsonObject();
		assertEquals("6F00\"", task.getAsJsonArray("apduList").get(0).getAsString());
		assertTrue(task.getAsJsonArray("apduList").get(1).isJsonNull());
		assertEquals("T1", task.get("payloadFlag").getAsString());
		assertEquals("u", task.get("userID").getAsString());

		JsonObject inquiry = JsonParser.parseString(
				UPTsmMessageFactory.buildInfoInquiry("SE1", null, "01")).getAsJsonObject();
		assertEquals("SE1", inquiry.get("seid").getAsString());
		// A null argument is written as JSON null rather than being left out or written as the
		// text "null".
		assertTrue(inquiry.get("appID").isJsonNull());
	}

	@Test
	public void sessionKeyIsInstalledFromTheExchangeAndEncryptsAsDesede() throws Exception {
		DeviceInfo.setContext(RuntimeEnvironment.getApplication());
		// makeSessionKey's hex result must be the exchange key that the exchange message carries.
		String exchangeKey = UPTsmMessageFactory.makeSessionKey();
		JsonObject exchange = JsonParser.parseString(UPTsmMessageFactory.buildSessionKeyExchange())
				.getAsJsonObject();
		assertEquals(exchangeKey, exchange.get("exchangeKey").getAsString());

		byte[] session = randomKey();
		// Acts as the server side: wraps a random session key with the exchange key, in CBC as
		// above.
		String wrapped = ByteCodec.bytesToHex(cbc(Cipher.ENCRYPT_MODE,
				ByteCodec.hexToBytes(exchangeKey), session));
		// Unwrapping installs the key, so isSessionKeyInit turns true and getTSMSessionKey returns
		// it in the same hex form.
		assertTrue(UPTsmMessageFactory.decryptSessionKey(wrapped));
		assertTrue(UPTsmMessageFactory.isSessionKeyInit());
		assertEquals(ByteCodec.bytesToHex(session), UPTsmMessageFactory.getTSMSessionKey());

		String message = "{\"name\":\"测试\"}";
		// A request is its UTF-8 text encrypted under the session key and hex encoded; a reply is
		// decrypted the same way.
		String cipher = UPTsmMessageFactory.encryptRequest(message, false);
		assertEquals(message, new String(cbc(Cipher.DECRYPT_MODE, session,
				ByteCodec.hexToBytes(cipher)), "UTF-8"));
		String reply = ByteCodec.bytesToHex(cbc(Cipher.ENCRYPT_MODE, session, "回复".getBytes("UTF-8")));
		assertEquals("回复", UPTsmMessageFactory.decryptResponse(reply, false));
		// A block that isn't a valid ciphertext and text that isn't hex both give an empty string
		// rather than an exception, and a wrapped key of one byte is refused.
		assertEquals("", UPTsmMessageFactory.decryptResponse("0011223344556677", false));
		assertEquals("", UPTsmMessageFactory.decryptResponse("not hex", false));
		assertFalse(UPTsmMessageFactory.decryptSessionKey("00"));
	}

	@Test
	public void pinBlockIsIsoFormat0UnderTheEcashKey() throws Exception {
		byte[] key = randomKey();
		// The PIN block is encrypted under the key installed here, with DESede ECB and no padding.
		UPTsmMessageFactory.refreshSessionKeyUPMP(ByteCodec.bytesToHex(key));
		String block = UPTsmMessageFactory.pinEncryptInJNI("123456", "6226090000000048");
		// ISO format 0: the PIN field 06123456FFFFFFFF is XORed with 0000 followed by the 12 PAN
		// digits before the check digit, 609000000004, giving 061254C6FFFFFFFB.
		assertEquals("061254C6FFFFFFFB", ByteCodec.bytesToHex(des3(Cipher.DECRYPT_MODE,
				"DESede/ECB/NoPadding", key, null, ByteCodec.hexToBytes(block))));
		// Two digits are below the format's four-digit minimum, so the result is an empty string.
		assertEquals("", UPTsmMessageFactory.pinEncryptInJNI("12", "6226090000000048"));
	}

	@Test
	public void hashesCiphersAndBleChannelMatchTheJdk() throws Exception {
		byte[] data = "6226090000000048".getBytes("UTF-8");
		// The argument is hex, and its bytes, not its characters, are hashed with SHA-256.
		assertEquals(ByteCodec.bytesToHex(MessageDigest.getInstance("SHA-256").digest(data)),
				UPTsmMessageFactory.encryptDataForUnite(ByteCodec.bytesToHex(data)));

		byte[] key = randomKey();
		// Text input under a hex key: the UTF-8 bytes are encrypted with CBC, a zero IV and PKCS5
		// padding.
		String cipher = UPTsmMessageFactory.tripleDESEncrypt("mac data", ByteCodec.bytesToHex(key));
		assertEquals(ByteCodec.bytesToHex(cbc(Cipher.ENCRYPT_MODE, key, "mac data".getBytes("UTF-8"))), cipher);

		// The key and the vector are both set before encryptBleCmd; the vector takes the place of
		// the zero IV used elsewhere.
		UPTsmMessageFactory.refreshSessionKeyUPBle(ByteCodec.bytesToHex(key));
		UPTsmMessageFactory.setTriDESVector("0102030405060708");
		assertTrue(UPTsmMessageFactory.isBLESessionKeyInit());
		assertEquals("0102030405060708", UPTsmMessageFactory.getTriDESVector());
		String command = UPTsmMessageFactory.encryptBleCmd("00A40400");
		// The command's characters, not the bytes its hex stands for, are what gets encrypted, so
		// decryption yields the text 00A40400.
		assertEquals("00A40400", new String(des3(Cipher.DECRYPT_MODE, "DESede/CBC/PKCS5Padding", key,
				ByteCodec.hexToBytes("0102030405060708"), ByteCodec.hexToBytes(command)), "UTF-8"));
		assertEquals("00A40400", UPTsmMessageFactory.decryptBleCmd(command));

		// Only the length of the 256-character result is checked; the input is an MD5 hex digest.
		assertEquals(256, UPTsmMessageFactory.rsaPrivateEncryptWithKeyInJNI(ByteCodec.md5("x")).length());
	}

	@Test
	public void settingsAndFileSignaturesComeFromPropertiesAndMd5() throws Exception {
		// With no issuer property set, no issuer name is accepted.
		System.clearProperty("uptsm.cert.issuer");
		assertFalse(UPTsmMessageFactory.checkIssue("CN=Test CA"));
		System.setProperty("uptsm.cert.issuer", "CN=Test CA");
		System.setProperty("uptsm.resource.url", "http://127.0.0.1:9/res/");
		try {
			assertTrue(UPTsmMessageFactory.checkIssue("CN=Test CA"));
			assertFalse(UPTsmMessageFactory.checkIssue("CN=Other CA"));
			// No subject property is set here, so the subject check refuses.
			assertFalse(UPTsmMessageFactory.checkSubject("CN=Test CA"));
			assertEquals("http://127.0.0.1:9/res/", UPTsmMessageFactory.getTsmResourceUrl());
		} finally {
			System.clearProperty("uptsm.cert.issuer");
			System.clearProperty("uptsm.resource.url");
		}

		File file = File.createTempFile("uptsm", ".bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write("resource".getBytes("UTF-8"));
		out.close();
		String md5 = ByteCodec.bytesToHex(MessageDigest.getInstance("MD5").digest("resource".getBytes("UTF-8")));
		// getLocalFileSign gives the file's MD5 in the case ByteCodec writes. verifyLocalFile
		// accepts the lowercase form, so its compare ignores case, and it rejects a different
		// digest.
		assertEquals(md5, UPTsmMessageFactory.getLocalFileSign(file.getPath()));
		assertTrue(UPTsmMessageFactory.verifyLocalFile(file.getPath(), md5.toLowerCase()));
		assertFalse(UPTsmMessageFactory.verifyLocalFile(file.getPath(), ByteCodec.md5("other")));
		// initJNIEnv succeeds with an application context and reports false for null.
		assertTrue(UPTsmMessageFactory.initJNIEnv(RuntimeEnvironment.getApplication()));
		assertFalse(UPTsmMessageFactory.initJNIEnv(null));
		file.delete();
	}
}
