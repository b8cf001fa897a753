/*
 * Test activity that serves its assets from a temporary APK. Every root-level shipped asset is
 * copied into that APK, and nibirusdk.config gets the activity's added lines appended, so a test
 * changes SDK configuration by setting config before building the activity. The copy is made on
 * the first getAssets call and reused after that. Every onActivityResult call is recorded in
 * results as a requestCode and resultCode pair.
 */
package com.app.cache;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A game activity whose assets are the shipped ones, with the lines of {@link #config} added to
 * nibirusdk.config (a later key wins), and which records the results it receives.
 */
public class ConfiguredGame extends Activity {
    /** Lines added to nibirusdk.config for the next game built. */
    static String config = "";
    final List<int[]> results = new ArrayList<int[]>();
    /**
     * Captured when the instance is created, so a later change to config affects only activities
     * built afterwards.
     */
    private final String added = config;
    private AssetManager assets;

    @Override
    public AssetManager getAssets() {
        // Built once; later calls return the same manager even if config has changed since.
        if (assets == null) {
            try {
                File apk = File.createTempFile("game", ".apk");
                apk.deleteOnExit();
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
                // Only names at the asset root are listed, so only root-level files are copied.
                for (String name : super.getAssets().list("")) {
                    InputStream in;
                    try {
                        in = super.getAssets().open(name);
                    } catch (IOException folder) {
                        continue;
                    }
                    out.putNextEntry(new ZipEntry("assets/" + name));
                    out.write(in.readAllBytes());
                    in.close();
                    if (name.equals("nibirusdk.config")) {
                        // Newlines on both sides keep the added text off the shipped file's last
                        // line and end it cleanly.
                        out.write(("\n" + added + "\n").getBytes());
                    }
                    out.closeEntry();
                }
                out.close();
                // The AssetManager constructor and addAssetPath are hidden API, so both are
                // reached through reflection to point the new manager at the temporary APK.
                assets = ReflectionHelpers.callConstructor(AssetManager.class);
                ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                        ClassParameter.from(String.class, apk.getPath()));
            } catch (IOException e) {
                // Wrapped because getAssets cannot declare a checked exception.
                throw new RuntimeException(e);
            }
        }
        return assets;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        results.add(new int[] { requestCode, resultCode });
    }
}
