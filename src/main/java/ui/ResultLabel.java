package ui;

// The key of the play-again label in MainActivity.texts, encoded like the app's other hidden strings.
public final class ResultLabel {

    @Override
    public String toString() {
        // A new String is made on each call, so map lookups depend on equals rather than identity.
        return new String(new byte[]{47, 3, 28, 88, 12, 61, 7});
    }
}
