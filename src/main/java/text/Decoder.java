package text;

// Stand-in for the app's string decoder: it recovers no text and returns a placeholder colour, "#rrggbb",
// worked out from the encoded text, so that the same text always gives the same colour.
public final class Decoder {

    public static String decode(String encoded) {
        // Masking to 24 bits always leaves exactly six hex digits.
        return String.format("#%06x", (encoded.hashCode() ^ 0x808080) & 0xffffff);
    }
}
