// Stand-in for Firebase Analytics, which is not served here: the measurement client; it runs each task at once
// and keeps the events that were logged.
package q4;

import java.util.ArrayList;

public final class m2_2 {

    public final ArrayList<z1_2> logged = new ArrayList<>();

    public final void b(Runnable task) {
        task.run();
    }
}
