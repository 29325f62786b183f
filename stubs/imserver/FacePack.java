/*
 * STAND-IN: the face pack the file server stand-in serves, not the product's face pack. It packs
 * the placeholder files kept in stubs/facepack (face.xml, 60 small GIF faces, the delete button)
 * in the form app.emoticon.EmoticonLoader unpacks and puts them on the file server under the id
 * the client asks for.
 */
package imserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The face pack: a JSON array of one-key objects, file name to byte count, padded with spaces to
 * {@link #HEADER} bytes, then the files' bytes back to back in that order.
 */
public final class FacePack {
	/** The file id EmoticonLoader.initialize downloads. */
	public static final String FILE_ID = "c00491677735021792154de316703732c531514bce841cfe25872";
	/** Size of the JSON header, as EmoticonLoader reads it. */
	public static final int HEADER = 1402;
	/** The folder with the pack's files, relative to the project directory. */
	private static final String FOLDER = "stubs/facepack";

	private FacePack() {
	}

	/**
	 * Puts the face pack on the file server; does nothing when stubs/facepack cannot be found.
	 */
	public static void install(FileServer server) throws IOException {
		File folder = findFolder();
		if (folder == null) {
			return;
		}
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("face.xml", Files.readAllBytes(new File(folder, "face.xml").toPath()));
		String[] names = folder.list();
		Arrays.sort(names);
		for (String name : names) {
			if (!files.containsKey(name)) {
				files.put(name, Files.readAllBytes(new File(folder, name).toPath()));
			}
		}
		server.put(FILE_ID, pack(files));
	}

	/**
	 * Packs the files in the given order.
	 */
	public static byte[] pack(Map<String, byte[]> files) throws IOException {
		JSONArray header = new JSONArray();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				header.put(new JSONObject().put(file.getKey(), file.getValue().length));
				body.write(file.getValue());
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] text = header.toString().getBytes(StandardCharsets.US_ASCII);
		if (text.length > HEADER) {
			throw new IOException("face pack header longer than " + HEADER + " bytes");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(text);
		for (int i = text.length; i < HEADER; i++) {
			out.write(' ');
		}
		body.writeTo(out);
		return out.toByteArray();
	}

	// The working directory is the project directory in builds and in the README's command; else
	// the folder is looked up beside the compiled classes (target/classes).
	private static File findFolder() {
		File folder = new File(FOLDER);
		if (folder.isDirectory()) {
			return folder;
		}
		try {
			File classes = new File(FacePack.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			folder = new File(classes.getParentFile().getParentFile(), FOLDER);
			return folder.isDirectory() ? folder : null;
		} catch (Exception e) {
			return null;
		}
	}
}
