package ui;

// The analytics event's name, encoded like the app's other hidden strings.
public final class EventName {

    @Override
    public String toString() {
        // The test passes this through Decoder.decode to match the logged event name.
        return new String(new byte[]{22, 9, 64, 31, 5, 90, 17, 44});
    }
}
