/*
 * Static helpers for streams, compression, encryption, hashing and checksums. readAll drains a
 * stream into a byte array and is reused by gunzipToString, while gzip and gunzipToString convert
 * between strings and gzip bytes. encryptWithPublicKey encrypts text chunk by chunk through
 * encryptInBlocks and Base64-encodes the result, and hashStrings digests a sorted, de-duplicated
 * union of string lists. checksumOf and checksumOfMap recurse through collections and maps,
 * combining child checksums with XOR so that order does not matter, and pass longs to Adler-32
 * through updateWithLong.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CryptoUtils {
    private static final String[] strings;
    private static final String logTag;

    /**
     * X.509-encoded key bytes, parsed again by encryptWithPublicKey on every call.
     */
    public static final byte[] publicKey = new byte[0];

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] obj = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            obj[i] = decode(encoded[i]);
        }
        strings = obj;
        logTag = CryptoUtils.class.getSimpleName();
    }

    // Reverses the XOR obfuscation applied to the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Reads 4096-byte chunks until read returns -1. The finally block closes the input even when
     * reading throws, and an IOException is rethrown unchecked so callers need not declare it.
     */
    public static byte[] readAll(InputStream input) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = input.read(buf)) != -1) {
                    output.write(buf, 0, len);
                }

                input.close();
                return output.toByteArray();
            } finally {
                input.close();
                output.close();
            }
        } catch (IOException e) {
            // sneakyThrow throws by itself; the throw keyword only tells the compiler that this
            // path ends.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the string gzipped and as byte[]
     */
    public static byte[] gzip(String str) {
        // Both streams are closed before toByteArray, and closing the GZIPOutputStream finishes
        // the gzip trailer; a ByteArrayOutputStream stays readable after close.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final String charsetName = strings[2];
            byte[] bytes = str.getBytes(charsetName);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
            try {
                gzipOutputStream.write(bytes);
            } finally {
                gzipOutputStream.close();
                outputStream.close();
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the gunzipped data from <code>bytes</code> as a string.
     */
    public static String gunzipToString(byte[] bytes) throws IOException {
        // Corrupt input can fail in the GZIPInputStream constructor, which throws the declared
        // IOException, or while reading, where readAll rethrows it unchecked.
        byte[] buf = CryptoUtils.readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        return new String(buf, strings[3]);
    }

    /**
     * Formats each byte separately with the pattern from strings[9] and appends the pieces in
     * digest order.
     */
    public static String bytesToString(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format(strings[9], b));
        }
        return sb.toString();
    }

    /**
     * Rebuilds the key and cipher on every call; on a security or charset error it logs and
     * returns an empty string instead of throwing.
     */
    public static String encryptWithPublicKey(String unencrypted) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(strings[6]);
            PublicKey publicKeyObj = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance(strings[5]);
            cipher.init(Cipher.ENCRYPT_MODE, publicKeyObj);
            return Base64Codec.encode(
                    encryptInBlocks(
                            unencrypted.getBytes(strings[8]), Cipher.ENCRYPT_MODE, cipher));
        } catch (GeneralSecurityException e) {
            Logger.logImportantError(logTag, strings[7], e);
        } catch (UnsupportedEncodingException e) {
            Logger.logImportantError(logTag, strings[4], e);
        }
        return "";
    }

	/**
	 * Splits the input into chunks and encrypts each one with its own doFinal call. mode 1
	 * (Cipher.ENCRYPT_MODE) uses 100-byte chunks, any other mode 128. For 250 bytes, the buffers
	 * at i=100 and i=200 are flushed; because 200+100 exceeds 250, the last buffer holds 50 bytes,
	 * which the final doFinal after the loop encrypts. Empty input encrypts one empty array.
	 */
	private static byte[] encryptInBlocks(byte[] input, int mode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
		byte[] result = new byte[0];
		byte[] currentBytes = new byte[0];
        int blocksize = mode==1 ? 100 : 128;
		byte[] encryptMe = new byte[Math.min(blocksize, input.length)];
		for (int i= 0; i< input.length; i++) {
			if (i>0 && 0==i%blocksize) {
				currentBytes = concat(currentBytes, cipher.doFinal(encryptMe));
				encryptMe = new byte[(i+blocksize > input.length) ? input.length-i : blocksize];
			}
			// i%blocksize is the byte's position within the current chunk.
			encryptMe[i%blocksize] = input[i];
		}
		currentBytes = concat(currentBytes, cipher.doFinal(encryptMe));
		return currentBytes;
	}

	private static byte[] concat(byte a[], byte b[]) {
		byte[] result = new byte[a.length+b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

    /**
     * The TreeSet skips null lists, collapses duplicates across all four lists and sorts the
     * strings naturally, so list order and membership do not change the digest. Two zero bytes
     * precede every string, so ["ab"] and ["a","b"] give different digests. On failure it logs and
     * returns an empty string.
     */
    public static String hashStrings(List<String> hashStrings, List<String> reservedStrings, List<String> valueKeys, List<String> valueStrings) {
        try {
            SortedSet<String> sortedStrings = new TreeSet<>();
            if (hashStrings!=null) {
                sortedStrings.addAll(hashStrings);
            }
            if (reservedStrings!=null) {
                sortedStrings.addAll(reservedStrings);
            }
            if (valueKeys !=null) {
                sortedStrings.addAll(valueKeys);
            }
            if (valueStrings !=null) {
                sortedStrings.addAll(valueStrings);
            }

            MessageDigest md = MessageDigest.getInstance(strings[10]);

            for (String sortedString : sortedStrings) {
                md.update((byte)0x00);
                md.update((byte)0x00);
                md.update(sortedString.getBytes(strings[13]));
            }

            byte mdbytes[] = md.digest();
            return bytesToString(mdbytes);

        } catch (NoSuchAlgorithmException e) {
            Logger.logError(logTag, strings[12], e);
        } catch (UnsupportedEncodingException e) {
            Logger.logError(logTag, strings[11], e);
        }
        return "";
    }

    /**
     * A Double or Float with an integral value becomes a Long, so 3.0 and 3 both print as "3" and
     * checksum alike, while 3.5 and NaN stay unchanged.
     */
    private static Object normalizeNumber(Object object) {
        if (object instanceof Double &&
                ((Double)object==(long)(double)(Double)object)) {
            return (long)(double)(Double)object;
        }
        if (object instanceof Float &&
                ((Float)object==(long)(float)(Float)object)) {
            return (long)(float)(Float)object;
        }
        return object;
    }

	/**
	 * A collection contributes the XOR of its elements' checksums, written as 8 bytes, so order is
	 * ignored and a pair of equal elements cancels: [a, a] checksums the same as an empty list.
	 * Scalars hash their toString bytes in the platform default charset, and null hashes
	 * strings[1].
	 */
	public static long checksumOf(Object object) {
        Adler32 checksum = new Adler32();
		if (object instanceof Collection<?>) {
            long arrayResult = 0L;
            for (Object value : (Collection<?>)object) {
                arrayResult = arrayResult ^ checksumOf(value);
            }
			updateWithLong(checksum, arrayResult);
		} else if (object instanceof Map<?, ?>) {
			final long mapResult = checksumOfMap((Map<?, ?>) object);
			updateWithLong(checksum, mapResult);
		} else {
            if (object == null) {
                checksum.update(strings[1].getBytes());
            } else {
                checksum.update(normalizeNumber(object).toString().getBytes());
            }
        }
        return checksum.getValue();
	}

	/**
	 * Each entry is checksummed as key then value, so swapping a key with its value changes the
	 * result. XOR across entries makes iteration order irrelevant; reset clears the shared Adler32
	 * between entries, and an empty map yields 0.
	 */
	public static long checksumOfMap(Map<?, ?> object) {
        long mapResult = 0;
		final Adler32 valueChecksum = new Adler32();
		for (Map.Entry<?, ?> entry : object.entrySet()) {
			final long keyChecksum = checksumOf(entry.getKey());
			updateWithLong(valueChecksum, keyChecksum);
			final long entryChecksum = checksumOf(entry.getValue());
			updateWithLong(valueChecksum, entryChecksum);
		    mapResult = mapResult ^ valueChecksum.getValue();
            valueChecksum.reset();
        }

        return mapResult;
	}

	public static void updateWithLong(Checksum checksum, long object) {
		// ByteBuffer writes in big-endian order by default, so the same long always produces the
		// same 8 bytes.
		final byte[] valueBytes = ByteBuffer.allocate(8).putLong(object).array();
		checksum.update(valueBytes, 0, valueBytes.length);
	}

    /**
     * Serializes into a discarded buffer only to test whether it succeeds;
     * NotSerializableException is an IOException, so it is logged rather than thrown, and nothing
     * runs unless SdkConfig.trackingEnabled is set.
     */
    public static void checkSerializable(Object object) {
        if (SdkConfig.trackingEnabled) {
            try {
                ObjectOutputStream oos =
                        new ObjectOutputStream( new ByteArrayOutputStream() );
                oos.writeObject(object);
            } catch (IOException e) {
                Logger.logError( logTag, strings[0], e );
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers leave T to be inferred as RuntimeException, and the erased cast does not check
        // at runtime, so a checked exception leaves without a throws clause.
        throw (T) thrown;
    }
}
