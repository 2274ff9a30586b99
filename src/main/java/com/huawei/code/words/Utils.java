/*
 * Groups independent helpers: a gzip expander, an HTTP file downloader, reflection shortcuts, a
 * supplier that flattens batches into single items, and string and collection checks. The file
 * helpers report IO failures through UsageDataService.reportError. gunzipIt stops there, while
 * copyURLToFile also rethrows the failure as UncheckedIOException. The helpers share no state.
 */
package com.huawei.code.words;

import com.huawei.code.ast.usagedata.UsageDataService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class Utils {
	
	
	public static class GZipFile {
		private final String inputGzipFile;
		private final String outputFile;

		public GZipFile(@Nonnull String inputGzipFile, @Nonnull String outputFile) {
			this.inputGzipFile = Objects.requireNonNull(inputGzipFile);
			this.outputFile = Objects.requireNonNull(outputFile);
		}

		/**
		 * Unzip it
		 *
		 */
		public void gunzipIt() {

			byte[] buffer = new byte[1024];

			// Copies the decompressed bytes to outputFile in 1 KB chunks. Any IOException, such as
			// an input that is not gzip, is reported but not rethrown, so the caller gets no sign
			// of failure.
			try (InputStream is = new FileInputStream(inputGzipFile); GZIPInputStream gzis = new GZIPInputStream(is);
					FileOutputStream out = new FileOutputStream(outputFile)) {
				int len;
				while ((len = gzis.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				System.out.println("Done");
			} catch (IOException ex) {
				UsageDataService.reportError(ex);
			}

		}
	}

	public static class FileDownloader {
		
		static void download(String url, String localFile) throws Exception {
			System.out.println("Downloading " + localFile);
			copyURLToFile(new URL(url), new File(localFile));
		}

		static void copyURLToFile(URL url, File file) {
			try {
				// Checks the target before connecting: an existing directory or an unwritable file
				// is rejected, and missing parent folders are created.
				if (file.exists()) {
					if (file.isDirectory()) {
						throw new IOException("File '" + file + "' is a directory");
					}

					if (!file.canWrite()) {
						throw new IOException("File '" + file + "' cannot be written");
					}
				} else {
					File parent = file.getParentFile();
					if ((parent != null) && (!parent.exists()) && (!parent.mkdirs())) {
						throw new IOException("File '" + file + "' could not be created");
					}
				}

				// setFollowRedirects is a static setting, so this turns on redirects for every
				// later HttpURLConnection in the JVM.
				HttpURLConnection.setFollowRedirects(true);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();

				con.addRequestProperty("User-Agent", "Mozilla");
				con.addRequestProperty("Referer", "google.com");
				con.addRequestProperty("Accept-Language", "en-US,en;q=0.8");

				// Limits each blocking read to 5 seconds; no connect timeout is set.
				con.setReadTimeout(5000);
				try (InputStream input = con.getInputStream();) {
					try (FileOutputStream output = new FileOutputStream(file)) {

						byte[] buffer = new byte[4096];
						int n;
						while (-1 != (n = input.read(buffer))) {
							output.write(buffer, 0, n);
						}
						System.out.println("File '" + file + "' downloaded successfully!");
					}
				}
			} catch (IOException ioEx) {
				UsageDataService.reportError(ioEx);
				throw new UncheckedIOException(ioEx);
			}
		}

		static boolean transferData(String url, String filename) throws Exception {
			try (ReadableByteChannel rbc = Channels.newChannel(new URL(url).openStream());
					FileOutputStream fos = new FileOutputStream(filename)) {
				// Returns true once transferFrom returns; failures come out as exceptions, never
				// as false.
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
				return true;
			}
		}

		static long getFileSize(String filename) {
			File f = new File(filename);
			System.out.println("Size: " + f.length());
			return f.length();
		}

	}
	
	
	
	
	static <T> T newInstance(Class<T> value) {
		try {
			// Needs a public no-argument constructor. Any reflection failure, including an
			// exception thrown by the constructor, becomes an IllegalStateException.
			return value.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	static <T> Class<T[]> arrayClass(Class<T> clazz){
		// Makes a zero-length array only to read its runtime class, so String.class gives
		// String[].class.
		return (Class<T[]>) Array.newInstance(clazz, 0).getClass();
	}
	
	static <T, K> Supplier<K> multiSupplier(Supplier<T> s, Function<T, Iterable<K>> ck) {
		return new Supplier<K>() {

			// Iterator over the current batch; null means the next batch must be fetched from s.
			Iterator<K> next;

			@Override
			public K get() {
				if (next == null) {
					next = ck.apply(s.get()).iterator();
				}
				if (next.hasNext()) {
					return next.next();
				} else {
					// An exhausted batch never ends the supplier: get drops the iterator and calls
					// itself to fetch the next batch from s, going one call deeper for each empty
					// batch.
					next = null;
					return get();
				}
			}

		};

	}

	

	public static boolean isAllUpperCaseLetters(@Nullable String str) {
		if (str == null)
			return false;
		// True when uppercasing changes nothing, so digits and punctuation pass: "A1_" gives true,
		// and so does the empty string.
		return StringUtils.equals(str, StringUtils.upperCase(str));
	}

	static boolean isAllLowerCaseLetters(String str) {
		// Unlike isAllUpperCaseLetters, null gives true, because lowerCase(null) is null and
		// StringUtils.equals(null, null) is true.
		return StringUtils.equals(str, StringUtils.lowerCase(str));
	}

	public static <T> boolean anyMatch(@Nullable Collection<T> collection, @Nullable Predicate<T> predicate) {

		// A null collection or a null predicate gives false instead of an exception.
		return (collection != null && predicate != null) && collection.stream().anyMatch(predicate);
	}

}
