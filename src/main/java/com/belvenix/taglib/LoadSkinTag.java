package com.belvenix.taglib;

import java.io.Writer;

/**
 * Writes the script tag that loads a skin.
 */
public class LoadSkinTag {

    private static final String DEFAULT_SKIN = "Default";

    /**
     * The skin's load_skin.js is read from skinDir when given, else from skins/&lt;skin&gt;/ under
     * the tag's isomorphic URI.
     */
    public static void outputSkin(Writer out, String skin, String skinDir, LoadModulesTag tag) throws Exception {
        // A given skinDir is used as is and skin is then ignored. Without a skinDir, a null skin
        // means "Default".
        if (skinDir == null) {
            skinDir = tag.getIsomorphicURI() + "skins/" + (skin != null ? skin : DEFAULT_SKIN) + "/";
        } else if (!skinDir.endsWith("/")) {
            skinDir += "/";
        }
        out.write("<SCRIPT SRC=\"" + tag.addVersion(skinDir + "load_skin.js") + "\"></SCRIPT>\n");
    }
}
