// Stand-in for Firebase Analytics, which is not served here: the task that logs one event.
package q4;

import android.os.Bundle;
import android.util.Log;

public final class z1_2 implements Runnable {

    public final m2_2 measurement;
    public final String name;
    public final Bundle params;

    public z1_2(m2_2 measurement, String origin, String name, Bundle params, boolean flag) {
        this.measurement = measurement; this.name = name; this.params = params;
    }

    @Override
    public void run() {
        measurement.logged.add(this);
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }
}
