package javax.microedition.m3g;

import java.io.IOException;

/**
 * Stand-in for the phone's M3G file loader. No M3G file ships with the game and this stand-in
 * reads none, so every load fails as a missing or unreadable file does on the phone.
 */
public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        throw new IOException("M3G files are not read by this stand-in: " + name);
    }
}
