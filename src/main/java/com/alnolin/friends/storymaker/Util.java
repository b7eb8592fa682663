/*
 * Creates the app's private folders for recordings and photos and copies one file's bytes into
 * another, closing both streams even when a read or write throws.
 */
package com.alnolin.friends.storymaker;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

	/*
	 * Create the folders that recordings and photos are saved into
	 */
	public static void init(Context aContext) {
		// mkdirs also creates missing parents and just returns false when the folder already
		// exists, so calling init again is harmless.
		new File(aContext.getFilesDir(), "audio").mkdirs();
		new File(aContext.getFilesDir(), "camera").mkdirs();
	}

	/*
	 * Copy the bytes of one file into another
	 */
	public static void copy(File aSource, File aTarget) throws IOException {
		InputStream in = new FileInputStream(aSource);
		try {
			OutputStream out = new FileOutputStream(aTarget);
			try {
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
