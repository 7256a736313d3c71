/*
 * Security helpers for the engine: PBKDF2 verifiers for a user secret, parsing of P-256 public
 * keys, checking of signed remote commands and a replay store for their nonces. verify checks a
 * command's format, device, time window and signature. Its nonce must then go through reserve,
 * which returns a new replay JSON to store in place of the old one. verify alone accepts the same
 * command again until it expires.
 */
package com.garvaro.repose;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

public final class Crypto {
	private static final int ITERATIONS = 210000;
	private static final Base64.Encoder ENCODE = Base64.getUrlEncoder().withoutPadding();
	private static final Base64.Decoder DECODE = Base64.getUrlDecoder();
	public static String verifier(String secret) throws Exception {
		// Secrets must be 1 to 256 characters. The result is "salt.key", both URL-safe base64
		// without padding, with a random 16-byte salt.
		if (secret.isEmpty() || secret.length() > 256) throw new IllegalArgumentException("invalid_secret");
		var salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return ENCODE.encodeToString(salt) + "." + ENCODE.encodeToString(derive(secret, salt));
	}
	private static byte[] derive(String secret, byte[] salt) throws Exception {
		// The key length is 256 bits, so 32 derived bytes.
		var spec = new PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, 256);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} finally {
			// The spec's copy of the secret is wiped even when derivation throws.
			spec.clearPassword();
		}
	}
	public static boolean matches(String secret, String verifier) throws Exception {
		// A too-long secret or an empty verifier just fails to match instead of throwing.
		if (secret.length() > 256 || verifier.isEmpty()) return false;
		// Limit -1 keeps trailing empty fields, so input such as "a.b." splits into three parts
		// and is rejected.
		var p = verifier.split("\\.", -1);
		if (p.length != 2) throw new IllegalArgumentException("invalid_verifier");
		// The stored salt is reused to derive again, and isEqual compares the keys without
		// stopping at the first differing byte.
		return MessageDigest.isEqual(DECODE.decode(p[1]), derive(secret, DECODE.decode(p[0])));
	}

	// Accepts only P-256 (secp256r1) keys.
	public static PublicKey publicKey(String pem) throws Exception {
		// Removing the PEM armor and all whitespace leaves the base64 X.509 key body.
		var body = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
		var key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
		var expected = AlgorithmParameters.getInstance("EC");
		expected.init(new ECGenParameterSpec("secp256r1"));
		var parameters = expected.getParameterSpec(ECParameterSpec.class);
		var actual = ((ECPublicKey) key).getParams();
		// The key's curve, generator, order and cofactor are compared with the named secp256r1
		// parameters, so a valid EC key on another curve is still refused.
		if (!actual.getCurve().equals(parameters.getCurve()) || !actual.getGenerator().equals(parameters.getGenerator()) || !actual.getOrder().equals(parameters.getOrder()) || actual.getCofactor() != parameters.getCofactor()) throw new IllegalArgumentException("invalid_public_key");
		return key;
	}

	public static final class Command {
		public final String nonce;
		public final long expires;
		Command(String nonce, long expires) {this.nonce = nonce; this.expires = expires;}
	}

	// Command format: R1|device|issued|expires|nonce|signature, signed over everything before the last '|'.
	public static Command verify(String command, String deviceId, String publicKey, long now, long maximum) throws Exception {
		if (command.length() > 1024) throw new IllegalArgumentException("invalid_command");
		var f = command.split("\\|", -1);
		// There must be exactly six fields. Times are up to 12 digits, the nonce is 32 lowercase
		// hex characters, and the signature is 80 to 100 base64url characters.
		if (f.length != 6 || !f[0].equals("R1") || deviceId.isEmpty() || !f[1].equals(deviceId) || !f[2].matches("[0-9]{1,12}") || !f[3].matches("[0-9]{1,12}") || !f[4].matches("[0-9a-f]{32}") || !f[5].matches("[A-Za-z0-9_-]{80,100}")) throw new IllegalArgumentException("invalid_command");
		var issued = Long.parseLong(f[2]);
		var expires = Long.parseLong(f[3]);
		// With now 1000 and maximum 300, issued 900 and expires 1100 pass. Issued 600 fails, since
		// its lifetime of 500 exceeds 300, and expires equal to now fails.
		if (issued > now || expires <= now || expires <= issued || expires - issued > maximum) throw new IllegalArgumentException("expired_command");
		var signature = Signature.getInstance("SHA256withECDSA");
		signature.initVerify(publicKey(publicKey));
		// The signed bytes are the ASCII of the first five fields with their separators.
		signature.update(command.substring(0, command.lastIndexOf('|')).getBytes(StandardCharsets.US_ASCII));
		if (!signature.verify(DECODE.decode(f[5]))) throw new IllegalArgumentException("invalid_signature");
		return new Command(f[4], expires);
	}

	// Drops expired nonces, rejects replays and records the new nonce.
	public static JSONObject reserve(JSONObject replay, Command command, long now) throws Exception {
		// If now is before the last stored time, the clock went back. Nonces already dropped as
		// expired could then verify again, so the command is refused.
		if (now < replay.optLong("wall", 0)) throw new IllegalArgumentException("clock_rollback");
		var old = replay.optJSONObject("nonces");
		var next = new JSONObject();
		if (old != null) {
			var keys = old.keys();
			while (keys.hasNext()) {
				var key = keys.next();
				var expires = old.getLong(key);
				// Only nonces still unexpired at now are kept; verify already refuses any command
				// whose expiry has passed.
				if (expires > now) next.put(key, expires);
			}
		}
		if (next.has(command.nonce)) throw new IllegalArgumentException("replayed_command");
		// The limit counts live nonces after pruning; a full store refuses new commands until some
		// expire.
		if (next.length() >= 4096) throw new IllegalArgumentException("replay_store_full");
		next.put(command.nonce, command.expires);
		// A new object is returned, and the nonce counts as used only once the caller stores it.
		return new JSONObject().put("wall", now).put("nonces", next);
	}

	private Crypto() {}
}
