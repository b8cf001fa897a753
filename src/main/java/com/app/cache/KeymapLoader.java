/*
 * Reads controller-to-game key tables from XML assets into 256-entry int arrays, indexed by
 * controller key code, with -1 for unmapped codes. loadGameKeymap parses keymap.xml: key elements
 * fill the array it returns, and attach elements fill the shared static attachKeymap.
 * loadControllerKeymap parses only the key elements of controller.xml. Each method reads only the
 * first keymap element it finds, and a parse or number error stops reading and returns whatever
 * was filled so far. Callers that need attachKeymap must call loadGameKeymap first, since every
 * call resets that table.
 */
package com.app.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class KeymapLoader {

    /**
     * Shared table for attach entries, indexed by controller key code; loadGameKeymap clears it to
     * -1 before parsing, so it reflects only the most recent call.
     */
    static int[] attachKeymap = new int[256];

    /**
     * Returns a new array on each call; with a null context, or a missing or unparseable file,
     * every entry is -1.
     */
    public static int[] loadGameKeymap(Context context) {
        int[] gameKeymap = new int[256];
        Arrays.fill(gameKeymap, -1);

        // The field is not final, so other code may have set it to null.
        if (attachKeymap == null) {
            attachKeymap = new int[256];
        }
        Arrays.fill(attachKeymap, -1);

        if (context == null) {
            return gameKeymap;
        }

        AssetManager assets = context.getAssets();
        if (assets != null) {
            InputStream in = null;
            try {
                in = assets.open("keymap.xml");
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                DocumentBuilder b = f.newDocumentBuilder();
                Document doc = b.parse(in);
                Element root = doc.getDocumentElement();
                NodeList sets = root.getElementsByTagName("keymap");
                for (int i = 0; i < sets.getLength(); i++) {
                    if (sets.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element keymapElement = (Element) sets.item(i);
                        String gameName = keymapElement.getAttribute("game_packagename");
                        // A package name mismatch is only logged; the mappings are still loaded.
                        if (gameName == null || !TextUtils.equals(gameName, context.getPackageName())) {
                            Log.e("nibiru", "keymap package name is not consistent");
                        }
                        NodeList keysAndAttachs = keymapElement.getChildNodes();
                        for (int j = 0; j < keysAndAttachs.getLength(); j++) {
                            if (keysAndAttachs.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                if ("key".equals(keysAndAttachs.item(j).getNodeName())) {
                                    Element keyElement = (Element) keysAndAttachs.item(j);
                                    // For example, a key element with controllerkey 96 and text 62
                                    // sets gameKeymap[96] = 62. A key with no text child or with a
                                    // non-numeric value throws, which ends parsing and keeps the
                                    // entries added so far.
                                    int controller = Integer.parseInt(keyElement.getAttribute("controllerkey"));
                                    int game = Integer.parseInt(keyElement.getFirstChild().getNodeValue());
                                    // Codes outside 0..255 would fall outside the arrays, so they
                                    // are skipped without a log. A later entry for the same
                                    // controller code overwrites the earlier one.
                                    if (controller >= 0 && controller < 256 && game >= 0 && game < 256) {
                                        gameKeymap[controller] = game;
                                        Logger.verbose("add game keymap: " + controller + "->" + game);
                                    }
                                } else if ("attach".equals(keysAndAttachs.item(j).getNodeName())) {
                                    Element keyElement = (Element) keysAndAttachs.item(j);
                                    int controller = Integer.parseInt(keyElement.getAttribute("controllerkey"));
                                    int game = Integer.parseInt(keyElement.getFirstChild().getNodeValue());
                                    if (controller >= 0 && controller < 256 && game >= 0 && game < 256) {
                                        attachKeymap[controller] = game;
                                        Logger.verbose("add game attach keymap: " + controller + "->" + game);
                                    }
                                }
                            }
                        }

                        // Only the first keymap element is used; any later ones are never read.
                        return gameKeymap;
                    }
                }
            } catch (Exception e) {
                // ignore game load exception
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return gameKeymap;
    }

    /**
     * Uses the same key format as keymap.xml but reads controller.xml; attach elements are ignored
     * and attachKeymap is not touched.
     */
    public static int[] loadControllerKeymap(Context context) {
        int[] keymap = new int[256];
        Arrays.fill(keymap, -1);
        if (context == null) {
            return keymap;
        }

        AssetManager assets = context.getAssets();
        if (assets != null) {
            InputStream in = null;
            try {
                in = assets.open("controller.xml");
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                DocumentBuilder b = f.newDocumentBuilder();
                Document doc = b.parse(in);
                // Searches the whole document, so the root element itself can be the keymap.
                // loadGameKeymap searches only below the root.
                NodeList sets = doc.getElementsByTagName("keymap");
                for (int i = 0; i < sets.getLength(); i++) {
                    if (sets.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element keymapElement = (Element) sets.item(i);
                        NodeList keylist = keymapElement.getChildNodes();
                        for (int j = 0; j < keylist.getLength(); j++) {
                            if (keylist.item(j).getNodeType() == Node.ELEMENT_NODE &&
                                    "key".equals(keylist.item(j).getNodeName())) {
                                Element keyElement = (Element) keylist.item(j);
                                int controller = Integer.parseInt(keyElement.getAttribute("controllerkey"));
                                int game = Integer.parseInt(keyElement.getFirstChild().getNodeValue());
                                if (controller >= 0 && controller < 256 && game >= 0 && game < 256) {
                                    keymap[controller] = game;
                                }
                            }
                        }
                        // As in loadGameKeymap, only the first keymap element is read.
                        return keymap;
                    }
                }
            } catch (Exception e) {
                // ignore controller load exception
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return keymap;
    }
}
