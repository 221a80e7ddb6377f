/*
 * Copies every file under an asset folder into a folder on external storage. copy() first walks
 * the asset tree with listCopyDir, collecting the leaf paths into the shared assets list. It then
 * streams each path to a file at the same relative path under saveDir.
 */
package com.elvania.crm.util.copy;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetsCopyer {

	private AssetManager mAssetManager;
	private List<String> assets;
	private String asDir;
	private File saveDir;

	public AssetsCopyer(Context context, String sourcePath, String savePath) {
		this.mAssetManager = context.getAssets();
		this.assets = new ArrayList<String>();
		this.asDir = sourcePath;
		this.saveDir = new File(Environment.getExternalStorageDirectory().toString(), savePath);
	}

	public boolean copy() throws IOException {
		if (!saveDir.exists()) {
			saveDir.mkdir();
		}
		listCopyDir(asDir);
		for (String name : assets) {
			copy(name);
		}
		return true;
	}

	/**
	 * Recurses depth first, and a path whose listing is empty is stored as a file: for source
	 * "fonts" holding "a.ttf" it stores "fonts/a.ttf". A listing that throws is skipped.
	 */
	public void listCopyDir(String path) {
		try {
			String[] names = mAssetManager.list(path);
			if (names.length > 0) {
				for (String name : names) {
					String subLevel = path + "/" + name;
					listCopyDir(subLevel);
				}
			} else {
				assets.add(path);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected File copy(final String filename) throws IOException {
		final InputStream in = mAssetManager.open(filename);
		final File outFile = new File(saveDir, filename);
		// Creates the nested folders the relative asset path needs, such as "fonts" under the
		// target.
		outFile.getParentFile().mkdirs();
		final OutputStream out = new FileOutputStream(outFile);
		final byte buffer[] = new byte[1024];
		int read;
		while ((read = in.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		out.close();
		return outFile;
	}

}
