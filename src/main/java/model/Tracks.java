/*
 * The shared track length and one Route per player; route(p) is routes.get(p), so p must be a
 * valid index.
 */
package model;

import java.util.ArrayList;

import state.Route;

public final class Tracks {

    public int length;
    public ArrayList<Route> routes = new ArrayList<>();

    public final Route route(int player) {
        return routes.get(player);
    }
}
