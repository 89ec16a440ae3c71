/*
 * Static helpers shared across the program: a locked pid file, three string hashes (MD5 hex plus
 * two custom mixes), HTTP GET and POST that return the body as one string, whole-file reading,
 * relative time text in Vietnamese, and a special-character check. The only shared state is the
 * pid file's lock and stream, set by writePidFile. Most methods catch every exception and return
 * an empty string, or false for the pid file, so callers cannot tell a failure from an empty
 * result.
 */
package common.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class SUtils {

	private static final Logger logger = Logger.getLogger(SUtils.class);

	/**
	 * Both stay referenced in static fields so the pid file's lock lasts as long as the process;
	 * nothing in this class releases them.
	 */
	private static FileOutputStream pidFos = null;
	private static FileLock pidLock = null;

	/**
	 * Returns true only when this process got the lock and wrote its pid; the pidpath system
	 * property, when set and non-empty, replaces fileName.
	 */
	public static boolean writePidFile(String fileName) {
		try {
			String path = System.getProperty("pidpath");
			if (path == null || path.isEmpty()) {
				path = fileName;
			}
			File f = new File(path);
			FileChannel fc = new RandomAccessFile(f, "rw").getChannel();
			// tryLock returns null when another process holds the lock; its pid file is then left
			// as it is.
			pidLock = fc.tryLock();
			if (pidLock == null) {
				fc.close();
				return false;
			}
			// The file is truncated only after the lock is won, so a file locked by another
			// process keeps its content.
			pidFos = new FileOutputStream(f);
			String s = ManagementFactory.getRuntimeMXBean().getName();
			int i = s.indexOf('@');
			// The runtime name has the form pid@host on common JVMs, and only the part before '@'
			// is written.
			pidFos.write(s.substring(0, i).getBytes());
			pidFos.flush();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public static String md5(String value) {
		try {
			byte[] bytesOfMessage = value.getBytes("UTF-8");

			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMessage);
			// Signum 1 keeps the value positive; toString(16) drops leading zeros, so a digest
			// whose first byte is 0x0f gives 31 digits before padding.
			BigInteger bigInt = new BigInteger(1, thedigest);
			String hashtext = bigInt.toString(16);
			// Now we need to zero pad it if you actually want the full 32 chars.
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
			return hashtext;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return "";
		}
	}

	/**
	 * GET through URLConnection; the response lines are joined with no separator, so a body "a\nb"
	 * comes back as "ab".
	 */
	public static String makeRequest(String url) {
		try {
			URL urlObject = new URL(url);
			URLConnection yc = urlObject.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
			StringBuilder result = new StringBuilder();
			String inputLine;
			try (in) {
				while ((inputLine = in.readLine()) != null) {
					result.append(inputLine);
				}
			}
			return result.toString();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return "";
		}
	}

	/**
	 * Like makeRequest, but reads the response code first so a 400+ reply can be read from the
	 * error stream and logged instead of throwing.
	 */
	public static String makeRequestWithGetErrorStream(String url) {
		try {
			URL urlObject = new URL(url);
			URLConnection yc = urlObject.openConnection();
			// A non-HTTP URL fails this cast; the exception is caught and "" is returned.
			HttpURLConnection httpConn = (HttpURLConnection) yc;
			int code = httpConn.getResponseCode();
			BufferedReader in;
			if (code >= 400) {
				InputStream is = httpConn.getErrorStream();
				in = new BufferedReader(new InputStreamReader(is));
			} else {
				in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
			}
			StringBuilder result = new StringBuilder();
			String inputLine;
			try (in) {
				while ((inputLine = in.readLine()) != null) {
					result.append(inputLine);
				}
			}
			// An error body is only logged; the caller still gets "".
			if (code >= 400) {
				logger.error("ERROR MESSAGE " + result.toString() + "\n with URL " + url);
				return "";
			}
			return result.toString();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return "";
		}
	}

	/**
	 * Maps the whole file read-only and decodes it with the platform default charset; any failure
	 * is logged and gives "".
	 */
	public static String readFile(String path) {
		try {
			FileInputStream stream = new FileInputStream(new File(path));
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			String content = Charset.defaultCharset().decode(bb).toString();
			fc.close();
			stream.close();
			return content;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return "";
		}
	}

	/**
	 * Produces 48 characters from 0-9, A-Z and a-z; the number of mixing rounds is the sum of the
	 * character codes, so "ab" runs 97 + 98 = 195 rounds and each slot is rewritten about four
	 * times.
	 */
	public static String hash(String value) {
		char[] result = new char[48];
		int seek = value.length();
		int max = 0;
		for (int i = 0; i < seek; i++) {
			max += value.charAt(i);
		}
		for (int i = 0; i < max; i++) {
			// Each slot's previous code feeds the next pass over it, then the value is reduced mod
			// 62.
			result[i % 48] = (char) ((result[i % 48] + value.charAt(i % seek) * (i / seek + 1) + i + max) % 62);
			// The remainder mod 3 picks the alphabet: 0 gives a digit ('0' + n % 10), 1 an
			// upper-case letter, 2 a lower-case letter.
			switch (result[i % 48] % 3) {
				case 0:
					result[i % 48] = (char) (result[i % 48] % 10 + 48);
					break;
				case 1:
					result[i % 48] = (char) (result[i % 48] % 26 + 65);
					break;
				case 2:
					result[i % 48] = (char) (result[i % 48] % 26 + 97);
					break;
			}
		}
		return String.valueOf(result);
	}

	/**
	 * Non-negative long hash; seek sets both a multiplier and the number of mixing rounds.
	 */
	public static long Lhash(String value, int seek) {
		long r = 0;
		// Seek is at least 13, so the second loop runs at least 11 rounds.
		seek = Math.max(13, seek);
		int len = value.length();
		// An empty value has nothing to mix and hashes to 0.
		if (len == 0) {
			return 0;
		}
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			// Position 0 adds nothing since every term is multiplied by i; the compound assignment
			// narrows the double sum back to long.
			r += c % 7 * i + Math.floor(c / 7) * i + seek * c * i;
		}
		for (int i = 2; i < seek; i++) {
			char c = value.charAt(i % len);
			// Only remainders 0 to 3 change r; a negative r gives a negative remainder that
			// matches no case.
			int z = (int) (r % (i));
			switch (z) {
				case 0:
					r += (c * seek);
					break;
				case 1:
					r -= c;
					break;
				case 2:
					r -= (c * seek);
					break;
				case 3:
					r /= (c % 10 + 1);
					break;
			}
		}
		return Math.abs(r);
	}

	/**
	 * Output has length characters, each taken from displayKey; the value first seeds the slots,
	 * then sum rounds mix them.
	 */
	public static String hawk(String value, String displayKey, int length) {
		char[] result = new char[length];
		// Sum starts at 1024 and only grows, so there are at least 1024 rounds and, for length up
		// to 1024, every slot is replaced by a key character.
		int sum = 1024;
		int len = value.length();
		int len2 = displayKey.length();
		for (int i = 0; i < len; i++) {
			sum += value.charAt(i);
			result[i % length] = (char) (sum % 256);
		}
		for (int i = 0; i < sum; i++) {
			// Addition binds tighter than XOR, so this is (three slots + value char) ^ (key char +
			// sum % len); both sides are non-negative, so the index is too.
			int index = result[i % length] + result[(i + 1) % length] + result[(i + 2) % length] + value.charAt(i % len) ^ displayKey.charAt(i % len2) + sum % len;
			result[i % length] = displayKey.charAt(index % len2);
		}
		return new String(result);
	}

	public static String hawk(String value, String displayKey) {
		return hawk(value, displayKey, 32);
	}

	/**
	 * Uses the built-in default key and a length of 32.
	 */
	public static String hawk(String value) {
		return hawk(value, "01234656789abcdef", 32);
	}

	/**
	 * Indexed by Date.getDay(), where 0 is Sunday.
	 */
	public static final String[] VIETNAMESE_WEEKDAYS = new String[]{"Chủ Nhật", "Thứ Hai", "Thứ Ba", "Thứ Tư", "Thứ Năm", "Thứ Sáu", "Thứ Bảy"};

	/**
	 * Text for how long ago time was: seconds, minutes or hours ago below 12 hours (43200 s), then
	 * a clock time with a day word.
	 */
	public static String formatDateTime(long time) {
		Date current = new Date();
		Date d = new Date(time);
		int delta = (int) ((current.getTime() - d.getTime()) / 1000);
		if (delta < 60)
			return (String.valueOf(delta < 0 ? 0 : delta) + " giây trước");
		if (delta < 3600)
			return String.valueOf(delta / 60) + " phút trước";
		if (delta < 43200)
			return String.valueOf(delta / 3600) + " tiếng trước";
		int h = d.getHours(), m = d.getMinutes();
		// Within 6 days (518400 s) the hour gets a period word: above 19, above 14, above 11, else
		// morning; 14:30 becomes "02:30 trưa" plus the day word.
		String prefix = delta >= 518400 ? "" : (h > 19 ? "tối " : (h > 14 ? "chiều " : (h > 11 ? "trưa " : "sáng ")));
		if (!prefix.isEmpty() && h > 12) h -= 12;
		String dayStr = null;
		if (delta < 518400) {
			// The weekday gap is enough because delta is under 6 days, so no two candidates share
			// a weekday.
			delta = (7 + current.getDay() - d.getDay()) % 7;
			if (delta == 0) {
				dayStr = "hôm nay";
			} else if (delta == 1) {
				dayStr = "hôm qua";
			} else {
				dayStr = VIETNAMESE_WEEKDAYS[d.getDay()];
			}
		} else {
			// Older times show day/month/year with a 24-hour clock and no period word.
			dayStr = String.format("%02d/%02d/%d", d.getDate(), d.getMonth() + 1, d.getYear() + 1900);
		}
		return String.format("%02d:%02d %s%s", h, m, prefix, dayStr);
	}


	/**
	 * Sends params as a form-encoded POST; with getResponse false the reply is opened and closed
	 * unread and "" is returned.
	 */
	public static String makePOSTrequest(String urlStr, Map<String, String> params, Boolean getResponse) {
		try {
			String urlParameters = "";
			Object[] arr = params.entrySet().toArray();
			for (int i = 0; i < arr.length; i++) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> ent = (Map.Entry<String, String>) arr[i];
				// Keys are sent as given, values are UTF-8 URL-encoded, and the pair order follows
				// the map's iteration.
				urlParameters += ent.getKey() + "=" + URLEncoder.encode(ent.getValue(), "UTF-8");
				if (i < arr.length - 1) {
					urlParameters += "&";
				}
			}

			URL url = new URL(urlStr);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			// The length counts the body's bytes in the platform default charset.
			connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
			connection.setUseCaches(false);

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			// A null getResponse throws on unboxing after the body has been sent; the exception is
			// caught and "" is returned.
			if (!getResponse) {
				connection.getInputStream().close();
				return "";
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			StringBuilder result = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				result.append(inputLine);
			}
			in.close();

			return result.toString();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return "";
		}
	}

	/**
	 * True when c contains any listed character, space included.
	 */
	public static boolean checkSpecialChar(String c){
		final String[] list = {"*", "[", "]", "\\", "/", ")", " ", ",", "!", "~", "&", "$", "#", "^", "{", "}", "|", "=", "+", "<", ">", "?", "%", ":", ";", "`"};
		for (String s : list) {
			if (c.contains(s)) return true;
		}
		return false;
	}

}
