/*
 * Keys, ciphers and settings of UPTsmMessageFactory. Every key stays inside this library:
 * the TSM session key, the e-cash (UPMP) key and the BLE key are 3DES keys of 24 bytes;
 * ciphertext travels as upper-case hex text. Addresses and certificate names are settings,
 * read from Java system properties.
 */
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

#include "uptsm.h"

#define KEY_SIZE 24

static unsigned char exchange_key[KEY_SIZE];
static unsigned char session_key[KEY_SIZE];
static int session_key_init;
static unsigned char initialize_key[KEY_SIZE];
static int initialize_key_made;
static unsigned char upmp_key[KEY_SIZE];
static unsigned char ble_key[KEY_SIZE];
static int ble_key_init;
static unsigned char tri_des_vector[8];
static EVP_PKEY *sign_key;
static jobject app_context;

static char *to_hex(const unsigned char *data, size_t length)
{
	static const char digits[] = "0123456789ABCDEF";
	char *hex = malloc(length * 2 + 1);
	size_t i;

	for (i = 0; i < length; i++) {
		hex[2 * i] = digits[data[i] >> 4];
		hex[2 * i + 1] = digits[data[i] & 0xf];
	}
	hex[length * 2] = '\0';
	return hex;
}

/* Returns the bytes of hex text in a new buffer, or NULL when the text is not hex. */
static unsigned char *from_hex(const char *hex, size_t *length)
{
	size_t n = strlen(hex), i;
	unsigned char *data;

	if (n % 2 != 0 || strspn(hex, "0123456789abcdefABCDEF") != n) {
		return NULL;
	}
	data = malloc(n / 2 + 1);
	for (i = 0; i < n / 2; i++) {
		char pair[3] = { hex[2 * i], hex[2 * i + 1], '\0' };
		data[i] = (unsigned char) strtol(pair, NULL, 16);
	}
	*length = n / 2;
	return data;
}

/* A 3DES key of 16 bytes (K1 K2) becomes K1 K2 K1; one of 24 is kept. */
static int set_key(unsigned char *key, const unsigned char *data, size_t length)
{
	if (length == 16) {
		memcpy(key, data, 16);
		memcpy(key + 16, data, 8);
		return 1;
	}
	if (length == KEY_SIZE) {
		memcpy(key, data, KEY_SIZE);
		return 1;
	}
	return 0;
}

/*
 * 3DES-CBC with PKCS#7 padding (iv NULL: zero), or 3DES-ECB without padding when ecb is set.
 * Returns a new buffer, or NULL when decryption fails.
 */
static unsigned char *des3(int encrypt, int ecb, const unsigned char *key,
		const unsigned char *iv, const unsigned char *in, size_t length, size_t *out_length)
{
	static const unsigned char zero_iv[8];
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	unsigned char *out = malloc(length + 16);
	int n = 0, last = 0;
	int ok = EVP_CipherInit_ex(ctx, ecb ? EVP_des_ede3_ecb() : EVP_des_ede3_cbc(), NULL,
			key, iv ? iv : zero_iv, encrypt)
			&& EVP_CIPHER_CTX_set_padding(ctx, !ecb)
			&& EVP_CipherUpdate(ctx, out, &n, in, (int) length)
			&& EVP_CipherFinal_ex(ctx, out + n, &last);

	EVP_CIPHER_CTX_free(ctx);
	if (!ok) {
		free(out);
		return NULL;
	}
	*out_length = (size_t) (n + last);
	return out;
}

static jstring new_hex_string(JNIEnv *env, const unsigned char *data, size_t length)
{
	char *hex = to_hex(data, length);
	jstring result = (*env)->NewStringUTF(env, hex);

	free(hex);
	return result;
}

/* A Java String from UTF-8 bytes, whatever they hold. */
static jstring new_utf8_string(JNIEnv *env, const unsigned char *data, size_t length)
{
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
	jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);

	(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) data);
	return (*env)->NewObject(env, string_class, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* The UTF-8 bytes of a Java String, in a new buffer. */
static unsigned char *utf8_bytes(JNIEnv *env, jstring text, size_t *length)
{
	jclass string_class = (*env)->FindClass(env, "java/lang/String");
	jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes",
			"(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, text, get_bytes,
			(*env)->NewStringUTF(env, "UTF-8"));
	jsize n = (*env)->GetArrayLength(env, bytes);
	unsigned char *data = malloc((size_t) n + 1);

	(*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) data);
	*length = (size_t) n;
	return data;
}

/* Decodes hex text held in a Java String; NULL when it is null or not hex. */
static unsigned char *hex_argument(JNIEnv *env, jstring text, size_t *length)
{
	const char *chars;
	unsigned char *data;

	if (text == NULL) {
		return NULL;
	}
	chars = (*env)->GetStringUTFChars(env, text, NULL);
	data = from_hex(chars, length);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	return data;
}

static jstring encrypt_text(JNIEnv *env, const unsigned char *key, const unsigned char *iv,
		jstring text)
{
	size_t length, out_length;
	unsigned char *plain, *cipher;
	jstring result;

	if (text == NULL) {
		return (*env)->NewStringUTF(env, "");
	}
	plain = utf8_bytes(env, text, &length);
	cipher = des3(1, 0, key, iv, plain, length, &out_length);
	result = new_hex_string(env, cipher, out_length);
	free(plain);
	free(cipher);
	return result;
}

/* "" when the text is not hex or does not decrypt under the key. */
static jstring decrypt_text(JNIEnv *env, const unsigned char *key, const unsigned char *iv,
		jstring text)
{
	size_t length, out_length;
	unsigned char *cipher = hex_argument(env, text, &length);
	unsigned char *plain = cipher ? des3(0, 0, key, iv, cipher, length, &out_length) : NULL;
	jstring result = plain ? new_utf8_string(env, plain, out_length)
			: (*env)->NewStringUTF(env, "");

	free(cipher);
	free(plain);
	return result;
}

static jstring system_property(JNIEnv *env, const char *name)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");

	return (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name),
			(*env)->NewStringUTF(env, ""));
}

/* True only when the setting is not empty and equals the name. */
static jboolean matches_property(JNIEnv *env, const char *name, jstring code)
{
	jstring expected = system_property(env, name);
	const char *a, *b;
	jboolean same;

	if (code == NULL || (*env)->GetStringUTFLength(env, expected) == 0) {
		return JNI_FALSE;
	}
	a = (*env)->GetStringUTFChars(env, expected, NULL);
	b = (*env)->GetStringUTFChars(env, code, NULL);
	same = strcmp(a, b) == 0;
	(*env)->ReleaseStringUTFChars(env, expected, a);
	(*env)->ReleaseStringUTFChars(env, code, b);
	return same;
}

static jstring file_md5(JNIEnv *env, jstring path)
{
	unsigned char digest[EVP_MAX_MD_SIZE], chunk[4096];
	unsigned int digest_length = 0;
	const char *name;
	FILE *file;
	size_t n;
	EVP_MD_CTX *ctx;

	if (path == NULL) {
		return (*env)->NewStringUTF(env, "");
	}
	name = (*env)->GetStringUTFChars(env, path, NULL);
	file = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (file == NULL) {
		return (*env)->NewStringUTF(env, "");
	}
	ctx = EVP_MD_CTX_new();
	EVP_DigestInit_ex(ctx, EVP_md5(), NULL);
	while ((n = fread(chunk, 1, sizeof(chunk), file)) > 0) {
		EVP_DigestUpdate(ctx, chunk, n);
	}
	EVP_DigestFinal_ex(ctx, digest, &digest_length);
	EVP_MD_CTX_free(ctx);
	fclose(file);
	return new_hex_string(env, digest, digest_length);
}

static void make_initialize_key(void)
{
	if (!initialize_key_made) {
		RAND_bytes(initialize_key, KEY_SIZE);
		memcpy(upmp_key, initialize_key, KEY_SIZE);
		initialize_key_made = 1;
	}
}

/* ---- TSM session ---- */

JNIEXPORT jstring JNICALL FN(makeSessionKey)(JNIEnv *env, jclass cls)
{
	RAND_bytes(exchange_key, KEY_SIZE);
	return new_hex_string(env, exchange_key, KEY_SIZE);
}

JNIEXPORT jstring JNICALL FN(sessionKeyExchange)(JNIEnv *env, jclass cls, jstring userID,
		jstring clientVersion)
{
	return build_message(env,
			"userID clientVersion exchangeKey",
			userID, clientVersion, new_hex_string(env, exchange_key, KEY_SIZE));
}

JNIEXPORT jboolean JNICALL FN(decryptSessionKey)(JNIEnv *env, jclass cls, jstring keyString)
{
	size_t length, key_length = 0;
	unsigned char *cipher = hex_argument(env, keyString, &length);
	unsigned char *key = cipher ? des3(0, 0, exchange_key, NULL, cipher, length, &key_length)
			: NULL;
	int ok = key != NULL && set_key(session_key, key, key_length);

	if (ok) {
		session_key_init = 1;
	}
	free(cipher);
	free(key);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(isSessionKeyInit)(JNIEnv *env, jclass cls)
{
	return session_key_init ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(getTSMSessionKey)(JNIEnv *env, jclass cls)
{
	return session_key_init ? new_hex_string(env, session_key, KEY_SIZE)
			: (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL FN(encryptRequest)(JNIEnv *env, jclass cls, jstring serverRequest,
		jboolean isBle)
{
	if (isBle) {
		make_initialize_key();
		return encrypt_text(env, upmp_key, NULL, serverRequest);
	}
	return encrypt_text(env, session_key, NULL, serverRequest);
}

JNIEXPORT jstring JNICALL FN(decryptResponse)(JNIEnv *env, jclass cls, jstring serverResponse,
		jboolean isBle)
{
	if (isBle) {
		make_initialize_key();
		return decrypt_text(env, upmp_key, NULL, serverResponse);
	}
	return decrypt_text(env, session_key, NULL, serverResponse);
}

/* ---- e-cash (UPMP) session ---- */

/* The key of a new e-cash key exchange: the e-cash messages go under it until it is refreshed. */
JNIEXPORT jstring JNICALL FN(retrieveInitializeKey)(JNIEnv *env, jclass cls)
{
	make_initialize_key();
	memcpy(upmp_key, initialize_key, KEY_SIZE);
	return new_hex_string(env, initialize_key, KEY_SIZE);
}

JNIEXPORT void JNICALL FN(refreshSessionKeyUPMP)(JNIEnv *env, jclass cls, jstring key)
{
	size_t length;
	unsigned char *data = hex_argument(env, key, &length);

	make_initialize_key();
	if (data != NULL) {
		set_key(upmp_key, data, length);
	}
	free(data);
}

/* ISO 9564 format-0 PIN block under the e-cash key, as hex. */
JNIEXPORT jstring JNICALL FN(pinEncryptInJNI)(JNIEnv *env, jclass cls, jstring pin,
		jstring initPinBlock)
{
	char pin_field[17], pan_field[17];
	unsigned char block[8], *pin_bytes, *pan_bytes, *cipher;
	const char *pin_chars, *pan_chars;
	size_t pin_length, pan_length, n, i;
	jstring result;

	if (pin == NULL || initPinBlock == NULL) {
		return (*env)->NewStringUTF(env, "");
	}
	pin_chars = (*env)->GetStringUTFChars(env, pin, NULL);
	pan_chars = (*env)->GetStringUTFChars(env, initPinBlock, NULL);
	pin_length = strlen(pin_chars);
	pan_length = strlen(pan_chars);
	memset(pin_field, 'F', 16);
	pin_field[16] = '\0';
	memcpy(pan_field, "0000", 4);
	pan_field[16] = '\0';
	if (pin_length >= 4 && pin_length <= 12 && pan_length >= 13
			&& strspn(pin_chars, "0123456789") == pin_length) {
		pin_field[0] = '0';
		pin_field[1] = "0123456789ABC"[pin_length];
		memcpy(pin_field + 2, pin_chars, pin_length);
		memcpy(pan_field + 4, pan_chars + pan_length - 13, 12);
	} else {
		pin_length = 0;
	}
	(*env)->ReleaseStringUTFChars(env, pin, pin_chars);
	(*env)->ReleaseStringUTFChars(env, initPinBlock, pan_chars);
	pin_bytes = pin_length ? from_hex(pin_field, &n) : NULL;
	pan_bytes = pin_length ? from_hex(pan_field, &n) : NULL;
	if (pin_bytes == NULL || pan_bytes == NULL) {
		free(pin_bytes);
		free(pan_bytes);
		return (*env)->NewStringUTF(env, "");
	}
	for (i = 0; i < 8; i++) {
		block[i] = pin_bytes[i] ^ pan_bytes[i];
	}
	make_initialize_key();
	cipher = des3(1, 1, upmp_key, NULL, block, 8, &n);
	result = new_hex_string(env, cipher, n);
	free(pin_bytes);
	free(pan_bytes);
	free(cipher);
	return result;
}

/* RSA signature (PKCS#1 type 1) with a key pair made once per process, as hex. */
JNIEXPORT jstring JNICALL FN(rsaPrivateEncryptWithKeyInJNI)(JNIEnv *env, jclass cls,
		jstring data)
{
	size_t length, signature_length = 0;
	unsigned char *plain, *signature;
	EVP_PKEY_CTX *ctx;
	jstring result;

	if (data == NULL) {
		return (*env)->NewStringUTF(env, "");
	}
	if (sign_key == NULL) {
		sign_key = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t) 1024);
	}
	plain = utf8_bytes(env, data, &length);
	ctx = EVP_PKEY_CTX_new(sign_key, NULL);
	EVP_PKEY_sign_init(ctx);
	EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING);
	EVP_PKEY_sign(ctx, NULL, &signature_length, plain, length);
	signature = malloc(signature_length);
	if (EVP_PKEY_sign(ctx, signature, &signature_length, plain, length) <= 0) {
		signature_length = 0;
	}
	result = new_hex_string(env, signature, signature_length);
	EVP_PKEY_CTX_free(ctx);
	free(plain);
	free(signature);
	return result;
}

JNIEXPORT jstring JNICALL FN(tripleDESEncryptInJNI)(JNIEnv *env, jclass cls, jstring data,
		jstring key)
{
	unsigned char des_key[KEY_SIZE];
	size_t length;
	unsigned char *key_bytes = hex_argument(env, key, &length);
	int ok = key_bytes != NULL && set_key(des_key, key_bytes, length);

	free(key_bytes);
	return ok ? encrypt_text(env, des_key, NULL, data) : (*env)->NewStringUTF(env, "");
}

/* SHA-256 of the hex-decoded input, as hex. */
JNIEXPORT jstring JNICALL FN(encryptDataForUniteInJNI)(JNIEnv *env, jclass cls,
		jstring orgCode)
{
	unsigned char digest[EVP_MAX_MD_SIZE];
	unsigned int digest_length = 0;
	size_t length;
	unsigned char *data = hex_argument(env, orgCode, &length);

	if (data == NULL) {
		return (*env)->NewStringUTF(env, "");
	}
	EVP_Digest(data, length, digest, &digest_length, EVP_sha256(), NULL);
	free(data);
	return new_hex_string(env, digest, digest_length);
}

/* ---- BLE session ---- */

JNIEXPORT jboolean JNICALL FN(bleSessionKeyInit)(JNIEnv *env, jclass cls)
{
	ble_key_init = RAND_bytes(ble_key, KEY_SIZE) == 1;
	return ble_key_init ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(isBLESessionKeyInit)(JNIEnv *env, jclass cls)
{
	return ble_key_init ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(refreshSessionKeyUPBle)(JNIEnv *env, jclass cls, jstring sessionKey)
{
	size_t length;
	unsigned char *data = hex_argument(env, sessionKey, &length);

	if (data != NULL && set_key(ble_key, data, length)) {
		ble_key_init = 1;
	}
	free(data);
}

JNIEXPORT jstring JNICALL FN(encryptBleCmd)(JNIEnv *env, jclass cls, jstring message)
{
	return ble_key_init ? encrypt_text(env, ble_key, tri_des_vector, message)
			: (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL FN(decryptBleCmd)(JNIEnv *env, jclass cls, jstring returnString)
{
	return ble_key_init ? decrypt_text(env, ble_key, tri_des_vector, returnString)
			: (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL FN(setTriDESVector)(JNIEnv *env, jclass cls, jstring jniVec)
{
	size_t length;
	unsigned char *data = hex_argument(env, jniVec, &length);

	if (data != NULL && length == sizeof(tri_des_vector)) {
		memcpy(tri_des_vector, data, length);
	}
	free(data);
}

JNIEXPORT jstring JNICALL FN(getTriDESVector)(JNIEnv *env, jclass cls)
{
	return new_hex_string(env, tri_des_vector, sizeof(tri_des_vector));
}

/* ---- files, context and settings ---- */

JNIEXPORT jstring JNICALL FN(getLocalFileSign)(JNIEnv *env, jclass cls, jstring url)
{
	return file_md5(env, url);
}

JNIEXPORT jboolean JNICALL FN(verifyLocalFile)(JNIEnv *env, jclass cls, jstring filePath,
		jstring md5)
{
	jstring actual = file_md5(env, filePath);
	const char *a, *b;
	jboolean same;

	if (md5 == NULL || (*env)->GetStringUTFLength(env, actual) == 0) {
		return JNI_FALSE;
	}
	a = (*env)->GetStringUTFChars(env, actual, NULL);
	b = (*env)->GetStringUTFChars(env, md5, NULL);
	same = strcasecmp(a, b) == 0;
	(*env)->ReleaseStringUTFChars(env, actual, a);
	(*env)->ReleaseStringUTFChars(env, md5, b);
	return same;
}

JNIEXPORT jboolean JNICALL FN(initJNIEnv)(JNIEnv *env, jclass cls, jobject activity)
{
	if (activity == NULL) {
		return JNI_FALSE;
	}
	if (app_context != NULL) {
		(*env)->DeleteGlobalRef(env, app_context);
	}
	app_context = (*env)->NewGlobalRef(env, activity);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL FN(getTsmServerUrl)(JNIEnv *env, jclass cls)
{
	return system_property(env, "uptsm.tsm.url");
}

JNIEXPORT jstring JNICALL FN(getUPMPUrl)(JNIEnv *env, jclass cls)
{
	return system_property(env, "uptsm.upmp.url");
}

JNIEXPORT jstring JNICALL FN(getBLEECashTopUpUrl)(JNIEnv *env, jclass cls)
{
	return system_property(env, "uptsm.ecash.url");
}

JNIEXPORT jstring JNICALL FN(getTsmResourceUrl)(JNIEnv *env, jclass cls)
{
	return system_property(env, "uptsm.resource.url");
}

JNIEXPORT jboolean JNICALL FN(checkIssue)(JNIEnv *env, jclass cls, jstring code)
{
	return matches_property(env, "uptsm.cert.issuer", code);
}

JNIEXPORT jboolean JNICALL FN(checkSubject)(JNIEnv *env, jclass cls, jstring code)
{
	return matches_property(env, "uptsm.cert.subject", code);
}
