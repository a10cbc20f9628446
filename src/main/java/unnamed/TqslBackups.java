/*
 * Reads a TQSL backup and produces the station, certificate and RSA private key used for LoTW
 * signing for one callsign. readLimitedBytes reads the raw bytes, parseBackup inflates and
 * validates them and hands the XML to TqslBackupParser, and findSigningCertificate matches the
 * parsed location rows and certificates against the callsign. readPrivateKey turns a certificate's
 * PEM text into a PrivateKey, wrapping PKCS#1 keys through wrapPkcs1 and writeDerLength. Failures
 * come out either as checked exceptions thrown unchecked through sneakyThrow, or as null after a
 * warning.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Parses TQSL backups and finds the signing certificate stored for a callsign. */
public abstract class TqslBackups {
	public static final byte[] KEY_CHECK_BYTES = "BelleTo LoTW backup key check".
			getBytes(StandardCharsets.US_ASCII);

	/** Decompresses and parses a gzip-compressed TQSL backup, rejecting DTDs and entities. */
	public static TqslBackupParser parseBackup(byte[] contents, long nowMs) {
		// The 4 MiB cap on compressed input equals the cap in readLimitedBytes, so any bytes read
		// there pass this check.
		if (contents == null
				|| contents.length == 0
				|| contents.length > 4194304) {
			Log3.warn("TQSL backup is empty or too large.");
			return null;
		}

		try (GZIPInputStream inflated = new GZIPInputStream(new ByteArrayInputStream(contents));
			 ByteArrayOutputStream decompressed = new ByteArrayOutputStream()) {
			final byte[] buffer = new byte[8192];
			int read;
			while ((read = inflated.read(buffer)) != -1) {
				if (read == 0)
					continue;
				// Written as size > limit - read so the sum cannot overflow; with 16 MiB minus 100
				// bytes already written, a 200-byte read throws before anything is written.
				if (decompressed.size() > 16777216 - read) {
					throw new IOException("TQSL backup expands beyond the 16 MiB limit.");
				}
				decompressed.write(buffer, 0, read);
			}

			final byte[] xml = decompressed.toByteArray();
			final CharsetDecoder utf8 = StandardCharsets.UTF_8.newDecoder();
			// A decoder from newDecoder reports malformed input with a CharacterCodingException,
			// which is an IOException, so non-UTF-8 backups fail before parsing; the decoded text
			// is not kept.
			utf8.decode(ByteBuffer.wrap(xml));
			// This case-sensitive byte scan runs before the parser sees anything and refuses any
			// document type or entity declaration outright.
			if (containsSequence(xml, "<!DOCTYPE") || containsSequence(xml, "<!ENTITY"))
				throw new IOException("TQSL backup XML cannot contain a DTD or entity.");
			try {
				final SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(false);
				final TqslBackupParser handler = new TqslBackupParser(nowMs);
				final XMLReader reader = factory.newSAXParser().getXMLReader();
				reader.setEntityResolver(new NoOpEntityResolver());
				reader.setContentHandler(handler);
				reader.parse(new InputSource(new ByteArrayInputStream(xml)));
				return handler;
			} finally {
				// The decompressed XML is zeroed whether parsing succeeds or throws.
				java.util.Arrays.fill(xml, (byte) 0);
			}
		} catch (IOException ex) {
			// I/O failures are rethrown unchecked to the caller: bad gzip data, either size limit,
			// bad UTF-8 and a DTD. Any other failure, such as a SAX parse error, is logged and
			// turned into null.
			throw sneakyThrow(ex);
		} catch (Exception | LinkageError ex) {
			Log3.warnWithCause("TQSL backup format could not be validated.", ex);
			return null;
		}
	}

	public static boolean containsSequence(byte[] haystack, String token) {
		final byte[] needle = token.getBytes(StandardCharsets.US_ASCII);
		// A haystack shorter than the token skips the loop and returns false; an empty token
		// matches at offset 0 and returns true.
		for (int offset = 0; offset <= haystack.length - needle.length; offset++) {
			boolean match = true;
			for (int index = 0; index < needle.length; index++) {
				if (haystack[offset + index] != needle[index]) {
					match = false;
					break;
				}
			}
			if (match)
				return true;
		}
		return false;
	}

	/**
	 * Returns the single PRIVATE_KEY field of a tagged key container; a PUBLIC_KEY field
	 * must also appear before the end-of-record marker.
	 */
	public static byte[] extractPrivateKey(byte[] pem) throws GeneralSecurityException {
		// Fields look like <NAME:length> or <NAME:length:more>, followed by length bytes; for
		// example, "<PUBLIC_KEY:2>xy<PRIVATE_KEY:4>abcd<EOR>" returns the bytes abcd.
		int cursor = 0;
		byte[] result = null;
		boolean publicKeyBeforeEor = false;
		while (cursor < pem.length) {
			while (cursor < pem.length && Character.isWhitespace(pem[cursor]))
				cursor++;
			if (cursor + 5 <= pem.length
					&& new String(pem, cursor, 5, StandardCharsets.US_ASCII).
							equalsIgnoreCase("<EOR>")) {
				// EOR ends the scan, and it succeeds only when one PRIVATE_KEY was read and a
				// PUBLIC_KEY appeared anywhere before EOR; otherwise control falls through to the
				// exception.
				if (result != null && publicKeyBeforeEor)
					return result;
				break;
			}
			if (cursor >= pem.length || pem[cursor++] != '<')
				break;
			int nameEnd = cursor;
			while (nameEnd < pem.length && pem[nameEnd] != ':') nameEnd++;
			int markerEnd = -1;
			for (int index = cursor; index < pem.length; index++) {
				if (pem[index] == '>') {
					markerEnd = index;
					break;
				}
			}
			// A marker with no colon, or whose first colon comes after the closing '>', stops the
			// scan.
			if (nameEnd < 0 || markerEnd < nameEnd)
				break;
			final String name = new String(pem, cursor, nameEnd - cursor, StandardCharsets.US_ASCII)
					.toUpperCase(Locale.US);
			final int length;
			try {
				length = Integer.parseInt(new String(pem, nameEnd + 1, markerEnd - nameEnd - 1,
						StandardCharsets.US_ASCII).split(":", 2)[0]);
			} catch (NumberFormatException ex) {
				break;
			}
			final int start = markerEnd + 1;
			// The declared length must fit in the bytes that remain, so no field can run past the
			// end of the input.
			if (length < 0 || length > pem.length - start)
				break;
			if ("PRIVATE_KEY".equals(name)) {
				// A second PRIVATE_KEY makes the container malformed instead of replacing the
				// first one.
				if (result != null)
					break;
				result = Arrays.copyOfRange(pem, start, start + length);
			} else if ("PUBLIC_KEY".equals(name)) {
				publicKeyBeforeEor = true;
			}
			cursor = start + length;
		}
		// Every break lands here, and so does running off the end of the input without an EOR.
		throw new GeneralSecurityException("TQSL private-key container is malformed.");
	}

	public static byte[] readLimitedBytes(java.io.InputStream input) throws IOException {
		if (input == null) {
			Log3.warn("Selected TQSL backup is unavailable.");
			return null;
		}
		// As a try-with-resources resource, the input stream is closed both on return and on
		// failure.
		try (java.io.InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			final byte[] buffer = new byte[8192];
			int read;
			while ((read = source.read(buffer)) != -1) {
				if (read == 0)
					continue;
				// Same overflow-safe form as in parseBackup, with the 4 MiB import limit.
				if (output.size() > 4194304 - read)
					throw new IOException("TQSL backup exceeds the 4 MiB import limit.");
				output.write(buffer, 0, read);
			}
			return output.toByteArray();
		}
	}

	public static RadioOperatingController findSigningCertificate(byte[] contents, long nowMs, String callsign,
			long certificateStartTime) {
		final TqslBackupParser parser = parseBackup(contents, nowMs);
		if (parser == null)
			throw sneakyThrow(new IOException("TQSL backup could not be read."));
		// build must run before locationRows, locationAttributes and certificates are read.
		parser.build();
		final String normalizedCallsign = BelletoUtils.normalizeUpper(callsign);

		boolean foundProtectedMatch = false;
		RadioOperatingController result = null;
		// locationRows and locationAttributes are parallel lists, read with the same index.
		for (int index = 0; index < parser.locationRows.size(); index++) {
			final String[] station = parser.locationRows.get(index);
			if (!station[0].equals(normalizedCallsign))
				continue;
			for (TqslBackupParser.Certificate certificate : parser.certificates) {
				if (!certificate.callSign.equals(normalizedCallsign)
						|| !certificate.dxcc.equals(station[1])) {
					continue;
				}
				try {
					// Certificates that fail checkLotwCertRange for the start time are skipped.
					BelletoUtils.checkLotwCertRange(certificate.certificate, certificateStartTime);
				} catch (GeneralSecurityException ex) {
					continue;
				}
				// A verified and active certificate is not used here; it is only remembered so
				// that the final message asks for the TQSL password.
				if (certificate.verified && certificate.active) {
					foundProtectedMatch = true;
					continue;
				}
				if (certificate.privateKeyPem == null || !certificate.active)
					continue;
				// A second usable match makes the choice ambiguous, so the method warns and
				// returns null instead of keeping the first match.
				if (result != null) {
					Log3.warn("More than one matching LoTW station or certificate exists.");
					return null;
				}
				final PrivateKey privateKey;
				try {
					privateKey = readPrivateKey(certificate.privateKeyPem);
				} catch (GeneralSecurityException ex) {
					// A key that cannot be decoded cannot sign, so the certificate is not usable.
					continue;
				}
				result = new RadioOperatingController(normalizedCallsign, station[1], parser.
						locationAttributes.get(index), certificate.certificate, privateKey);
			}
		}
		// For example, one matching certificate that is verified and active and nothing else gives
		// the password message; no matching certificate at all gives the no-match message.
		if (result == null) {
			throw sneakyThrow(new IOException(foundProtectedMatch
					? "The selected LoTW key needs its TQSL password."
					: "No current signing certificate and station match this callsign."));
		}
		return result;
	}

	/**
	 * The RSA key of an unencrypted PEM block: PKCS#8 ("PRIVATE KEY") as it is, PKCS#1 ("RSA
	 * PRIVATE KEY") wrapped into PKCS#8 first, since KeyFactory reads only the PKCS#8 form.
	 */
	public static PrivateKey readPrivateKey(byte[] pem) throws GeneralSecurityException {
		final String text = new String(pem, StandardCharsets.US_ASCII);
		final boolean pkcs1 = text.contains("BEGIN RSA PRIVATE KEY");
		final int begin = text.indexOf("-----BEGIN");
		// The body starts after the newline that ends the BEGIN line and runs up to the END
		// marker; a block with no newline after BEGIN, or with END before that newline, is
		// rejected.
		final int bodyStart = begin < 0 ? -1 : text.indexOf('\n', begin);
		final int end = text.indexOf("-----END");
		if (bodyStart < 0 || end < bodyStart) {
			throw new GeneralSecurityException("Private key is not a PEM block.");
		}
		final byte[] der;
		try {
			// The MIME decoder skips line breaks and any other characters outside the Base64
			// alphabet in the body.
			der = Base64.getMimeDecoder().decode(text.substring(bodyStart + 1, end));
		} catch (IllegalArgumentException ex) {
			throw new GeneralSecurityException("Private key PEM is not valid Base64.", ex);
		}
		final byte[] pkcs8 = pkcs1 ? wrapPkcs1(der) : der;
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		} finally {
			// der and pkcs8 are the same array when no wrapping happened; both are zeroed whether
			// key generation succeeds or fails.
			Arrays.fill(der, (byte) 0);
			Arrays.fill(pkcs8, (byte) 0);
		}
	}

	/** PrivateKeyInfo { version 0, rsaEncryption with NULL parameters, OCTET STRING of the key }. */
	private static byte[] wrapPkcs1(byte[] rsaKey) {
		final byte[] algorithm = {0x02, 0x01, 0x00, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48,
				(byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00};
		final ByteArrayOutputStream octets = new ByteArrayOutputStream();
		// The OCTET STRING is built first so that its full size is known when the outer SEQUENCE
		// length is written; a 1190-byte key starts 0x04 0x82 0x04 0xA6.
		octets.write(0x04);
		writeDerLength(octets, rsaKey.length);
		octets.write(rsaKey, 0, rsaKey.length);
		final ByteArrayOutputStream sequence = new ByteArrayOutputStream();
		sequence.write(0x30);
		writeDerLength(sequence, algorithm.length + octets.size());
		sequence.write(algorithm, 0, algorithm.length);
		final byte[] body = octets.toByteArray();
		sequence.write(body, 0, body.length);
		// Only the intermediate copy is zeroed here; the returned array still holds the key, and
		// readPrivateKey zeroes it.
		Arrays.fill(body, (byte) 0);
		return sequence.toByteArray();
	}

	/** DER length: one byte below 128, else 0x80 plus the count of big-endian length bytes. */
	private static void writeDerLength(ByteArrayOutputStream out, int length) {
		if (length < 0x80) {
			out.write(length);
			return;
		}
		int bytes = 0;
		// Counts length bytes by shifting right 8 bits at a time; 300 needs two bytes and is
		// written 0x82 0x01 0x2C, while 127 is the single byte 0x7F.
		for (int rest = length; rest > 0; rest >>>= 8) {
			bytes++;
		}
		out.write(0x80 | bytes);
		for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
			out.write((length >>> shift) & 0xFF);
		}
	}

	public static boolean startsWithAfterWhitespace(byte[] bytes, String prefix) {
		// Bytes outside ASCII decode to the replacement character, which is not whitespace, so
		// they end the skip; an empty prefix always matches.
		final String text = new String(bytes, StandardCharsets.US_ASCII);
		int start = 0;
		while (start < text.length()) {
			final int character = text.codePointAt(start);
			if (!Character.isWhitespace(character))
				break;
			start += Character.charCount(character);
		}
		return text.substring(start).startsWith(prefix);
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The RuntimeException return type lets callers write throw sneakyThrow(...), which ends
		// the path for the compiler; the method itself never returns.
		throw (T) thrown;
	}
}
